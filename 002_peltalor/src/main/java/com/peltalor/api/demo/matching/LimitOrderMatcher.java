/*
 * Matches a limit order against the opposite side of a MatchingMarket, best price first.
 * matchAgainst walks the opposite levels until the limit is crossed or the order is filled,
 * reporting volume per level and dropping levels it emptied. If the order is not fully filled, it
 * is added to an existing or newly created level on its own side.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.demo.Order;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class LimitOrderMatcher implements OrderMatcher
{
	private DescendingPriceComparator descendingComparator;
	private AscendingPriceComparator ascendingComparator;

	public LimitOrderMatcher()
	{
		descendingComparator = new DescendingPriceComparator();
		ascendingComparator = new AscendingPriceComparator();
	}

	public PriceLevel match(Order order, MatchingMarket market)
	{
		// Stays null when the order fills completely or its side is neither BUY nor SELL.
		PriceLevel level = null;
		Price price = order.getOrderData().getPrice();
		SortedMap<Price, PriceLevel> buys = market.getBuyLevels();
		SortedMap<Price, PriceLevel> sells = market.getSellLevels();

		if (order.getSide() == Side.BUY)
		{
			if (!matchAgainst(order, market, sells, ascendingComparator))
			{
				level = buys.get(price);
				if (level == null)
				{
					level = OrderMatcherFactory.createPriceLevel(order);
					buys.put(price, level);
				}

				level.addOrder(order);
			}
		}
		else if (order.getSide() == Side.SELL)
		{
			if (!matchAgainst(order, market, buys, descendingComparator))
			{
				level = sells.get(price);
				if (level == null)
				{
					level = OrderMatcherFactory.createPriceLevel(order);
					sells.put(price, level);
				}

				level.addOrder(order);
			}
		}

		return level;
	}

	private static boolean matchAgainst(Order order, MatchingMarket market, SortedMap<Price, PriceLevel> levels, Comparator<Price> comparator)
	{
		Price price = order.getOrderData().getPrice();
		boolean done = false;
		List<Price> toRemove = new ArrayList<Price>();

		for (Map.Entry<Price, PriceLevel> oppositeEntry : levels.entrySet())
		{
			Price oppositePrice = oppositeEntry.getKey();
			PriceLevel oppositeLevel = oppositeEntry.getValue();

			// Example: a buy limit of 101 against asks of 100, 101 and 102 matches at 100 and 101
			// and stops at 102; for a sell, the descending comparator stops at the first bid below
			// the limit.
			if (comparator.compare(oppositePrice, price) > 0)
			{
				break;
			}
			else
			{
				int originalLots = order.getOpenLots();

				int matched = oppositeLevel.match(order);
				if (matched > 0)
				{
					market.updateVolume(oppositePrice, matched);
				}

				if (oppositeLevel.isEmpty())
				{
					toRemove.add(oppositePrice);
				}

				// Compared with the open lots held before this level, so equality means the order
				// is now fully filled.
				if (matched == originalLots)
				{
					done = true;
					break;
				}
			}
		}

		// Emptied levels are removed only after the iteration has finished.
		for (Price oppositePrice : toRemove)
		{
			levels.remove(oppositePrice);
		}

		return done;
	}
}
