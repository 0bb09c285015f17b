/*
 * A single shared initiator that makes a clicked ladder trade a sell stop order. The side is
 * always SELL, whatever the order handler holds, and isStop answers true.
 */
package com.peltalor.tools.reflector.trade;

import com.peltalor.api.Side;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.generalgui.ui.orders.TradeInitiator;

/**
 * Click trades from the offer (sell) column of a ladder as stop orders.
 */
public final class OfferStopInitiator extends TradeInitiator {

	public static final OfferStopInitiator INSTANCE = new OfferStopInitiator();

	private OfferStopInitiator() {
	}

	@Override
	public Side getSide(OrderHandler orderHandler) {
		return Side.SELL;
	}

	@Override
	protected boolean isStop() {
		return true;
	}
}
