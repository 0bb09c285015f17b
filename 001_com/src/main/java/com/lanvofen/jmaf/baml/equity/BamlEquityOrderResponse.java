/*
 * Common response type for equity orders, adding the trade action to the base order response. The
 * amend, detail and validate responses all extend it.
 */
package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.tradingcommon.BamlBaseOrderResponse;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;

public class BamlEquityOrderResponse extends BamlBaseOrderResponse
{

    private BamlTradeActionType equityAction;

    public BamlEquityOrderResponse()
    {
    }

    /**
     * Error form of the response: it forwards the message and exception to the base response.
     */
    public BamlEquityOrderResponse(final String message, final Exception e)
    {
        super(message, e);
    }

    public BamlTradeActionType getEquityAction()
    {
        return equityAction;
    }

    public void setEquityAction(final BamlTradeActionType equityAction)
    {
        this.equityAction = equityAction;
    }
}
