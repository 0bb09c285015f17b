package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;
import com.peltalor.api.demo.Order;

import java.util.LinkedList;
import java.util.List;

/**
 * Fills an incoming order against resting orders strictly in queue order.
 */
public class FifoPriceLevel extends AbstractPriceLevel
{
	public FifoPriceLevel(Price price)
	{
		super(price);
	}

	/**
	 *Match order against this price level
	 *@return number of lots matched
	 */
	public int match(Order order)
	{
		int startRemaining = order.getOpenLots();
		int remaining = startRemaining;
		List<Order> removed = new LinkedList<Order>();

		for (Order opposing : getOrders())
		{
			int opposingOrderLots = opposing.getOpenLots();

			// Equal sizes count as a full fill and remove the resting order.
			if (opposingOrderLots <= remaining) // fully matched
			{
				/*
				To concrete a complete trade, update two opposing, matching orders
				*/
				opposing.fill(opposingOrderLots, price);
				opposing.sendUpdate();
				order.fill(opposingOrderLots, price);

				remaining -= opposingOrderLots;
				adjustLots(-opposingOrderLots);
				removed.add(opposing);
			}
			else
			{
				// partially matched - opposing order partly left in queue
				opposing.fill(remaining, price);
				opposing.sendUpdate();
				order.fill(remaining, price);

				adjustLots(-remaining);
				remaining = 0;
			}

			if (remaining == 0)
			{
				break;
			}
		}

		// Removal happens after the loop, since removing from a LinkedList while iterating it
		// throws ConcurrentModificationException.
		getOrders().removeAll(removed);
		if (removed.contains(marketOrder))
		{
			marketOrder = null;
		}

		// For example, 10 open lots against resting orders of 4 and 3 returns 7.
		return startRemaining - remaining;
	}
}
