package com.peltalor.tools.ws.services.orderamend;

import com.peltalor.tools.ws.webserver.XQuery;

/**
 *      Amends an existing order, identified by orderId or tempOrderId.
 *      The result is
 *      1. OrderAmendSolver triggers the selected order to be modified.
 *      2. The Result from the query executor is OrderAmendReply
 *
 */

public class OrderAmendQuery extends XQuery {
    /**
     * When orderId is given and matches, it is used; tempOrderId is tried only if that lookup
     * finds nothing.
     */
    public String tempOrderId;
    public String orderId;
    public String tradableId;
    public String traderAccount;
    public String reference;
    public String goodTillDate;
    public String lots;
    public String price;
    public String price2;

    /**
     * Blank or missing values leave the order's current MiFID2 data as it is.
     */
    String investmentDecisionCode;
    String commodityDerivative;
    String ancillaryTrading;
}
