package com.peltalor.api.demo.matching;

import com.peltalor.api.demo.Order;

/**
 * Matches an incoming order against a market.
 */
public interface OrderMatcher
{
	/**
	 * @return the level the order now rests in, or null when nothing of it rests
	 */
	PriceLevel match(Order order, MatchingMarket market);
}
