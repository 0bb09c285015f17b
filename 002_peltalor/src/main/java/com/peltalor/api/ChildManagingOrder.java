/*
 * Routes amends, cancels and market sends of child orders through their parent; each may throw
 * OrderException.
 */
package com.peltalor.api;

/**
 * A parent order that handles the requests on its child orders itself.
 */
public interface ChildManagingOrder extends Order {

	void amendChild(Order child, OrderAmendment amendment) throws OrderException;

	void cancelChild(Order child, CancelReason reason) throws OrderException;

	void sendChildToMarket(Order child) throws OrderException;
}
