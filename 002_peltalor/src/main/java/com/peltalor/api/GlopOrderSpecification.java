/*
 * Extends an order specification with ten optional routing fields, each a plain getter and setter
 * pair. The base specification gets its values through the constructor; the extra fields are set
 * afterwards.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * An order with the extra fields of the global order routing (give-up, clearing, capacity, discretion and peg prices). Unset fields are null.
 */
public class GlopOrderSpecification extends OrderSpecification {

	/**
	 * An Integer rather than an int, so null can mean no minimum, as distinct from an explicit
	 * zero.
	 */
	private Integer minimumQuantity;
	private String clearingFirm;
	/**
	 * Clearing and customer values are text here, while trigger, discretion and peg prices are
	 * Price objects.
	 */
	private String clearingValue;
	private String giveUpFirm;
	private String giveUpAccount;
	private String orderCapacity;
	private String customerValue;
	private Price triggerPrice;
	private Price discretionPrice;
	private Price pegPrice;

	/**
	 * Every extra field starts null; the arguments go to the superclass unchanged.
	 */
	public GlopOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference) {
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
	}

	public Integer getMinimumQuantity() {
		return minimumQuantity;
	}

	/**
	 * Stored as given, with no check that it is positive or at most lots.
	 */
	public void setMinimumQuantity(Integer minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public String getClearingFirm() {
		return clearingFirm;
	}

	public void setClearingFirm(String clearingFirm) {
		this.clearingFirm = clearingFirm;
	}

	public String getClearingValue() {
		return clearingValue;
	}

	public void setClearingValue(String clearingValue) {
		this.clearingValue = clearingValue;
	}

	public String getGiveUpFirm() {
		return giveUpFirm;
	}

	public void setGiveUpFirm(String giveUpFirm) {
		this.giveUpFirm = giveUpFirm;
	}

	public String getGiveUpAccount() {
		return giveUpAccount;
	}

	public void setGiveUpAccount(String giveUpAccount) {
		this.giveUpAccount = giveUpAccount;
	}

	public String getOrderCapacity() {
		return orderCapacity;
	}

	public void setOrderCapacity(String orderCapacity) {
		this.orderCapacity = orderCapacity;
	}

	public String getCustomerValue() {
		return customerValue;
	}

	public void setCustomerValue(String customerValue) {
		this.customerValue = customerValue;
	}

	public Price getTriggerPrice() {
		return triggerPrice;
	}

	/**
	 * The setters replace the reference only; a Price passed in is kept, not copied.
	 */
	public void setTriggerPrice(Price triggerPrice) {
		this.triggerPrice = triggerPrice;
	}

	public Price getDiscretionPrice() {
		return discretionPrice;
	}

	public void setDiscretionPrice(Price discretionPrice) {
		this.discretionPrice = discretionPrice;
	}

	public Price getPegPrice() {
		return pegPrice;
	}

	public void setPegPrice(Price pegPrice) {
		this.pegPrice = pegPrice;
	}
}
