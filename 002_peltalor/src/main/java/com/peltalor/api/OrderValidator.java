/*
 * A hook set through OrderManager.setOrderValidator. The two checks can veto new and amend
 * requests, while orderUpdate and fillReceived return nothing and so can only observe.
 */
package com.peltalor.api;

/**
 * Checks order requests before they are sent, and watches orders and fills. A check returns null
 * to let the request through, or the text of the refusal.
 */
public interface OrderValidator {

	String validateNewOrderRequest(OrderSpecification request);

	String validateAmendRequest(Order order, OrderData origData, OrderAmendment amendments);

	void orderUpdate(Order order, OrderData data);

	void fillReceived(Fill fill);
}
