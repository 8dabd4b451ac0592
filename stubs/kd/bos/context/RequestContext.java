// Stand-in for the platform request context: tenant, account and user of the current thread.
package kd.bos.context;

import java.io.Serializable;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

public class RequestContext implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

	private final String tenantId;
	private final String accountId;
	private final long userId;

	/** userId null: the setting kd.userId (default 1). */
	public RequestContext(String tenantId, String accountId, String userId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.userId = Long.parseLong(userId != null ? userId : System.getProperty("kd.userId", "1"));
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	/** The current context, or a new one for the first account of the settings. */
	public static RequestContext getOrCreate() {
		RequestContext ctx = CURRENT.get();
		if (ctx == null) {
			Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
			ctx = new RequestContext(account.getTenantId(), account.getAccountId(), null);
			CURRENT.set(ctx);
		}
		return ctx;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public long getCurrUserId() {
		return userId;
	}
}
