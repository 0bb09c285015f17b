/*
 * Represents a click-trade step that is first filled with an order, either from a ready
 * specification or from an initiator and one or two prices, and later executed against a desktop.
 */
package com.peltalor.generalgui.ui.orders;

import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.swingext.desktop.DesktopContext;

/**
 * Something a click on a price does (place an order, cancel orders ...): it is prepared with the
 * handler, the initiator and the price(s), then executed on a desktop.
 */
public interface TradeAction {

	/**
	 * Order failures surface here as OrderException.
	 */
	void execute(DesktopContext desktopContext) throws OrderException;

	void setOrderRequest(OrderHandler orderHandler, OrderSpecification request);

	void prepareOrder(OrderHandler orderHandler, TradeInitiator to, Price price);

	void prepareTwoPriceOrder(OrderHandler orderHandler, TradeInitiator to, Price pBuy, Price pSell);

	/**
	 * Whether this action is the one the creator makes.
	 */
	boolean matchesCreator(TradeActionCreator oc);
}
