/*
 * Describes the source of a click trade and turns a click into a prepared DirectTradeAction.
 * Subclasses supply the side and whether stop orders are placed; getOrderType then picks a
 * matching type from the exchange, and getLots sizes the order. Bracket and protection actions
 * either build their specification here or take a ready one.
 */
package com.peltalor.generalgui.ui.orders;

import javax.swing.ListModel;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.api.Side;

/**
 * Where a click trade comes from (e.g. the bid column as a limit order): it gives the side, the
 * order type and the lots of the order, and makes the actions that place it.
 */
public abstract class TradeInitiator {

	/** Order type id of a limit order. */
	public static final int LIMIT_ORDER_TYPE = 2;
	/** Order type id of a bracket order. */
	public static final int BRACKET_ORDER_TYPE = 10010;

	/**
	 * The side of the order this initiator starts.
	 */
	public abstract Side getSide(OrderHandler orderHandler);

	/**
	 * Whether the initiator places stop orders (else limit orders).
	 */
	protected abstract boolean isStop();

	/**
	 * Another name for getSide.
	 */
	public Side getBuySell(OrderHandler orderHandler) {
		return getSide(orderHandler);
	}

	/**
	 * The exchange's order type for an order with the given number of prices: for limit orders
	 * the limit type (id 2) when it fits, else the first non-stop type needing that many prices;
	 * for stop orders the first stop type needing that many prices. Null when there is none.
	 */
	public OrderType getOrderType(Exchange exchange, int numPrices, OrderHandler orderHandler) {
		if (exchange == null)
			return null;
		// Stop initiators skip this shortcut and go straight to the scan below.
		if (!isStop()) {
			OrderType limit = exchange.getOrderType(LIMIT_ORDER_TYPE);
			if (limit != null && limit.getNumPricesReqd() == numPrices)
				return limit;
		}
		// Entries that are not an OrderType are skipped, and the list's order decides between
		// several matches.
		ListModel types = exchange.getOrderTypes();
		if (types != null)
			for (int i = 0; i < types.getSize(); i++) {
				Object o = types.getElementAt(i);
				if (o instanceof OrderType) {
					OrderType t = (OrderType) o;
					if (t.isStop() == isStop() && t.getNumPricesReqd() == numPrices)
						return t;
				}
			}
		return null;
	}

	/**
	 * The lots of the order placed at the price: the handler's lots.
	 */
	public int getLots(OrderHandler orderHandler, Price price) {
		// Public and not final, so a subclass can size orders per price.
		return orderHandler.getLots();
	}

	/**
	 * An order at the price.
	 */
	public TradeAction createAction(OrderHandler orderHandler, Price price) {
		DirectTradeAction action = new DirectTradeAction();
		action.prepareOrder(orderHandler, this, price);
		return action;
	}

	/**
	 * A bracket order between the anchor price and the price, or an action reporting that the
	 * exchange has no bracket orders.
	 */
	public TradeAction createBracketAction(OrderHandler orderHandler, Price anchor, Price price) {
		DirectTradeAction action = new DirectTradeAction();
		// Without a selected tradable there is no bracket type, so the two-price fallback is used.
		OrderType bracket = orderHandler.getSelectedTradable() == null ? null
				: orderHandler.getSelectedTradable().getExchange().getOrderType(BRACKET_ORDER_TYPE);
		if (bracket == null) {
			// The anchor and the price are passed as the two prices, anchor first.
			action.prepareTwoPriceOrder(orderHandler, this, anchor, price);
		} else {
			// A bracket specification uses the anchor and the price as its two prices, the
			// initiator's side and lots, and the handler's tradable, account and reference.
			action.setOrderRequest(orderHandler, new com.peltalor.api.OrderSpecification(getBuySell(orderHandler),
					orderHandler.getSelectedTradable(), orderHandler.getSelectedAccount(), bracket, anchor, price,
					getLots(orderHandler, price), false, -1, null, orderHandler.getReference()));
		}
		return action;
	}

	/**
	 * Places the protection order as specified (an order with its loss and profit legs).
	 */
	public TradeAction createProtectionAction(OrderHandler orderHandler, ProtectionOrderSpecification spec) {
		DirectTradeAction action = new DirectTradeAction();
		action.setOrderRequest(orderHandler, spec);
		return action;
	}

	public TradeAction createProtectedAction(OrderHandler orderHandler, ProtectionOrderSpecification spec) {
		// Same as createProtectionAction.
		return createProtectionAction(orderHandler, spec);
	}
}
