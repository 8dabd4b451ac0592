// Stand-in for the platform account lookup: accounts from the setting kd.accounts ("tenant:account,..."), default one.
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

public class AccountUtils {
	public static List<Account> getAllAccountsOfCurrentEnv() {
		List<Account> accounts = new ArrayList<>();
		for (String item : System.getProperty("kd.accounts", "default:default").split(",")) {
			String[] ids = item.trim().split(":");
			accounts.add(new Account(ids[0], ids[1]));
		}
		return accounts;
	}
}
