/*
 * An order specification that adds two free-text detail fields for the physical side, set after
 * construction.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * An against-actuals order: the details of the physical side, for the seller or for the buyer.
 */
public class LiffeAgainstActualsOrderSpecification extends OrderSpecification {

	private String buyerDetails;
	private String sellerDetails;

	/**
	 * Both detail fields start null; the base values go to the superclass unchanged.
	 */
	public LiffeAgainstActualsOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference) {
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
	}

	public String getBuyerDetails() {
		return buyerDetails;
	}

	public String getSellerDetails() {
		return sellerDetails;
	}

	/**
	 * Either side's details may be set alone; nothing requires the other, or ties them to the
	 * order's side.
	 */
	public void setBuyerDetails(String buyerDetails) {
		this.buyerDetails = buyerDetails;
	}

	public void setSellerDetails(String sellerDetails) {
		this.sellerDetails = sellerDetails;
	}
}
