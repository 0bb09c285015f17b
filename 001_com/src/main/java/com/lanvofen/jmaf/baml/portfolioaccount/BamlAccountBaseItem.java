/*
 * Holds the fields that accounts and groups share: an index, a name and six balance figures. Index
 * and name are fixed at construction, while the figures can be updated through setters. Subclasses
 * supply getType and getId. The final hashCode is derived from getId, so it agrees with subclass
 * equals methods that compare ids.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

public abstract class BamlAccountBaseItem {

	private int index;
	private String name;
	private double balance;
	private double cashMoneyBalance;
	private double pricedInvestments;
	private double marginBalance;
	private double maxTradeValue;
	private double purchasingPower;
	
	/**
	 * All figures are stored as given; none is checked or derived from another.
	 */
	public BamlAccountBaseItem(int index, String name, double balance, double cashMoneyBalance, double pricedInvestments, double marginBalance, double maxTradeValue, double purchasingPower) {
		this.index=index;
		this.name=name;
		this.balance=balance;
		this.cashMoneyBalance=cashMoneyBalance;
		this.pricedInvestments=pricedInvestments;
		this.marginBalance=marginBalance;
		this.maxTradeValue=maxTradeValue;
		this.purchasingPower=purchasingPower;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public double getBalance() {
		return balance;
	}
	
	public void setBalance(double balance) {
		this.balance=balance;
	}
	
	public double getCashMoneyBalance() {
		return cashMoneyBalance;
	}

	public void setCashMoneyBalance(double cashMoneyBalance) {
		this.cashMoneyBalance=cashMoneyBalance;
	}

	public double getPricedInvestments() {
		return pricedInvestments;
	}

	public void setPricedInvestments(double pricedInvestments) {
		this.pricedInvestments=pricedInvestments;
	}

	public double getMarginBalance() {
		return marginBalance;
	}

	public void setMarginBalance(double marginBalance) {
		this.marginBalance=marginBalance;
	}
	
	public double getMaxTradeValue() {
		return maxTradeValue;
	}

	public void setMaxTradeValue(double maxTradeValue) {
		this.maxTradeValue=maxTradeValue;
	}

	public double getPurchasingPower() {
		return purchasingPower;
	}

	public void setPurchasingPower(double purchasingPower) {
		this.purchasingPower=purchasingPower;
	}
	
	public final String toString() {
		// Returns the name as is, so string concatenation shows the item by name, or "null" when
		// it was built with a null name.
		return name;
	}
	
	abstract public String getType();
	/**
	 * Must stay fixed for the object's lifetime, because hashCode is derived from it.
	 */
	abstract public String getId();
	
	public final int hashCode() {
		// An account with index 3 hashes as "A3".hashCode() and a group with index 3 as
		// "G3".hashCode().
		return getId().hashCode();
	}
}
