/*
 * Abstract base that holds the fields common to order requests. The order's PATS id and the sender
 * location have getters under two names each. setReason copies the client order id, the price
 * injection model and the model's user from an OrderActionReason in one step. setApim keeps the
 * model and its string code together. Subclasses read the protected fields directly, for example
 * to build a CancelRequest.
 */
package com.peltalor.stas;

import com.peltalor.api.OrderActionReason;
import com.peltalor.api.PriceInjectionModel;

/**
 * Base of the order requests a client sends: the order's PATS id, the requesting user and location,
 * the client order id and price injection model of the request, and the client's API version.
 */
public abstract class OrderMessage extends StasMessage {

    private String version;
    /**
     * Protected so subclasses such as StasCancelOrder can set the order id in their init methods.
     */
    protected String patsId;
    private String user;
    protected String senderLocationID;
    private String securityId;
    protected String clientOrderId;
    private StasOrderInfo.StasOrderType parentOrderType;
    private String apimCode;
    /**
     * The model object and its string code are two fields. setApim updates both, while setApimCode
     * changes only the code.
     */
    protected PriceInjectionModel apim;
    protected String apimUser;

    /** The PATS id of the order the request is about. */
    public String getOrderId() {
        return patsId;
    }

    public String getPatsId() {
        return patsId;
    }

    public void setPatsId(String patsId) {
        this.patsId = patsId;
    }

    /** The location the request is sent from. */
    public String getOrderLocation() {
        return senderLocationID;
    }

    public void setSenderLocationID(String senderLocationID) {
        this.senderLocationID = senderLocationID;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    /** Sets the price injection model and its code. */
    public void setApim(PriceInjectionModel apim) {
        this.apim = apim;
        // The code is stored as the decimal string of getCode. A null model clears the code too,
        // so neither field keeps a stale value.
        this.apimCode = apim != null ? String.valueOf(apim.getCode()) : null;
    }

    public void setApimUser(String apimUser) {
        this.apimUser = apimUser;
    }

    /** Takes the client order id and price injection model of the action's reason. */
    public void setReason(OrderActionReason reason) {
        // A null reason changes nothing. Any client order id or model set earlier stays in place.
        if (reason != null) {
            clientOrderId = reason.getClientOrderId();
            // Goes through setApim rather than the field, so apimCode follows the reason's model.
            setApim(reason.getApim());
            apimUser = reason.getApimUser();
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public void setParentOrderType(StasOrderInfo.StasOrderType parentOrderType) {
        this.parentOrderType = parentOrderType;
    }

    /**
     * Sets only the code. The apim object is not changed, so the two can differ after this call.
     */
    public void setApimCode(String apimCode) {
        this.apimCode = apimCode;
    }
}
