/*
 * A host message built from an order and an amendment. It records the session id, the order's PATS
 * id, the amended lots, the price as canonical text (null when the amendment has no price), and
 * whether all orders were amended.
 */
package com.peltalor.api.common.apiDingo;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.stas.StasMessage;

/**
 * Tells the host that a client of the session amended an order (or all its orders).
 */
public class OrderAmendedEvent extends StasMessage {

	private String sessionId;
	private String orderId;
	private int lots;
	private String price;
	private boolean allOrders;

	/** For the STAS codec, which reads the fields back in. */
	private OrderAmendedEvent() {
	}

	public OrderAmendedEvent(Order order, OrderAmendment amendment, boolean allOrders, String sessionId) {
		this.sessionId = sessionId;
		this.orderId = order.getStrategy().getPATSId();
		this.lots = amendment.getLots();
		// The price is kept as the canonical text from asText, which is written the same way
		// whatever the user's locale.
		this.price = amendment.getPrice() == null ? null : amendment.getPrice().asText();
		this.allOrders = allOrders;
	}

	@Override
	public String toString() {
		// A missing price shows as "null" in the text; "(all)" is appended only for an all-orders
		// amendment.
		return "OrderAmended " + sessionId + " " + orderId + " lots " + lots + " @ " + price + (allOrders ? " (all)" : "");
	}
}
