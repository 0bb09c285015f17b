/*
 * Wraps the answer to an order-status request: a raw list of order statuses, null until set, on
 * top of the error state inherited from BamlSoapResponseBean.
 */
package com.lanvofen.jmaf.baml.orderstatus;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.List;

public class BamlOrderStatusData extends BamlSoapResponseBean {

    private List orderStatuses;

    public BamlOrderStatusData() {
    }

    public BamlOrderStatusData(String errorMessage, Exception rootException) {
        super(errorMessage, rootException);
    }

    public List getOrderStatuses() {
        return orderStatuses;
    }

    public void setOrderStatuses(List orderStatuses) {
        this.orderStatuses = orderStatuses;
    }

}
