/*
 * Holds the queue of orders resting at one price and a running lot total that addOrder,
 * removeOrder, updateOrder and subclass matching keep in step through adjustLots. A level allows
 * at most one market-price order, which is also kept in its own field so that
 * MatchingMarket.setLots can find it.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.OrderData;
import com.peltalor.api.Price;
import com.peltalor.api.demo.Order;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractPriceLevel implements PriceLevel
{
	protected Price price;
	protected int totalLots;
	protected List<Order> orders;
	protected Order marketOrder;

	public AbstractPriceLevel(Price price)
	{
		this.price = price;
		orders = new LinkedList<Order>();
	}

	public Price getPrice()
	{
		return price;
	}

	public void addOrder(Order order)
	{
		if (order.isMarketPriceOrder())
		{
			// A second market-price order at the same level is refused before it is queued or
			// counted.
			if (marketOrder != null)
			{
				throw new IllegalArgumentException("MarketPriceOrder already exists");
			}
			else
			{
				marketOrder = order;
			}
		}

		orders.add(order);
		adjustLots(order.getOpenLots());
	}

	public void removeOrder(Order order)
	{
		orders.remove(order);
		adjustLots(-order.getOpenLots());

		if (order == marketOrder)
		{
			marketOrder = null;
		}
	}

	public boolean isEmpty()
	{
		return orders.isEmpty();
	}

	public void updateOrder(Order order)
	{
		if (!orders.contains(order))
		{
			throw new IllegalArgumentException("Unknown order: " + order);
		}

		if (!order.getOrderData().getPrice().equals(price))
		{
			removeOrder(order);
			return;
		}

		OrderData data = order.getOrderData();
		// Example: getLots 10 and getActualLots 6 give diff 4, so the order moves to the tail and
		// the total grows by 4; a negative diff leaves the order where it is.
		int diff = data.getLots() - data.getActualLots();
		if (diff > 0)
		{
			orders.remove(order);
			orders.add(order); // move to end of list
		}

		adjustLots(diff);
	}

	/**
	 * Returns the live list, and FifoPriceLevel removes filled orders through it.
	 */
	public List<Order> getOrders()
	{
		return orders;
	}

	public void adjustLots(int lots)
	{
		totalLots += lots;
	}

	public int getTotalLots()
	{
		return totalLots;
	}

	public List<Integer> getOrderLots()
	{
		List<Integer> orderLots = new ArrayList<Integer>();
		for (Order order : orders)
		{
			orderLots.add(order.getOpenLots());
		}

		return orderLots;
	}

	public Order getMarketOrder()
	{
		return marketOrder;
	}
}
