/*
 * Routes order submission, quote, cancel and status requests to the BamlTradingCommonSession facet
 * supplied by the inherited getFacet(), fetching it again for every call. Each method returns the
 * facet's int result, or 0 when no facet is present. In that case the request is not sent, and
 * this proxy does not pass the listener argument anywhere.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;

public class BamlTradingCommonProxy extends BamlBaseProxy implements BamlTradingCommonSession
{
    public BamlTradingCommonProxy(Session session, FacetFinder facetFinder)
    {
        super(session, facetFinder);
    }

    /**
     * The listener travels to the facet together with the order. The isReversalOrder flag comes
     * from the caller and is not decided here.
     */
    public final int submitOrder(BamlAccountBaseItem accountBaseItem, BamlProductType appType,
                                 OpinionInfoListener listener, boolean isReversalOrder)
    {
        int result = 0;
        BamlTradingCommonSession facet = (BamlTradingCommonSession) getFacet();
        if (facet != null)
        {
            result = facet.submitOrder(accountBaseItem, appType, listener, isReversalOrder);
        }
        return result;
    }

    /**
     * The proxy does no validation of orderType or position and passes all six arguments in their
     * declared order.
     */
    public final int submitPositionOrder(String orderType, BamlAccountBaseItem accountBaseItem,
                                         BamlProductType appType, PositionType position,
                                         OpinionInfoListener listener, boolean isClosePositionOrder)
    {
        int result = 0;
        BamlTradingCommonSession facet = (BamlTradingCommonSession) getFacet();
        if (facet != null)
        {
            result = facet.submitPositionOrder(orderType, accountBaseItem, appType, position, listener,
                                               isClosePositionOrder);
        }
        return result;
    }

    public final int requestQuote(String quote, OpinionInfoListener listener)
    {
        int result = 0;
        BamlTradingCommonSession facet = (BamlTradingCommonSession) getFacet();
        if (facet != null)
        {
            result = facet.requestQuote(quote, listener);
        }
        return result;
    }

    /**
     * Unlike cancelOrder in the order-status proxy, this one takes a string order id and a
     * listener; both are forwarded as given.
     */
    public final int cancelOrder(String orderId, OpinionInfoListener listener)
    {
        int result = 0;
        BamlTradingCommonSession facet = (BamlTradingCommonSession) getFacet();
        if (facet != null)
        {
            result = facet.cancelOrder(orderId, listener);
        }
        return result;
    }

    public final int requestOrderStatus(String orderId, OpinionInfoListener listener)
    {
        int result = 0;
        BamlTradingCommonSession facet = (BamlTradingCommonSession) getFacet();
        if (facet != null)
        {
            result = facet.requestOrderStatus(orderId, listener);
        }
        return result;
    }
}
