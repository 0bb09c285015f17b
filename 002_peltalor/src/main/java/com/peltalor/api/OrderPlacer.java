/*
 * A per-type strategy handed to OrderManager.registerPlacer, which then places, amends, cancels
 * and stops the orders of that type through it.
 */
package com.peltalor.api;

/**
 * Places and manages the orders of the order types it is registered for.
 */
public interface OrderPlacer {

	Order placeOrder(OrderSpecification orderSpec) throws OrderException;

	void amend(Order order, OrderAmendment amendment) throws OrderException;

	void cancel(Order order, CancelReason reason) throws OrderException;

	void stop(StoppableOrder order) throws OrderException;
}
