/*
 * Sends a new order built from the order handler's current selection and a trade initiator's side,
 * lots and order type. prepareTwoPriceOrder builds the request. Any setup problem is stored and
 * thrown only when execute runs, so preparing never throws. execute checks the lot count and the
 * price, then passes the request to the handler. The handler is asked for confirmation when the
 * trading settings require it.
 */
package com.peltalor.generalgui.ui.orders;

import com.peltalor.api.ExtendedOrderRequest;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.generalgui.ui.settings.GUITradingSettings;
import com.peltalor.swingext.desktop.DesktopContext;


public class DirectTradeAction implements TradeAction  {

	protected static final GUITradingSettings tradingSettings = GUISettings.getTradingSettings();

	protected OrderHandler orderHandler;
	protected OrderSpecification orderRequest;
	protected OrderSpecification lastRequest = null;
	/**
	 * Holds a setup problem from prepareTwoPriceOrder until execute throws it; cleared at the
	 * start of each prepare and by setOrderRequest.
	 */
	private OrderException error = null;
	
	public static final String ZERO_LOTS = "Order may not have zero lots";
	public DirectTradeAction() {

	}

	public void execute(DesktopContext desktopContext) throws OrderException {

		
		if ( error != null ) {
			
			throw error;
		}
		
		// Zero or negative lots are rejected with ZERO_LOTS.
		if(orderRequest.getLots()<=0) {
			throw new OrderException(ZERO_LOTS);
		}
		
		boolean verifyOrderPrice = DefaultOrderHandler.verifyOrderPrice(orderRequest, null);

		// A failed price check ends execute quietly, without an exception and without sending.
		if(!verifyOrderPrice) {
			return;
		}
		
		if(!verifyOrderPrice) {
			return;
		}
		

		if (orderHandler != null) {
			try {
				orderHandler.newOrder(orderRequest, isConfirmRequired(), desktopContext.getComponent());
			} catch (OrderException e1) {
				// Only the localized message is kept in the rethrown exception.
				throw new OrderException(e1.getLocalizedMessage());
			}
		}
	}

	boolean isConfirmRequired() {

		// Confirmation is read from the trading settings with argument 0.
		return tradingSettings.isConfirmRequired(0);
	}

	public void prepareOrder(OrderHandler orderHandler, TradeInitiator to, Price price) {

		// With no stop price, n stays 1 and the order type is looked up for one price.
		prepareTwoPriceOrder(orderHandler, to, price, null);

	}

	public void prepareTwoPriceOrder(OrderHandler orderHandler, TradeInitiator to, Price referencePrice, Price stopPrice) {

		OrderType orderType = null;
		error = null;

		Tradable t = orderHandler.getSelectedTradable();

		if (orderHandler.getSelectedTradable() == null) {

			error = new OrderException("No tradable object selected");
			return;
		}

		// n is the number of prices given: 1 for a reference price alone, 2 when a stop price is
		// also given.
		int n = 1;
		
		if (stopPrice != null) {
			
			n = 2;
		}
		
		if (to.getOrderType(t.getExchange(), n, orderHandler) == null) {
			
			error = new OrderException("Order Type not supported by exchange");
			return;
		}
		
		// Order types that need at least one price are refused when no reference price was given.
		if (to.getOrderType(t.getExchange(), n, orderHandler).getNumPricesReqd() > 0) {

			if (referencePrice == null) {
				error = new OrderException("This order cannot be sent without a price");
				return;
			}
		}

		int lots = to.getLots(orderHandler, referencePrice);
		
		OrderType orderTypeGiven = to.getOrderType(t.getExchange(), n, orderHandler);

		// Order type id 140 is built as an ExtendedOrderRequest; every other type is built as a
		// plain OrderSpecification. Both use the same side, tradable, account, prices, lots and
		// reference.
		if (orderTypeGiven != null && orderTypeGiven.getOrderTypeId() == 140) {

			orderRequest = new ExtendedOrderRequest(to.getBuySell(orderHandler), t, orderHandler.getSelectedAccount(),
					orderTypeGiven, referencePrice, stopPrice, false, -1, null, orderHandler.getReference(), lots, 0);
		} else {

			orderRequest = new OrderSpecification(to.getBuySell(orderHandler), t, orderHandler.getSelectedAccount(),
					orderTypeGiven, referencePrice, stopPrice, lots, false, -1, null, orderHandler.getReference());
		}

		// Set only on success; when setup fails, the previous handler and request are kept.
		this.orderHandler = orderHandler;

	}

	public boolean matchesCreator(TradeActionCreator oc) {

		return false;
	}

	/**
	 * Takes a ready-made request and clears any stored error, so execute sends it as given.
	 */
	public void setOrderRequest(OrderHandler handler, OrderSpecification oa) {

		orderHandler = handler;
		orderRequest = oa;
		error = null;
		
	}
}
