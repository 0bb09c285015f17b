/*
 * A host message for a new order, taken from the specification: the tradable by its full display
 * name, the side as its string value, the lots, the price as canonical text, and the specifying
 * user.
 */
package com.peltalor.api.common.apiDingo;

import com.peltalor.api.OrderSpecification;
import com.peltalor.stas.StasMessage;

/**
 * Tells the host that a client of the session placed an order: the session, the order's id and
 * what was asked for.
 */
public class OrderCreatedEvent extends StasMessage {

	private String sessionId;
	private String orderId;
	private String tradable;
	private String side;
	private int lots;
	private String price;
	private String user;

	/** For the STAS codec, which reads the fields back in. */
	private OrderCreatedEvent() {
	}

	public OrderCreatedEvent(OrderSpecification spec, String sessionId, String orderId) {
		this.sessionId = sessionId;
		// The order id is passed in separately rather than read from the specification.
		this.orderId = orderId;
		this.tradable = spec.getTradable() == null ? null : spec.getTradable().getFullDisplayName();
		// String.valueOf writes a null side as "null" instead of throwing.
		this.side = String.valueOf(spec.getSide());
		this.lots = spec.getLots();
		this.price = spec.getPrice() == null ? null : spec.getPrice().asText();
		this.user = spec.getUser();
	}

	@Override
	public String toString() {
		return "OrderCreated " + sessionId + " " + orderId + " " + side + " " + lots + " " + tradable + " @ " + price
				+ " by " + user;
	}
}
