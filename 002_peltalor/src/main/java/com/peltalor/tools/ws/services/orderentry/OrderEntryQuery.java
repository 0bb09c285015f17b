/*
 * Holds an order entry request's fields, nearly all as raw strings. The fields are
 * package-private, so only code in this package reads them.
 */
package com.peltalor.tools.ws.services.orderentry;

import com.peltalor.tools.ws.services.dataobjects.BrokerDeskField;
import com.peltalor.tools.ws.webserver.XQuery;

public class OrderEntryQuery extends XQuery {
    String tempOrderId;
    String tradableId;
    String traderAccount;
    String side;
    String lots;
    String price;
    String price2;
    String goodTillDate;
    String orderType;
    String reference;
    /**
     * Starts true and stays true unless something assigns it.
     */
    boolean open = true;
    String active;
    BrokerDeskField[] brokerDesk;

    String triggerDateTime;
    String startDateTime;
    String endDateTime;
    String pegOffsetOverride;


    String sliceTimeToMarket;
    String wqThresholdType;
    String wqThresholdValue;
    String convertSliceToMarketOption;

    String investmentDecisionCode;
    String commodityDerivative;
    String ancillaryTrading;
}
