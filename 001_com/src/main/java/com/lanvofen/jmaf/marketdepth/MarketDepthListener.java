package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.jmaf.util.DateTime;

/**
 * Receives changes to one depth book. Added, removed and updated entries arrive as
 * MarketDepthData. Trades arrive as separate values, not as an entry.
 */
public interface MarketDepthListener
{
	/**
	 * Method is called to indicate that data was added to the depth.
	 * @param mdd Data being added to depth.
	 */
	public void onAdded(MarketDepthData mdd);

	public void onReset();

	/**
	 * Method is called to indicate removal of data from the depth.
	 * @param mdd Data being removed from depth.
	 */
	public void onRemoved(MarketDepthData mdd);

	/**
	 * Method is called to indicate an update of data in the depth.
	 * @param oldData Old copy of data being updated in depth.
	 */
	public void onUpdated(MarketDepthData oldData);

	/**
	 * Method is called to indicate a change of data in the depth.
	 * @param oldData Old copy of data being changed in depth.
	 */
	public void onChanged(MarketDepthData oldData);

	/**
	 * Method is called to indicate trade.
	 * @param time Trade time.
	 * @param price Trade price.
	 * @param size Trade size.
	 * @param mmid MMID triggering the trade.
	 * @param orderId Order id triggering the trade.
	 * @param exchangeid Exchange where the trade occurred.
	 */
	public void onTrade(DateTime time, double price, int size, String mmid, String orderId, String exchangeid);
}
