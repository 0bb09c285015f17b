/*
 * Cancels the selected account's orders on the selected tradable at one price, with the side taken
 * from the trade initiator. The prepare methods only store the handler, initiator and price.
 * execute then makes the cancel call, or silently does nothing if any of these is missing.
 */
package com.peltalor.generalgui.ui.orders;

import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.swingext.desktop.DesktopContext;

import org.apache.log4j.Logger;

public class CancelOrdersAction implements TradeAction {

	public static final String COPYRIGHT = "Copyright (c) Acme Widgets Corp 2000-2005";
	private static Logger logger = Logger.getLogger(CancelOrdersAction.class);

	private OrderHandler orderHandler;
	private Price price;

	private TradeInitiator initiator;

	public CancelOrdersAction() {

	}

	public void execute(DesktopContext desktopContext) throws OrderException {

		// A missing handler, price or account skips the cancel without an error.
		if (orderHandler == null || price == null
				|| orderHandler.getSelectedAccount() == null)
			return;

		// The final null is passed to cancelOrders as its last argument.
		orderHandler.cancelOrders(initiator.getBuySell(orderHandler), orderHandler.getSelectedTradable(), price, orderHandler
				.getSelectedAccount(), null);

	}

	/**
	 * The request is ignored; this action is set up only through the prepare methods.
	 */
	public void setOrderRequest(OrderHandler handler, OrderSpecification request) {

	}
	
	

	public void prepareOrder(OrderHandler orderHandler, TradeInitiator to, Price price) {

		this.orderHandler = orderHandler;
		this.initiator = to;
		this.price = price;
	}

	public void prepareTwoPriceOrder(OrderHandler orderHandler, TradeInitiator to, Price pBuy, Price pSell) {

		this.orderHandler = orderHandler;
		this.initiator = to;
		// Only the buy price is kept; the sell price is dropped.
		price = pBuy;
	}

	public boolean matchesCreator(TradeActionCreator oc) {

		return false;
	}
}
