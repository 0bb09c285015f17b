/*
 * Quote snapshot for equity trades: last price, change, change percent, bid and ask, each with a
 * plain final getter and setter, on top of the quote response base.
 */
package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.tradingcommon.BamlTradeQuoteResponseBase;

public final class BamlEquityTradeQuoteResponse extends BamlTradeQuoteResponseBase
{
	/**
	 * All five fields are primitives, so a quote that was never filled reads 0.0 everywhere.
	 * Nothing here derives change or change percent from the other fields.
	 */
	private double lastPrice;
	private double change;
	private double changePercent;
	private double bid;
	private double ask;

	public final double getLastPrice()
	{
		return lastPrice;
	}

	public final void setLastPrice(final double lastPriceIn)
	{
		lastPrice = lastPriceIn;
	}

	public final double getChange()
	{
		return change;
	}

	public final void setChange(final double change)
	{
		this.change = change;
	}

	public final double getChangePercent()
	{
		return changePercent;
	}

	public final void setChangePercent(final double changePercentIn)
	{
		changePercent = changePercentIn;
	}

	public final double getBid()
	{
		return bid;
	}

	public final void setBid(final double bidIn)
	{
		bid = bidIn;
	}

	public final double getAsk()
	{
		return ask;
	}

	public final void setAsk(final double askIn)
	{
		ask = askIn;
	}
}
