/*
 * Holds one pending change to a demo order as an immutable pair: the order's data as it stands and
 * the amendment asked for; both are fixed at construction and only read back.
 */
package com.peltalor.api.demo;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;

/**
 * A change to apply to a demo order: the order's data as it stands and the amendment asked for.
 */
public class OrderUpdate {
	private final OrderData orderData;
	private final OrderAmendment amendment;

	public OrderUpdate(OrderData orderData, OrderAmendment amendment) {
		this.orderData = orderData;
		this.amendment = amendment;
	}

	public OrderData getOrderData() {
		return orderData;
	}

	public OrderAmendment getAmendment() {
		return amendment;
	}
}
