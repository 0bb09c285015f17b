/*
 * Detail response for one equity order. It adds to the equity order response a symbol description,
 * a safe-pass status, a trading session and a nested trade quote response. The class and its
 * accessors are final and store values with no checks.
 */
package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.orderstatus.BamlSessionType;
import com.lanvofen.jmaf.baml.tradingcommon.BamlSafePassStatus;

public final class BamlEquityOrderDetailResponse extends BamlEquityOrderResponse
{
	private String symbolDesc;
	private BamlSafePassStatus safePassStatus;
	private BamlSessionType tradingSession;
	/**
	 * The nested quote is held by reference and is null until set, so callers that read quote
	 * prices from it must check for null first.
	 */
	private BamlEquityTradeQuoteResponse equityTradeQuoteResponse;

	public BamlEquityOrderDetailResponse()
	{
	}

	public BamlEquityOrderDetailResponse(final String message, final Exception e)
	{
		super(message, e);
	}

	public final String getSymbolDesc()
	{
		return symbolDesc;
	}

	public final void setSymbolDesc(final String desc)
	{
		symbolDesc = desc;
	}

	public final BamlSafePassStatus getSafePassStatus()
	{
		return safePassStatus;
	}

	public final void setSafePassStatus(final BamlSafePassStatus status)
	{
		safePassStatus = status;
	}

	public final BamlSessionType getTradingSession()
	{
		return tradingSession;
	}

	public final void setTradingSession(BamlSessionType session)
	{
		tradingSession = session;
	}

	public final BamlEquityTradeQuoteResponse getEquityTradeQuoteResponse()
	{
		return equityTradeQuoteResponse;
	}

	public final void setEquityTradeQuoteResponse(final BamlEquityTradeQuoteResponse equityTradeQuoteResponseIn)
	{
		equityTradeQuoteResponse = equityTradeQuoteResponseIn;
	}
}
