/*
 * Extends an order amendment with nine optional fields, each a plain getter and setter pair. The
 * base amendment takes account, prices, lots and open/close in the constructor; the extra fields
 * are set afterwards, one by one.
 */
package com.peltalor.api;

/**
 * An amendment of the global order routing fields of an order. Unset fields are null and stay as they are.
 */
public class GlopOrderAmendment extends OrderAmendment {

	/**
	 * Null means the field is left as it is; setting a field back to null drops it from the
	 * amendment again.
	 */
	private String accountReference;
	private String parentPatsId;
	/**
	 * Discretion and peg prices are held as text here, while trigger, clearing and customer values
	 * are Price objects.
	 */
	private String discretionPrice;
	private String pegPrice;
	private String orderCapacity;
	private String clearingFirm;
	private Price clearingValue;
	private Price customerValue;
	private Price triggerPrice;

	/**
	 * Every extra field starts null, so an amendment built without the setters changes only what
	 * the base amendment carries.
	 */
	public GlopOrderAmendment(TraderAccount traderAccount, Price price, Price price2, int lots, int openClose) {
		super(traderAccount, price, price2, lots, openClose);
	}

	public String getAccountReference() {
		return accountReference;
	}

	public void setAccountReference(String accountReference) {
		this.accountReference = accountReference;
	}

	public String getParentPatsId() {
		return parentPatsId;
	}

	public void setParentPatsId(String parentPatsId) {
		this.parentPatsId = parentPatsId;
	}

	public String getDiscretionPrice() {
		return discretionPrice;
	}

	public void setDiscretionPrice(String discretionPrice) {
		this.discretionPrice = discretionPrice;
	}

	public String getPegPrice() {
		return pegPrice;
	}

	public void setPegPrice(String pegPrice) {
		this.pegPrice = pegPrice;
	}

	public String getOrderCapacity() {
		return orderCapacity;
	}

	public void setOrderCapacity(String orderCapacity) {
		this.orderCapacity = orderCapacity;
	}

	public String getClearingFirm() {
		return clearingFirm;
	}

	public void setClearingFirm(String clearingFirm) {
		this.clearingFirm = clearingFirm;
	}

	public Price getClearingValue() {
		return clearingValue;
	}

	public void setClearingValue(Price clearingValue) {
		this.clearingValue = clearingValue;
	}

	public Price getCustomerValue() {
		return customerValue;
	}

	public void setCustomerValue(Price customerValue) {
		this.customerValue = customerValue;
	}

	public Price getTriggerPrice() {
		return triggerPrice;
	}

	public void setTriggerPrice(Price triggerPrice) {
		this.triggerPrice = triggerPrice;
	}
}
