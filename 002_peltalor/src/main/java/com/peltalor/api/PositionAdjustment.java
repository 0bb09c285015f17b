/*
 * A common view of fills and start-of-day trades. It gives the lots, price, account and tradable a
 * position needs, plus separate event, host-receipt and trade dates.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * Something that changes a position: a fill, or a start-of-day trade. Lots bought and sold at a
 * price.
 */
public interface PositionAdjustment {

	String getId();

	Order getOrder();

	Tradable getTradable();

	TraderAccount getTraderAccount();

	int getBoughtLots();

	int getSoldLots();

	Price getPrice();

	Date getTimestamp();

	Date getTimeHostReceived();

	Date getTradeDate();

	ExpiryStatus getExpiryStatus();
}
