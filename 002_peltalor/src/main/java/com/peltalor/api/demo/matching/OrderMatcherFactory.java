/*
 * Chooses how an incoming demo order is matched, and builds the price level a resting order joins.
 * Limit and market matching each have one shared matcher instance, and every resting level fills
 * first in, first out.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.demo.Order;

/**
 * Picks the matcher for an order and makes the price levels orders rest in.
 */
public class OrderMatcherFactory
{
	/**
	 * One instance of each matcher is built when the class loads and is handed out to every order
	 * that needs it.
	 */
	private static final OrderMatcher LIMIT_MATCHER = new LimitOrderMatcher();
	private static final OrderMatcher MARKET_MATCHER = new MarketOrderMatcher();

	/**
	 * Market orders take the market matcher; stop orders have none (they are neither matched nor
	 * stored); every other order, the market's own volume included, matches at its limit price.
	 */
	public static OrderMatcher getMatcher(Order order)
	{
		// The stop test runs before the market test, so a stop order gets null even if it also
		// counts as a market order; callers must handle a null matcher.
		if (order.isStopOrder())
		{
			return null;
		}
		return order.isMarketOrder() ? MARKET_MATCHER : LIMIT_MATCHER;
	}

	/**
	 * Levels fill their orders first in, first out.
	 */
	public static PriceLevel createPriceLevel(Order order)
	{
		// The level is keyed by the order's own limit price.
		return new FifoPriceLevel(order.getOrderData().getPrice());
	}
}
