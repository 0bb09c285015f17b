/*
 * A single shared initiator that makes a clicked ladder trade a buy limit order. The side is
 * always BUY, whatever the order handler holds, and isStop answers false.
 */
package com.peltalor.tools.reflector.trade;

import com.peltalor.api.Side;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.generalgui.ui.orders.TradeInitiator;

/**
 * Click trades from the bid (buy) column of a ladder as limit orders.
 */
public final class BidLimitInitiator extends TradeInitiator {

	public static final BidLimitInitiator INSTANCE = new BidLimitInitiator();

	private BidLimitInitiator() {
	}

	@Override
	public Side getSide(OrderHandler orderHandler) {
		return Side.BUY;
	}

	@Override
	protected boolean isStop() {
		return false;
	}
}
