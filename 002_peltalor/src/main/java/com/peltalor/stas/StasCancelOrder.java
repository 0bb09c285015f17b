/*
 * Cancel request for one order. init sets the PATS id, the user and the reason in order, and
 * getCancelRequest builds a CancelRequest from the fields this setup filled.
 */
package com.peltalor.stas;

import com.peltalor.api.CancelReason;
import com.peltalor.api.CancelRequest;

/**
 * A cancel of a working order.
 */
public class StasCancelOrder extends AbstractStasOrderObject {

    /**
     * The static handler that listeners register on to receive cancel messages.
     */
    public static final StasMessageHandler<StasCancelOrder> MESSAGE_HANDLER = new StasMessageHandler<StasCancelOrder>(StasCancelOrder.class);

    /** Sets the order, the user and the reason (its client order id and price injection model). */
    public void init(String patsId, String user, CancelReason reason) {
        this.patsId = patsId;
        setUser(user);
        // setReason ignores a null reason, so the client order id and model keep whatever was
        // there before, which is null on a new object.
        setReason(reason);
    }

    /** The cancel as the receiving session's order manager takes it. */
    public CancelRequest getCancelRequest() {
        // Builds a new object on each call from the current client order id, model and model user.
        return new CancelRequest(clientOrderId, apim, apimUser);
    }
}
