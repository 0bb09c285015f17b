/*
 * Response bean for the portfolio request, holding the account groups and offering linear lookups
 * over them. getAccountGroup matches a group's index. The account lookups walk each group's
 * accounts in array order and return the first match, so an account listed in two groups is found
 * in the earlier group. Each lookup returns null when accountGroups is null or nothing matches.
 * The number and name lookups also return null when CommonUtils.isEmpty reports the key empty.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.util.common.CommonUtils;

public class BamlPortfolioAccountData extends BamlSoapResponseBean {
	/**
	 * Public as well as settable, so code can replace the array directly without the setter.
	 */
	public BamlAccountGroup[] accountGroups;
	
	public BamlPortfolioAccountData() {
		super();
	}

	public BamlPortfolioAccountData(String message, Exception cause) {
		super(message, cause);
	}

	public BamlPortfolioAccountData(String message) {
		super(message);
	}

	public BamlPortfolioAccountData(Exception cause) {
		super(cause);
	}
	
	public BamlPortfolioAccountData(BamlAccountGroup[] accountGroups) {
		this.accountGroups=accountGroups;
	}
	
	public BamlAccountGroup[] getAccountGroups() {
		return accountGroups;
	}
	
	public void setAccountGroups(BamlAccountGroup[] accountGroups) {
		this.accountGroups=accountGroups;
	}
	
	public BamlAccountGroup getAccountGroup(int index) {
		if (accountGroups!=null) {
			for (BamlAccountGroup group : accountGroups) {
				// Matches group indexes only; an account with the same index is not returned here.
				if (index==group.getIndex()) {
					return group;
				}
			}
		}
		return null;
	}
	
	public BamlAccount getAccount(int index) {
		if (accountGroups!=null) {
			for (BamlAccountGroup group : accountGroups) {
				// getAccountsAsArray copies the group's collection on each call, so each lookup
				// costs a copy per group.
				for (BamlAccount account : group.getAccountsAsArray()) {
					if (account.getIndex()==index) {
						return account;
					}
				}
			}
		}
		return null;
	}
	
	public final BamlAccount getAccountByNumber(String accountNumber) {
		if (!CommonUtils.isEmpty((Object)accountNumber) && accountGroups!=null) {
			for (BamlAccountGroup group : accountGroups) {
				for (BamlAccount account : group.getAccountsAsArray()) {
					// Called on the key rather than the account, so an account with a null number
					// is skipped instead of throwing.
					if (accountNumber.equals(account.getNumber())) {
						return account;
					}
				}
			}
		}
		return null;
	}

	public final BamlAccount getAccountByName(String name) {
		if (!CommonUtils.isEmpty((Object)name) && accountGroups!=null) {
			for (BamlAccountGroup group : accountGroups) {
				for (BamlAccount account : group.getAccountsAsArray()) {
					// Exact, case-sensitive name match.
					if (name.equals(account.getName())) {
						return account;
					}
				}
			}
		}
		return null;
	}
	
}
