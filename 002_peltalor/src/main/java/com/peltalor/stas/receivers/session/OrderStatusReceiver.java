/*
 * Listens for order-state messages and, for an order the session already tracks, asks the order
 * manager to re-file it among its lists.
 */
package com.peltalor.stas.receivers.session;

import com.peltalor.api.japi.JOrder;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasOrderInfo;

/**
 * Keeps a session's order lists in step with the order states the host reports: when the state of
 * a known order arrives on the session's connection, the order is moved to the list (active or
 * completed) that its state calls for. Reports of past orders are left to the report download.
 */
public class OrderStatusReceiver implements StasMessageListener<StasOrderInfo> {

    private final JSession session;

    public OrderStatusReceiver(JSession session) {
        this.session = session;
        // The handler is static and shared, so this listener hears messages from every connection;
        // the connection test in newObject limits it to this session.
        StasOrderInfo.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void newObject(StasOrderInfo info, StasConnection connection) {
        if (connection != session.getStasConnection() || info.isReport()) {
            return;
        }
        JOrderManager orders = session.getOrderManager();
        // With no order manager, or with an id the manager does not know, there is nothing to
        // move.
        JOrder order = orders != null ? orders.getOrder(info.getOrderId()) : null;
        if (order != null) {
            orders.refreshOrderLists(order);
        }
    }
}
