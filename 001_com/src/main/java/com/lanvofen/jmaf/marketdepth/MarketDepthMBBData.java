/*
 * Aggregated depth row for one price level that counts its orders. addOrder and removeOrder change
 * the count, which starts at 1, and change the total size through setSize, so sizeString follows.
 * The row has no time, so its time and date strings are empty. It sorts through Comparable using
 * its own ordering, which adds the order count as a tie-breaker.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.jmaf.util.DateTimeFormat;

public final class MarketDepthMBBData extends MarketDepthData implements Comparable
{
	private int ordersCount = 1;

	public MarketDepthMBBData(String mmid, boolean bid, int size, double price, String exchangeId)
	{
		// A null time leaves localTime null; orderId and numOfOrders become empty strings.
		super(mmid, null, bid, size, price, exchangeId);
	}
    
    /**
     * Copies only mmid, side, size, price and exchange; time and order id are dropped and the
     * count restarts at 1.
     */
    public MarketDepthMBBData(MarketDepthData data) {
        this(data.getMMID(), data.isBid(), data.getSize(), data.getPrice(), data.getExchangeId());
    }

	@Override
	public final String getFieldValue(MarketDepthField field, DateTimeFormat dateTimeFormat)
	{
		// The base getFieldValue returns null for ordersField, so the count is answered here.
		if (field == MarketDepthFields.ordersField)
			return Integer.toString(ordersCount);
		else
			return super.getFieldValue(field, dateTimeFormat);
	}

	public final int getOrdersCount()
	{
		return ordersCount;
	}

	public final void addOrder(int size)
	{
		ordersCount++;
		setSize(super.getSize() + size);
	}

	public final void removeOrder(int size)
	{
		ordersCount--;
		setSize(super.getSize() - size);
	}

	public final String toString()
	{
		return super.toString() + "; Orders: " + ordersCount;
	}

	/**
	 * Casting throws ClassCastException for any other type. Open rows order by price as
	 * compareOrder does, then larger size first. At equal size, bids with more orders come first
	 * and asks with fewer orders come first, and mmid breaks the last tie. A closed row returns -1
	 * for a bid and 1 for an ask without looking at the other row.
	 */
	public final int compareTo(Object obj)
	{
		MarketDepthMBBData mdd = (MarketDepthMBBData)obj;
		if (isOpen())
		{
			if (this.getPrice() < mdd.getPrice())
			{
				if (this.isBid())
					return 1;
				else
					return -1;
			}
			else if (this.getPrice() > mdd.getPrice())
			{
				if (this.isBid())
					return -1;
				else
					return 1;
			}
			else
			{
				if (this.getSize() < mdd.getSize())
					return 1;
				else if (this.getSize() > mdd.getSize())
					return -1;

				if (this.getOrdersCount() < mdd.getOrdersCount())
				{
					if (this.isBid())
						return 1;
					else
						return -1;
				}
				else if (this.getOrdersCount() > mdd.getOrdersCount())
				{
					if (this.isBid())
						return -1;
					else
						return 1;
				}
				else
					return this.getMMID().compareTo(mdd.getMMID());
			}
		}
		else
		{
			if (this.isBid())
				return -1;
			else
				return 1;
		}
	}
}
