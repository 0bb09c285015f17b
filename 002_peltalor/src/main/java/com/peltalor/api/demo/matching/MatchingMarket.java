/*
 * Keeps the order book for one tradable, with buy levels sorted highest price first, sell levels
 * lowest first, and a map from each resting order to its level. addOrder hands orders to the
 * matcher from OrderMatcherFactory, and the matchers report trades through updateVolume and edit
 * the level maps directly. Public mutators lock the market and republish depth to the tradable's
 * fields. A MarketWorker started at construction periodically cancels surplus generated orders
 * under the same lock.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.demo.Order;
import com.peltalor.api.demo.OrderUpdate;
import com.peltalor.api.japi.JTradable;
import com.peltalor.api.pdd.DepthEntry;
import com.peltalor.util.ScheduledExecutors;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledExecutorService;

public class MatchingMarket
{
	private static int MAX_DEPTH = 20;
	/**
	 * Queue position from which the worker cancels ORDER_GENERATOR orders.
	 */
	private static int MAX_ORDER_COUNT = 20;

	private SortedMap<Price, PriceLevel> buyLevels;
	private SortedMap<Price, PriceLevel> sellLevels;

	/**
	 * Weak keys do not lose resting orders, because each one is also held strongly in its level's
	 * list.
	 */
	private Map<Order, PriceLevel> orderLevels;

	private JTradable tradable;

	private DescendingPriceComparator buyComparator;
	private AscendingPriceComparator sellComparator;

	private ScheduledExecutorService scheduler;

	private int totalLots;

	public MatchingMarket(JTradable jTradable)
	{
		this.tradable = jTradable;
		buyComparator = new DescendingPriceComparator();
		sellComparator = new AscendingPriceComparator();
		buyLevels = new ConcurrentSkipListMap<Price, PriceLevel>(buyComparator);
		sellLevels = new ConcurrentSkipListMap<Price, PriceLevel>(sellComparator);

		orderLevels = new WeakHashMap<Order, PriceLevel>();

		scheduler = ScheduledExecutors.schedule(new MarketWorker(), "MarketWorker", 0, 60 * 1000);
	}

	public synchronized void addOrder(Order order)
	{
		// An order is tracked only while it rests, so this rejects adding an order that is already
		// resting.
		PriceLevel level = orderLevels.get(order);
		if (level != null)
		{
			throw new IllegalArgumentException("Order already in market: " + order);
		}

		OrderMatcher matcher = OrderMatcherFactory.getMatcher(order);

		// With no matcher, the order is neither matched nor tracked, but depth is still
		// republished.
		if (matcher != null)
		{
			level = matcher.match(order, this);
			if (level != null)
			{
				orderLevels.put(order, level);
			}
		}

		publishDepth();
	}

	public synchronized void modifyOrder(Order order)
	{
		OrderData data = order.getOrderData();
		if (data.isCompleted())
		{
			return;
		}

		PriceLevel level = orderLevels.get(order);
		if (level == null)
		{
			throw new IllegalArgumentException("Unknown order: " + order);
		}

		if (!level.getPrice().equals(order.getOrderData().getPrice()))
		{
			// order has new price - move it to the back of the queue
			level.removeOrder(order);
			removeOrder(order);
			removeIfEmpty(level);
			// Re-adding runs matching again at the new price, so the order may trade at once
			// instead of resting.
			addOrder(order); // will publish depth
		}
		else
		{
			// order has new qty
			level.updateOrder(order);
		}

		publishDepth();
	}

	public synchronized void cancelOrder(Order order)
	{
		PriceLevel level = orderLevels.get(order);
		if (level == null)
		{
			throw new IllegalArgumentException("Unknown order: " + order);
		}

		// The order leaves the level before the emptiness check so that a level whose last order
		// is cancelled is dropped from the book.
		level.removeOrder(order);
		removeIfEmpty(level);
		removeOrder(order);
		publishDepth();
	}

	protected void removeOrder(Order order)
	{
		orderLevels.remove(order);
	}

	public SortedMap<Price, PriceLevel> getBuyLevels()
	{
		return buyLevels;
	}

	public SortedMap<Price, PriceLevel> getSellLevels()
	{
		return sellLevels;
	}

	/**
	 * Called by the matchers while addOrder holds the lock. Example: a trade at 105 when field 26
	 * holds 104 republishes 26 as 105, and a null field takes the first traded price.
	 */
	public void updateVolume(Price price, int volume)
	{
		Date date = new Date();
		// running total of traded lots, published as field 25
		totalLots += volume;
		tradable.publishField(price.asText(), volume, 5, date);

		Price high = tradable.getPriceField(26);
		if (high == null || price.compareTo(high) > 0)
		{
			tradable.publishField(price.asText(), 0, 26, date);
		}

		Price low = tradable.getPriceField(27);
		if (low == null || price.compareTo(low) < 0)
		{
			tradable.publishField(price.asText(), 0, 27, date);
		}
	}

	public synchronized void publishDepth()
	{
		Date now = new Date();

		// Buy levels go to fields 30 onward, with the best bid also in field 0; sell levels use 50
		// onward and field 1.
		int i = 0;
		for (Map.Entry<Price, PriceLevel> entry : buyLevels.entrySet())
		{
			PriceLevel row2 = entry.getValue();
			tradable.publishField(row2.getPrice().toString(), row2.getTotalLots(), 30 + i, now);

			if (i == 0)
			{
				tradable.publishField(row2.getPrice().toString(), row2.getTotalLots(), 0, now);
			}

			i++;
			if (i == MAX_DEPTH)
			{
				break;
			}
		}

		if (buyLevels.entrySet().size() == 0)
		{
			tradable.clearField(0);
		}

		// Clears unused slots: for example, 3 buy levels publish fields 30 to 32 and clear 33 to
		// 49.
		for (int j = i; j < MAX_DEPTH; j++)
		{
			tradable.clearField(30 + j);
		}

		i = 0;
		for (Map.Entry<Price, PriceLevel> entry : sellLevels.entrySet())
		{
			PriceLevel row2 = entry.getValue();
			tradable.publishField(row2.getPrice().toString(), row2.getTotalLots(), 50 + i, now);

			if (i == 0)
			{
				tradable.publishField(row2.getPrice().toString(), row2.getTotalLots(), 1, now);
			}

			i++;
			if (i == MAX_DEPTH)
			{
				break;
			}
		}

		if (sellLevels.entrySet().size() == 0)
		{
			tradable.clearField(1);
		}

		for (int j = i; j < MAX_DEPTH; j++)
		{
			tradable.clearField(50 + j);
		}

		tradable.publishValue(totalLots, 25, now);

		publishOrders();
	}

	private void publishOrders()
	{
		Date now = new Date();

		List<DepthEntry> buys = new LinkedList<DepthEntry>();
		List<DepthEntry> sells = new LinkedList<DepthEntry>();

		tradable.clearField(82);
		tradable.clearField(83);

		if (!buyLevels.isEmpty())
		{
			// firstKey is the best bid because this map sorts highest first; on the sell side it
			// is the lowest ask.
			PriceLevel row = buyLevels.get(buyLevels.firstKey());
			tradable.publishField(row.getPrice().toString(), row.getTotalLots(), 82, now);

			List<Order> orders = row.getOrders();
			int orderSize = row.getOrderLots().size();
			// At most ten queued orders per side are listed, each labelled by the last three
			// characters of its toString, so "ORD12345" becomes "345".
			if (orderSize > 10) orderSize = 10;
			for (int i = 0; i < orderSize; i++)
			{
				String order = orders.get(i).toString();
				if (order != null && order.length() > 3)
				{
					order = order.substring(order.length() - 3);
				}

				buys.add(new DepthEntry(order, row.getOrderLots().get(i).intValue()));
			}
		}

		if (!sellLevels.isEmpty())
		{
			PriceLevel row = sellLevels.get(sellLevels.firstKey());
			tradable.publishField(row.getPrice().toString(), row.getTotalLots(), 83, now);

			List<Order> orders = row.getOrders();
			int orderSize = row.getOrderLots().size();
			if (orderSize > 10) orderSize = 10;
			for (int i = 0; i < orderSize; i++)
			{
				String order = orders.get(i).toString();
				if (order != null && order.length() > 3)
				{
					order = order.substring(order.length() - 3);
				}

				sells.add(new DepthEntry(order, row.getOrderLots().get(i).intValue()));
			}
		}

		tradable.publishOrderDepth(buys,sells);
		tradable.setBuyOrderCount("121");
		tradable.setSellOrderCount("434");
	}

	private void removeIfEmpty(PriceLevel level)
	{
		if (level.isEmpty())
		{
			// Identity checks make sure only this exact level object is removed; the buy map is
			// tried first, then the sell map.
			if (buyLevels.get(level.getPrice()) == level)
			{
				buyLevels.remove(level.getPrice());
			}
			else
			{
				if (sellLevels.get(level.getPrice()) == level)
				{
					sellLevels.remove(level.getPrice());
				}
			}
		}
	}

	/**
	 * Adjusts the resting quantity at one price. A new order is added when the level is missing or
	 * has no market-price order; otherwise lots is added to that order's size.
	 */
	public synchronized void setLots(Price price, int lots, Side side)
	{
		Map<Price, PriceLevel> levels = side == Side.BUY ? getBuyLevels() : getSellLevels();

		PriceLevel row = levels.get(price);
		if (row == null)
		{
			if (lots > 0)
			{
				addOrder(Order.create(tradable, price, lots, side));
			}
		}
		else
		{
			Order order = row.getMarketOrder();
			if (order == null)
			{
				if (lots > 0)
				{
					addOrder(Order.create(tradable, price, lots, side));
				}
			}
			else
			{
				OrderData data = order.getOrderData();
				// Example: with getLots 10 and filledLots 3, lots 5 amends the order to 15, while
				// lots -8 gives 2, which is not above 3, so the order is cancelled.
				int adjustment = lots + data.getLots();
				if (adjustment <= data.getFilledLots())
				{
					cancelOrder(order);
				}
				else
				{
					OrderAmendment amendment = new OrderAmendment(adjustment);
					order.applyUpdate(new OrderUpdate(order.getOrderData(), amendment));
					modifyOrder(order);
				}

				order.sendUpdate();
			}
		}
	}

	private class MarketWorker implements Runnable
	{
		public void run()
		{
			try
			{
				// Locks the market so the scan cannot interleave with order entry; cancelOrder
				// re-enters the same monitor.
				synchronized (MatchingMarket.this)
				{
					// The entry arrays and order arrays are snapshots, so cancellations can change
					// the book while the scan goes on.
					checkPriceLevelOrders(buyLevels.entrySet().toArray());
					checkPriceLevelOrders(sellLevels.entrySet().toArray());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private void checkPriceLevelOrders(Object[] entries)
		{
			for (Object entryObject : entries)
			{
				Map.Entry<Price, PriceLevel> entry = (Map.Entry<Price, PriceLevel>)entryObject;
				Order[] orders = entry.getValue().getOrders().toArray(new Order[0]);

				// cancel generated orders queued beyond MAX_ORDER_COUNT
				for (int i = MAX_ORDER_COUNT; i < orders.length; i++)
				{
					Order order = orders[i];
					if (order.getOrderData().getUser().equals("ORDER_GENERATOR"))
					{
						// Example: with 25 orders queued, positions 20 to 24 are cancelled if
						// generated, and the first 20 are kept whatever their user.
						cancelOrder(order);
					}
				}
			}
		}
	}
}
