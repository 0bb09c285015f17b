/*
 * Do-nothing TradeAction: preparing, setting a request and executing all have no effect, and
 * execute never sends an order or throws.
 */
package com.peltalor.generalgui.ui.orders;

import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.swingext.desktop.DesktopContext;

public class NoAction implements TradeAction {

	public NoAction() {
		super();
	}

	public void execute(DesktopContext desktopContext) throws OrderException {

	}

	public void setOrderRequest(OrderHandler orderHandler, OrderSpecification request) {

	}
	
	public void prepareOrder(OrderHandler orderHandler, TradeInitiator to, Price price) {

	}

	public void prepareTwoPriceOrder(OrderHandler orderHandler, TradeInitiator to, Price pBuy, Price pSell) {

	}

	public boolean matchesCreator(TradeActionCreator oc) {

		// It claims no creator, so it never matches one.
		return false;
	}
}
