/*
 * Message amending a working order, which it names by patsId and exchange order id. init sets the
 * fields every amendment has, and the OrderAmendment object travels alongside only in memory.
 */
package com.peltalor.stas;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.PriceInjectionModel;

/**
 * An amendment of a working order.
 */
public class StasOrderAmendment extends AbstractStasOrderObject {

    public static final StasMessageHandler<StasOrderAmendment> MESSAGE_HANDLER = new StasMessageHandler<StasOrderAmendment>(StasOrderAmendment.class);

    private String exchangeOrderId;
    /**
     * Kept apart from the user that init sets. It stays null unless setAmendingUser is called.
     */
    private String amendingUser;
    /**
     * Transient like StasOrder's specification: getAmendment returns null until setAmendment runs
     * on the receiving side.
     */
    private transient OrderAmendment amendment;

    /** Sets the fields every amendment has. */
    public void init(String patsId, String exchangeOrderId, String user, String accountId, String senderLocationID,
            PriceInjectionModel apim) {
        this.patsId = patsId;
        this.exchangeOrderId = exchangeOrderId;
        setUser(user);
        this.account = accountId;
        this.senderLocationID = senderLocationID;
        setApim(apim);
    }

    public void setAmendingUser(String amendingUser) {
        this.amendingUser = amendingUser;
    }

    public OrderAmendment getAmendment() {
        return amendment;
    }

    public void setAmendment(OrderAmendment amendment) {
        this.amendment = amendment;
    }
}
