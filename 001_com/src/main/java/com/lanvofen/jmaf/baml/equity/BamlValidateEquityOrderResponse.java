/*
 * Result of validating an equity order: the equity order response plus an optional trade quote.
 * The quote stays null until set, so readers must check it before use.
 */
package com.lanvofen.jmaf.baml.equity;

public final class BamlValidateEquityOrderResponse extends BamlEquityOrderResponse
{
	private BamlEquityTradeQuoteResponse equityTradeQuoteResponse;

	public BamlValidateEquityOrderResponse()
	{
	}

	public BamlValidateEquityOrderResponse(final String message, final Exception e)
	{
		super(message, e);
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
