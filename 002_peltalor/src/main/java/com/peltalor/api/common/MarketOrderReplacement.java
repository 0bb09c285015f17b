/*
 * Coordinates a market order with a working order that is being cancelled, reacting to the old
 * order's state changes. Both constructors store their mode and call follow, which registers a
 * state listener and then checks at once. check does nothing until the old order's data is
 * completed; it then removes the listener and acts a single time. With a market spec, it places
 * the spec only if the old order was cancelled. With a market order already placed, it cancels
 * that order only if the old one was not cancelled and the market order can still be cancelled.
 */
package com.peltalor.api.common;

import com.peltalor.api.BrokerInterventionHandler;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderSpecification;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.log4j.Logger;

/**
 * An order sent to market in place of a working order, followed until the old order is done.
 * <p>
 * When the market order was placed first, an old order that fills instead of being cancelled
 * would trade the lots twice: the market order is then cancelled. When the old order had to be
 * cancelled first (under a broker intervention parent), the market order is placed only once the
 * old order is cancelled.
 */
public class MarketOrderReplacement implements PropertyChangeListener {

	private static final Logger logger = Logger.getLogger(MarketOrderReplacement.class);

	private final OrderManager orderManager;
	private final Order oldOrder;
	private final Order marketOrder;
	/**
	 * Null when the market order was placed already; a non-null value selects the
	 * place-after-cancel branch in check.
	 */
	private final OrderSpecification marketSpec;

	/**
	 * The market order was placed already; the old order is being cancelled.
	 */
	public MarketOrderReplacement(OrderManager orderManager, Order oldOrder, Order marketOrder) {
		this.orderManager = orderManager;
		this.oldOrder = oldOrder;
		this.marketOrder = marketOrder;
		this.marketSpec = null;
		follow();
	}

	/**
	 * The old order is being cancelled; the market order is placed when it is.
	 */
	public MarketOrderReplacement(OrderManager orderManager, BrokerInterventionHandler handler, Order oldOrder,
			OrderSpecification marketSpec) {
		this.orderManager = orderManager;
		this.oldOrder = oldOrder;
		this.marketOrder = null;
		this.marketSpec = marketSpec;
		follow();
	}

	private void follow() {
		// Only state changes are listened to; check runs at once because the old order may already
		// be completed before the listener is added.
		oldOrder.addPropertyChangeListener(Order.STATE_PROPERTY, this);
		check();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		check();
	}

	private void check() {
		OrderData data = oldOrder.getStrategy();
		// Until the old order is completed nothing happens, and each later state event retries.
		if (!data.isCompleted()) {
			return;
		}
		// Unregistered before acting, so a later state event cannot place or cancel a second time.
		oldOrder.removePropertyChangeListener(Order.STATE_PROPERTY, this);
		try {
			if (marketSpec != null) {
				if (data.isCancelled()) {
					// If the old order filled instead of being cancelled, the spec is never
					// placed, so the lots trade once.
					orderManager.placeOrder(marketSpec);
				}
			} else if (!data.isCancelled() && marketOrder.getStrategy().canCancel()) {
				// The old order completed without being cancelled while the market order is still
				// cancellable: the market order is cancelled so the lots are not traded twice.
				orderManager.cancelOrder(marketOrder);
			}
		} catch (OrderException e) {
			// Failures are only logged; the listener is already gone, so nothing retries.
			logger.error("Market order replacing " + data.getPATSId() + " failed: " + e.getMessage());
		}
	}
}
