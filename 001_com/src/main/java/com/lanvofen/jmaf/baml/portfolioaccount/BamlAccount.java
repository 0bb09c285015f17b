/*
 * Represents one account in the portfolio tree. It adds an account number, closed and margin
 * states, a type code and a product-flag byte to the balance fields of its base class. Identity is
 * getId, "A" plus the index. equals compares it and the base class hashes it, so two accounts with
 * the same index are equal even when every other field differs. supportsProductType maps a product
 * type to one bit of the flags. Flags start at 0 until setFlags runs, so every type reads as
 * unsupported until then.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.baml.common.BamlProductType;

public final class BamlAccount extends BamlAccountBaseItem {

	/**
	 * Each mask is a distinct power of two, so masks combine with OR: equity plus option is 1|4 =
	 * 5.
	 */
	public static byte equityFlag = 1;
	public static byte mutualFundFlag = 2;
	public static byte optionFlag = 4;

	private String number;
	private boolean closed;
	private boolean margin;
	private String typeCode;
	private byte flags=0;
	
	public BamlAccount(int index, String number, String name, double balance, double cashMoneyBalance, double pricedInvestments, double marginBalance, double maxTradeValue, double purchasingPower, boolean closed, boolean margin, String typeCode) {
		super(index, name, balance, cashMoneyBalance, pricedInvestments, marginBalance, maxTradeValue, purchasingPower);
		this.number=number;
		this.closed=closed;
		this.margin=margin;
		this.typeCode=typeCode;
	}

	public final String getNumber() {
		return number;
	}

	public final boolean isClosed() {
		return closed;
	}

	public final boolean isMargin() {
		return margin;
	}

	public final String getTypeCode() {
		return typeCode;
	}
	
	public final String getType() {
		return "Account";
	}
	
	public final String getId() {
		// Index 3 gives "A3", which never equals a group's "G3", so accounts and groups can share
		// index values.
		return "A"+getIndex();
	}
	
	public final boolean equals(Object o) {
		if ((o instanceof BamlAccount) && this.getId().equals(((BamlAccount)o).getId())) {
			return true;
		}
		return false;
	}

	/**
	 * The product flags (equityFlag, mutualFundFlag, optionFlag) the account trades, as read from
	 * the BAML back end.
	 */
	public final void setFlags(byte flags) {
		this.flags=flags;
	}

	public final boolean hasFlag(byte flag) {
		// With flags 5, optionFlag 4 gives 5&4 = 4, not zero, so true; mutualFundFlag 2 gives 5&2
		// = 0, so false.
		if ((flags&flag)!=0) {
			return true;
		}
		return false;
	}
	
	public final boolean supportsProductType(BamlProductType type) {
		if (type==BamlProductType.EQUITY) {
			return hasFlag(equityFlag);
		} else if (type==BamlProductType.OPTION) {
			return hasFlag(optionFlag);
		} else if (type== BamlProductType.MUTUAL_FUND) {
			return hasFlag(mutualFundFlag);
		}
		// Any other product type, including null, is unsupported.
		return false;
	}
}
