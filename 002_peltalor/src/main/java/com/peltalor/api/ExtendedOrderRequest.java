/*
 * An order specification with a hidden volume.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * An order with a hidden part: all its lots are shown as the main volume and hiddenVolume lots
 * are kept out of view.
 */
public class ExtendedOrderRequest extends OrderSpecification {

	public ExtendedOrderRequest(Side side, Tradable tradable, TraderAccount traderAccount, OrderType orderType,
			Price price, Price price2, boolean inactive, int openClose, Date gtd, String userReference, int lots,
			int hiddenVolume) {
		super(side, tradable, traderAccount, orderType, price, price2, lots, inactive, openClose, gtd, userReference);
		// Main volume is always the full lots argument, set after the superclass has stored it;
		// e.g. lots 10 with hiddenVolume 4 gives main 10 and hidden 4.
		setMainVolume(lots);
		setHiddenVolume(hiddenVolume);
	}
}
