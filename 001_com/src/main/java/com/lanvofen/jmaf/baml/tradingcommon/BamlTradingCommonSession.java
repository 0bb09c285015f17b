package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

/**
 * Each method starts a request and returns its int request id. The sink passed in is the listener
 * for that request.
 */
public interface BamlTradingCommonSession extends BamlBaseSession
{
    /**
     * Initiates an order placement request.
     * @param accountBaseItem the account.
     * @param baamProductType the product Type.
     * @param sink the sink.
     * @param similarOrderAcknowledged true if a similar order was acknowledged by the user.
     * @return the request id.
     */
    int submitOrder    (BamlAccountBaseItem accountBaseItem, BamlProductType baamProductType, OpinionInfoListener sink, boolean similarOrderAcknowledged);

    /**
     * Initiates an order placement request for a position.
     * @param symbol symbol.
     * @param baamAccountItem the account.
     * @param baamProductType product type.
     * @param baamPositionType the positionType.
     * @param sink the sink.
     * @param similarOrderAcknowledged true if a similar order was acknowledged by the user.
     * @return the request id.
     */
    int submitPositionOrder  (String symbol, BamlAccountBaseItem baamAccountItem, BamlProductType baamProductType, PositionType baamPositionType, OpinionInfoListener sink, boolean similarOrderAcknowledged);

    /**
     * Initiates a quote request.
     * @param symbol the symbol.
     * @param sink the sink.
     * @return the request id.
     */
    int requestQuote   (String symbol, OpinionInfoListener sink);

    /**
     * Identifies the order by its string id. Like the calls above, it takes a sink and returns an
     * int.
     */
    int cancelOrder    (String orderId, OpinionInfoListener sink);

    /**
     * Same shape as cancelOrder: order id plus sink, with an int result.
     */
    int requestOrderStatus(String orderId, OpinionInfoListener sink);
}
