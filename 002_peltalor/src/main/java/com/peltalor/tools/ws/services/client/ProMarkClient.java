/*
 * Keeps a client's orders in a ConcurrentHashMap keyed by temporary id: adding under an id already
 * used replaces the earlier order, and a null id or order throws NullPointerException.
 */
package com.peltalor.tools.ws.services.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.peltalor.api.Order;

/**
 * A web-service client (e.g. a spreadsheet) with the orders it entered, by the temporary order
 * ids it gave them.
 */
public class ProMarkClient {

	private final Map<String, Order> orders = new ConcurrentHashMap<String, Order>();

	public void addOrder(String tempOrderId, Order order) {
		orders.put(tempOrderId, order);
	}

	/**
	 * The order the client entered under the temporary id; null when there is none.
	 */
	public Order getOrder(String tempOrderId) {
		return orders.get(tempOrderId);
	}
}
