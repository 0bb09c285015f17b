/*
 * Cancels an order. It first scans the order manager's list model for an order whose PATS id
 * equals the trimmed orderId, then falls back to the requesting client's temporary id. For
 * JOrderManager and JExchange it counts the request against the exchange throttle. It then
 * schedules cancelOrder on the Swing event thread and replies that the cancel was requested. When
 * no order is found it returns an ErrorMessageReply naming the id it searched for.
 */
package com.peltalor.tools.ws.services.ordercancel;

import com.peltalor.api.Exchange;
import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Session;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.tools.ws.services.client.ProMarkClient;
import com.peltalor.tools.ws.webserver.ClientRegistry;
import com.peltalor.tools.ws.webserver.ErrorMessageReply;
import com.peltalor.tools.ws.webserver.XQuery;
import com.peltalor.tools.ws.webserver.XReply;
import com.peltalor.tools.ws.webserver.XSolver;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This is the query processor for any OrderCancelQuery. The result is
 * 1. The selected order/strategy will be requested to be cancelled.
 * 2. The Result from the query executor(OrderCancel) is OrderCancelReply
 */

public class OrderCancelSolver extends XSolver {

    private static final Logger logger = Logger.getLogger(OrderCancelSolver.class);
    private Session session;

    public OrderCancelSolver(Session session) {
        this.session = session;
    }

    public XReply execute(XQuery q) throws RuntimeException {
        OrderCancelReply reply = new OrderCancelReply();
        final OrderCancelQuery query = (OrderCancelQuery) q;

        final OrderManager orderManager = session.getOrderManager();

        Order order = null;

        if (query.orderId != null && query.orderId.length() > 0) {
            String id = query.orderId.trim();

            ListModel model = orderManager.getOrderListModel();
            // The order == null test ends the loop at the first match; ids are compared exactly,
            // with only the query side trimmed.
            for (int i = 0; i < model.getSize() && order == null; i++) {
                Order element = (Order)model.getElementAt(i);
                if (element.getStrategy().getPATSId().equals(id)) {
                    order = element;
                }
            }
        }

        // The client's temporary ids are searched only when the orderId scan found nothing.
        if (order == null && query.tempOrderId != null && query.tempOrderId.length() > 0) {
            ProMarkClient client = ClientRegistry.getInstance().getClient(query.sessionId);
            if (client != null) {
                order = client.getOrder(query.tempOrderId.trim());
            }
        }

        if (order != null) {
            final Order cancelTarget = order;
            logger.warn("Excel Order cancel request. Order ID - " + order.getStrategy().getPATSId());
            if (orderManager instanceof JOrderManager) {
                Exchange exchange = order.getTradable().getExchange();
                if (exchange instanceof JExchange) {
                    JExchange jExchange = (JExchange) exchange;
                    // The cancel is only counted here; unlike an amend, it is not refused when the
                    // throttle limit is reached.
                    jExchange.getThrottle().registerRequest();
                }
            }

            // The cancel runs later on the Swing event thread, so orderCancelled means queued, and
            // an OrderException there is only logged.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        orderManager.cancelOrder(cancelTarget);
                    } catch (OrderException e) {
                        logger.warn("Excel Order cancel request failed. " + e.getMessage());
                    }
                }
            });
            reply.orderCancelled = true;
            return reply;
        } else {
            // orderId is reported whenever it is non-null, even if empty, so orderId "" with
            // tempOrderId "T1" yields an empty id in the message.
            String id = "null";
            if (query.orderId != null) {
                id = query.orderId;
            } else if (query.tempOrderId != null) {
                id = query.tempOrderId;
            }
            String message = "Excel: Order cancel request. No order found for ID: " + id;
            logger.warn(message);
            return new ErrorMessageReply(message);
        }
    }


    public Class getHandledQueryClass() {
        return OrderCancelQuery.class;
    }

    public Class[] getHandledReplyClasses() {
        return new Class[]{OrderCancelReply.class};
    }
}
