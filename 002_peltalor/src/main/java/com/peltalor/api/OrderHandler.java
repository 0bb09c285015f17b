/*
 * Runs order types outside the host: it places, amends, cancels and stops their orders, and it can
 * place child orders for a parent. OrderManager.registerOrderType adapts an OrderHandler into an
 * OrderPlacer for one type, which gives access to every method here except placeChildOrder.
 */
package com.peltalor.api;

/**
 * Handles the orders of order types that are run outside the host (e.g. client-side conditional
 * orders), including child orders placed on behalf of a parent.
 */
public interface OrderHandler {

	Order placeOrder(OrderSpecification orderSpec) throws OrderException;

	void amend(Order order, OrderAmendment changes) throws OrderException;

	void cancel(Order order, OrderCancel orderCancel) throws OrderException;

	void stop(Order order) throws OrderException;

	Order placeChildOrder(OrderSpecification orderSpecification, Order parent, boolean resumeWhenDisconnected,
			int amendableFields) throws OrderException;
}
