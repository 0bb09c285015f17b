/*
 * Represents a named group of accounts that carries its own balance figures and is identified as
 * "G" plus its index. getAccounts hands out the live collection, so callers fill the group through
 * it. getAccountsAsArray copies it into a typed array, and Collection.toArray throws
 * ArrayStoreException if anything but a BamlAccount was added.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import java.util.Collection;
import java.util.LinkedList;

public final class BamlAccountGroup extends BamlAccountBaseItem {

	private Collection accounts = new LinkedList();
	
	public BamlAccountGroup(int index, String name, double balance, double cashMoneyBalance, double pricedInvestments, double marginBalance, double maxTradeValue, double purchasingPower) {
		super(index, name, balance, cashMoneyBalance, pricedInvestments, marginBalance, maxTradeValue, purchasingPower);
	}

	public final Collection getAccounts() {
		return accounts;
	}

	public final BamlAccount[] getAccountsAsArray() {
		return (BamlAccount[])accounts.toArray(new BamlAccount[accounts.size()]);
	}

	public final String getType() {
		return "Category";
	}
	
	public final String getId() {
		return "G"+getIndex();
	}
	
	public final boolean equals(Object o) {
		if ((o instanceof BamlAccountGroup) && getId().equals(((BamlAccountGroup)o).getId())) {
			return true;
		}
		return false;
	}
	
	public final boolean isAllAccountsGroup() {
		// True on any one test: an index of Integer.MAX_VALUE, any negative index such as -1, or
		// the name "ALL ACCOUNTS" in any case.
		if (getIndex()==Integer.MAX_VALUE ||
			"All Accounts".equalsIgnoreCase(getName()) ||
			getIndex()<0) {
			return true;
		}
		return false;
	}
}
