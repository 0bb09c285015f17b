/*
 * A single shared initiator that makes a clicked ladder trade a sell limit order. The side is
 * always SELL, whatever the order handler holds, and isStop answers false.
 */
package com.peltalor.tools.reflector.trade;

import com.peltalor.api.Side;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.generalgui.ui.orders.TradeInitiator;

/**
 * Click trades from the offer (sell) column of a ladder as limit orders.
 */
public final class OfferLimitInitiator extends TradeInitiator {

	public static final OfferLimitInitiator INSTANCE = new OfferLimitInitiator();

	private OfferLimitInitiator() {
	}

	@Override
	public Side getSide(OrderHandler orderHandler) {
		return Side.SELL;
	}

	@Override
	protected boolean isStop() {
		return false;
	}
}
