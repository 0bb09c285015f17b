/*
 * Fills a market order against the opposite side's levels in best-price order, with no price
 * limit. Lots matched before liquidity runs out stay filled, and the order is then rejected. A
 * market order is never placed in the book.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.demo.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class MarketOrderMatcher implements OrderMatcher
{
	public MarketOrderMatcher()
	{
	}

	/**
	 * @return null - market orders never left in queue
	 */
	public PriceLevel match(Order order, MatchingMarket market)
	{
		if (order.getSide() == Side.BUY)
		{
			matchMarket(order, market, market.getSellLevels());
		}
		else if (order.getSide() == Side.SELL)
		{
			matchMarket(order, market, market.getBuyLevels());
		}

		return null;
	}

	private static void matchMarket(Order order, MatchingMarket market, SortedMap<Price, PriceLevel> levels)
	{
		boolean done = false;
		List<Price> toRemove = new ArrayList<Price>();

		// Example: buying 10 against asks of 4 and 3 lots fills 7, empties both levels and then
		// rejects the order.
		for (Map.Entry<Price, PriceLevel> entry : levels.entrySet())
		{
			PriceLevel oppositeLevel = entry.getValue();

			int originalLots = order.getOpenLots();

			int matched = entry.getValue().match(order);
			if (matched > 0)
			{
				market.updateVolume(oppositeLevel.getPrice(), matched);
			}

			if (oppositeLevel.isEmpty())
			{
				toRemove.add(entry.getKey());
			}

			if (matched == originalLots)
			{
				done = true;
				break;
			}
		}

		if (!done)
		{
			order.reject("Not enough volume in market");
		}

		for (Price oppositePrice : toRemove)
		{
			levels.remove(oppositePrice);
		}
	}
}
