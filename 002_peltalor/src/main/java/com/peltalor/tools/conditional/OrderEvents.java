/*
 * Static announcer for conditional order events. Each event first appends a line to the audit
 * trail holding the event name, the order's string form and its description. It then posts the
 * order on the bus under the event name, which is what ConditionalOrdersWindow listens for.
 */
package com.peltalor.tools.conditional;

import com.peltalor.tools.conditional.orderManager.ConditionalOrder;
import com.peltalor.util.audit.AuditTrail;
import com.peltalor.util.interconnect.Bus;

/**
 * Announces what happens to conditional orders: each event is written to the audit trail and
 * posted on the bus under its name, with the order as the value.
 */
public final class OrderEvents {

	/**
	 * These names are the bus keys that listeners subscribe to.
	 */
	public static final String ORDER_PLACED = "ConditionalOrderPlaced";
	public static final String ORDER_AMENDED = "ConditionalOrderAmended";
	public static final String ORDER_CANCELLED = "ConditionalOrderCancelled";

	private OrderEvents() {
	}

	private static void announce(String event, ConditionalOrder order) {
		AuditTrail.record(event + " " + order + " " + order.getDescription());
		Bus.getInstance().post(event, order);
	}

	public static void orderPlaced(ConditionalOrder order) {
		announce(ORDER_PLACED, order);
	}

	public static void orderAmended(ConditionalOrder order) {
		announce(ORDER_AMENDED, order);
	}

	public static void orderCancelled(ConditionalOrder order) {
		announce(ORDER_CANCELLED, order);
	}
}
