package com.peltalor.api;

/**
 * Handles the children of broker intervention orders.
 */
public interface BrokerInterventionHandler {

	/**
	 * True if the handler manages the order.
	 */
	boolean isManaged(Order order);

	/**
	 * An amendment of a child is passed on to its broker intervention parent.
	 */
	void amendParent(Order parent, OrderAmendment amendment, OrderType childType) throws OrderException;
}
