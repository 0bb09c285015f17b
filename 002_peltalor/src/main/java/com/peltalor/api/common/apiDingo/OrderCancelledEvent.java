/*
 * A host message for a cancel: the session id, the order's PATS id, the session's default user as
 * the one who cancelled, and the all-orders flag.
 */
package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Order;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasMessage;

/**
 * Tells the host that a client of the session cancelled an order (or all its orders).
 */
public class OrderCancelledEvent extends StasMessage {

	private String sessionId;
	private String orderId;
	private String user;
	private boolean allOrders;

	/** For the STAS codec, which reads the fields back in. */
	private OrderCancelledEvent() {
	}

	public OrderCancelledEvent(JSession session, String sessionId, Order order, boolean allOrders) {
		this.sessionId = sessionId;
		this.orderId = order.getStrategy().getPATSId();
		// The user is the session's default user at the moment the event is built; it is not read
		// from the order.
		this.user = session.getDefaultUser();
		this.allOrders = allOrders;
	}

	@Override
	public String toString() {
		// "(all)" is appended only when every order was cancelled.
		return "OrderCancelled " + sessionId + " " + orderId + " by " + user + (allOrders ? " (all)" : "");
	}
}
