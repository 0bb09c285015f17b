/*
 * A single shared initiator that makes a clicked ladder trade a buy stop order. The side is always
 * BUY, whatever the order handler holds, and isStop answers true.
 */
package com.peltalor.tools.reflector.trade;

import com.peltalor.api.Side;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.generalgui.ui.orders.TradeInitiator;

/**
 * Click trades from the bid (buy) column of a ladder as stop orders.
 */
public final class BidStopInitiator extends TradeInitiator {

	public static final BidStopInitiator INSTANCE = new BidStopInitiator();

	private BidStopInitiator() {
	}

	@Override
	public Side getSide(OrderHandler orderHandler) {
		return Side.BUY;
	}

	@Override
	protected boolean isStop() {
		return true;
	}
}
