/*
 * Mutable holder for a single activity entry, with a getter and a setter per field and no logic.
 * Numeric fields default to 0 and the rest to null. A field whose setter never ran therefore
 * cannot be told apart from one set to zero or null. Amount, quantity and price are independent:
 * amount is stored as given, not computed as quantity times price.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import com.lanvofen.jmaf.util.DateTime;

public final class BamlActivity {

	private String trailerInfo;
    private String activityType;
    private String account;
    private double amount;
    /**
     * Held separately from settlementDate; setting one leaves the other unchanged.
     */
    private DateTime transactionDate;
    private String symbol;
    private double quantity;
    private double price;
    /**
     * Stored as a String, so any leading zeros are kept.
     */
    private String checkNumber;
    private String payeeName;
	private DateTime settlementDate;
	
	public final String getTrailerInfo() {
		return trailerInfo;
	}

	public final void setTrailerInfo(String trailerInfo) {
		this.trailerInfo=trailerInfo;
	}

	public final String getActivityType() {
		return activityType;
	}

	public final void setActivityType(String activityType) {
		this.activityType=activityType;
	}
	
	public final String getAccount() {
		return account;
	}
	
	public final void setAccount(String account) {
		this.account=account;
	}

	public final double getAmount() {
		return amount;
	}
	
	public final void setAmount(double amount) {
		this.amount=amount;
	}
	
	public final DateTime getTransactionDate() {
		return transactionDate;
	}

	public final void setTransactionDate(DateTime transactionDate) {
		this.transactionDate=transactionDate;
	}
	
	public final String getSymbol() {
		return symbol;
	}
	
	public final void setSymbol(String symbol) {
		this.symbol=symbol;
	}	

	public final double getQuantity() {
		return quantity;
	}
	
	public final void setQuantity(double quantity) {
		this.quantity=quantity;
	}
	
	public final double getPrice() {
		return price;
	}
	
	public final void setPrice(double price) {
		this.price=price;
	}
	
	public final String getCheckNumber() {
		return checkNumber;
	}
	
	public final void setCheckNumber(String checkNumber) {
		this.checkNumber=checkNumber;
	}

	public final String getPayeeName() {
		return payeeName;
	}
	
	public final void setPayeeName(String payeeName) {
		this.payeeName=payeeName;
	}

	public final DateTime getSettlementDate() {
		return settlementDate;
	}
	
	public final void setSettlementDate(DateTime settlementDate) {
		this.settlementDate=settlementDate;
	}

}
