/*
 * Adds the cash leg of a basis order to an order specification as four text fields, all null until
 * their setters are called.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * A basis order: the futures order with its cash leg (reference, price, quantity, indicator).
 */
public class LiffeBasisOrderSpecification extends OrderSpecification {

	private String cashReference;
	/**
	 * Cash price and quantity are kept as text, not as Price or int, so they are neither parsed
	 * nor checked here.
	 */
	private String cashPrice;
	private String cashQuantity;
	private String cashIndicator;

	/**
	 * The futures side goes to the superclass unchanged; the cash fields are set afterwards.
	 */
	public LiffeBasisOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference) {
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
	}

	public String getCashReference() {
		return cashReference;
	}

	public void setCashReference(String cashReference) {
		this.cashReference = cashReference;
	}

	public String getCashPrice() {
		return cashPrice;
	}

	public void setCashPrice(String cashPrice) {
		this.cashPrice = cashPrice;
	}

	public String getCashQuantity() {
		return cashQuantity;
	}

	public void setCashQuantity(String cashQuantity) {
		this.cashQuantity = cashQuantity;
	}

	public String getCashIndicator() {
		return cashIndicator;
	}

	public void setCashIndicator(String cashIndicator) {
		this.cashIndicator = cashIndicator;
	}
}
