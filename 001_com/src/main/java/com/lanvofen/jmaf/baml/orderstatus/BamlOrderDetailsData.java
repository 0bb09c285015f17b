/*
 * Wraps the answer to an order-details request: one BamlOrderDetails, a raw list of the order's
 * activities and a response type string, on top of the error state from BamlSoapResponseBean. The
 * no-argument constructor leaves all three fields null for the setters to fill. The two-argument
 * one records a failure and leaves them null.
 */
package com.lanvofen.jmaf.baml.orderstatus;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

public class BamlOrderDetailsData extends BamlSoapResponseBean {

    private BamlOrderDetails orderDetails;
    private List orderActivities;
    private String responseType;

    public BamlOrderDetailsData() {
    }

    public BamlOrderDetailsData(String errorMessage, Exception rootException) {
        super(errorMessage, rootException);
    }

    public BamlOrderDetails getOrderDetails() {
        return orderDetails;
    }

    public void setOrderDetails(BamlOrderDetails orderDetails) {
        this.orderDetails = orderDetails;
    }

    public List getOrderActivities() {
        return orderActivities;
    }

    public void setOrderActivities(List orderActivities) {
        this.orderActivities = orderActivities;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }

}
