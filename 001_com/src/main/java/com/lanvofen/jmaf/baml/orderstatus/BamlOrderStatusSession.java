/*
 * Declares the order requests a session can make. It can list statuses by session type, or by
 * view, day count and extended-hours flag. It can fetch one order's details with or without extra
 * properties, and cancel or extend an order. Every request method returns an int. Listeners are
 * added and removed per result Class, so one listener is attached to each result type separately.
 */
package com.lanvofen.jmaf.baml.orderstatus;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

import java.util.Map;

public interface BamlOrderStatusSession extends BamlBaseSession {

    int requestOrderStatuses(String accountNumber, BamlProductType productType, BamlSessionType sessionType, boolean showContingentOrder);
    int requestOrderStatusesByView(String accountNumber, BamlProductType productType, boolean showContingentOrder, BamlOrderStatusView view, int orderDays, boolean showExtendedHoursOnly);
    int requestOrderDetails(int orderId, String accountNumber, BamlProductType productType);
    int requestOrderDetailsWithProperties(int orderId, String accountNumber, Map extendedProperties);
    /**
     * Cancel and extend requests answer later, through the listeners registered for the type of
     * result they produce.
     */
    int cancelOrder(int orderId, String orderNumber, BamlProductType productType);
    int extendOrder(int orderId, String orderNumber, Map extendedProperties);
    void addResultListener(OpinionInfoListener listener, Class resultType);
    void removeResultListener(OpinionInfoListener listener, Class resultType);
}
