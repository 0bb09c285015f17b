/*
 * Receives the amend and cancel requests and the sent notices for the child orders it owns. Each
 * of them may refuse by throwing OrderException.
 */
package com.peltalor.api;

/**
 * Handles the requests on the child orders it owns.
 */
public interface OrderEventHandler {

	void amendOrder(Order order, OrderAmendment amendment) throws OrderException;

	void cancelOrder(Order order, CancelReason reason) throws OrderException;

	void onOrderSent(Order order) throws OrderException;
}
