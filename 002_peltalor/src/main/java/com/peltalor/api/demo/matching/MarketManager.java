/*
 * Routes orders to one MatchingMarket per tradable and creates a market on the first addOrder, or
 * on a setLots with positive lots. Modify and cancel need an existing market and throw
 * OrderException otherwise, while depth publishing does nothing for unknown tradables.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.OrderException;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.demo.Order;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.prism.ClientPrismStrategy;

import java.util.HashMap;
import java.util.Map;

public class MarketManager
{
	Map<Tradable, MatchingMarket> markets = new HashMap<Tradable, MatchingMarket>();

	public MarketManager()
	{
	}

	public void addOrder(Order order)
	{
		MatchingMarket market = markets.get(order.getTradable());
		
		// Orders on ClientPrismStrategy tradables are dropped without creating a market.
		if(order.getTradable() instanceof ClientPrismStrategy)
			return;
		
		if (market == null)
		{
			// The tradable must be a JTradable, or the cast throws ClassCastException.
			market = new MatchingMarket((JTradable) order.getTradable());
			markets.put(order.getTradable(), market);
		}
		
		market.addOrder(order);
	}

	public void modifyOrder(Order order) throws OrderException
	{
		MatchingMarket market = markets.get(order.getTradable());
		if (market == null)
		{
			throw new OrderException("Unknown order: " + order);
		}

		market.modifyOrder(order);
	}

	public void cancelOrder(Order order) throws OrderException
	{
		MatchingMarket market = markets.get(order.getTradable());
		if (market == null)
		{
			throw new OrderException("Unknown order: " + order);
		}

		market.cancelOrder(order);
	}

	public void setLots(Tradable tradable, Price price, int lots, Side side)
	{
		MatchingMarket market = markets.get(tradable);
		if (market == null)
		{	
			// With no market yet, lots becomes the new order's size, and zero or negative lots do
			// nothing.
			if(lots > 0)
				addOrder(Order.create(tradable, price, lots, side));
		}
		else
		{
			market.setLots(price, lots, side);
		}
	}

	public void publishDepth(Tradable tradable)
	{
		MatchingMarket market = markets.get(tradable);
		if (market != null)
		{
			market.publishDepth();
		}
	}

}
