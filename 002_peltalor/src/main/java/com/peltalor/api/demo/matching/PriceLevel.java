/*
 * One price's order queue: the orders resting there, their total and per-order open lots, and
 * matching an incoming order against them.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;
import com.peltalor.api.demo.Order;

import java.util.List;

public interface PriceLevel
{
	List<Order> getOrders();

	Price getPrice();

	int getTotalLots();

	List<Integer> getOrderLots();

	void removeOrder(Order order);

	void addOrder(Order order);

	boolean isEmpty();

	void updateOrder(Order order);

	int match(Order order);

	Order getMarketOrder();
}
