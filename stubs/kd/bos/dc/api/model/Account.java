// Stand-in for the platform account (data centre): tenant and account ids of one account.
package kd.bos.dc.api.model;

public class Account {
	private final String tenantId;
	private final String accountId;

	public Account(String tenantId, String accountId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountId;
	}

	public String getAccountNumber() {
		return accountId;
	}
}
