/*
 * A block order specification that may carry one price per strategy leg.
 */
package com.peltalor.api;

import java.util.ArrayList;
import java.util.Date;

/**
 * A block trade order.
 */
public class LiffeBlockOrderSpecification extends OrderSpecification {

	public LiffeBlockOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType, Price price,
			Price price2, int lots, boolean inactive, int openClose, Date gtd, String userReference) {
		// The base values go to the superclass unchanged; leg prices start null.
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
	}

	private ArrayList<Price> legPrices;

	/**
	 * The prices of the strategy's legs, in leg order, or null.
	 */
	public ArrayList<Price> getLegPrices() {
		return legPrices;
	}

	/**
	 * The list is stored by reference, not copied; null means no leg prices were given.
	 */
	public void setLegPrices(ArrayList<Price> legPrices) {
		this.legPrices = legPrices;
	}
}
