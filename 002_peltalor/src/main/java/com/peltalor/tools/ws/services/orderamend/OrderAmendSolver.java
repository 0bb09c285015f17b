/*
 * Amends an existing order in several steps. It finds the order by exchange id through WsUtil,
 * falling back to the requesting client's temporary id. It then builds and checks an
 * OrderAmendment from the query's text fields and, for JOrderManager and JExchange, refuses the
 * request when the price collar or throttle limit is reached. It copies the order's MiFID2 data
 * and overlays the query's values, then hands the amend to the Swing event thread. The reply says
 * only that the amend was scheduled; a later failure is just logged.
 */
package com.peltalor.tools.ws.services.orderamend;

import com.peltalor.api.Exchange;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Price;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.japi.JExchange;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.tools.ws.WsUtil;
import com.peltalor.tools.ws.services.client.ProMarkClient;
import com.peltalor.tools.ws.webserver.ClientRegistry;
import com.peltalor.tools.ws.webserver.ErrorMessageReply;
import com.peltalor.tools.ws.webserver.XQuery;
import com.peltalor.tools.ws.webserver.XReply;
import com.peltalor.tools.ws.webserver.XSolver;
import com.peltalor.util.BooleanFlag;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * This is the query processor for any OrderAmendQuery. The result is
 * 1. The selected order is requested to be modified.
 * 2. The Result from the query executor is OrderAmendReply
 */
public class OrderAmendSolver extends XSolver {

    private static final Logger logger = Logger.getLogger(OrderAmendSolver.class);
    /**
     * Holds the message templates for the collar and throttle rejections; the two placeholders are
     * filled with the limit and the exchange display name.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.api.api_resources");

    private Session session;

    public OrderAmendSolver(Session session) {
        this.session = session;
    }

    public XReply execute(XQuery q) throws Exception {
        ProMarkClient client = ClientRegistry.getInstance().getClient(q.sessionId);
        final OrderAmendQuery query = (OrderAmendQuery) q;

        Order order = null;

        // orderId wins; tempOrderId is consulted only when no order was found by orderId and a
        // client is registered for the query's sessionId.
        if (query.orderId != null && query.orderId.length() > 0) {
            order = WsUtil.findOrder(query.orderId.trim(), session.getOrderManager());
        }
	
        if (order == null && client != null && query.tempOrderId != null && query.tempOrderId.length() > 0) {
            order = client.getOrder(query.tempOrderId.trim());
        }

        if (order == null) {
            // The text quotes orderId even when only tempOrderId was sent, giving for example "No
            // order found for null".
            String message = "No order found for " + query.orderId;
            logger.warn(message);
            return new ErrorMessageReply(message);
        }

        final Order target = order;
        OrderAmendReply reply = new OrderAmendReply();
        OrderData orderData = target.getStrategy();
        // getOrderAmendment throws OrderException on bad input, and that exception leaves execute
        // uncaught. If the order's data cannot be amended, the reply returns without orderAmended
        // being set.
        final OrderAmendment amendment = getOrderAmendment(query);
        if (amendment != null && orderData.canAmend()) {

            OrderManager orderManager = session.getOrderManager();
            if (orderManager instanceof JOrderManager) {
                JOrderManager jOrderManager = (JOrderManager) orderManager;
                String message = "";
                Exchange exchange = target.getTradable().getExchange();

                if (exchange instanceof JExchange) {
                    JExchange jExchange = (JExchange) exchange;
                    // Starting false lets the collar check run first; once it trips, the flag
                    // stops the throttle check from replacing the collar message.
                    boolean limitRejected = false;

                    if (!limitRejected && jOrderManager.isPriceCollarLimitReached(jExchange, target.getTradable(), target.getStrategy().getPrice())) {
                        limitRejected = true;
                        message = MessageFormat.format(bundle.getString("ErrorOrderPriceCollarLimitReached"), jExchange.getPriceCollarLimit(), jExchange.getFullDisplayName());
                    }

                    if (!limitRejected && jExchange.getThrottle().isLimitReached()) {
                         message = MessageFormat.format(bundle.getString("ErrorOrderThrottlingLimitReached"), jExchange.getThrottleLimit(), jExchange.getFullDisplayName());
                    }
                }

                // The message stays empty when neither limit was hit, so the amend goes ahead.
                if (!message.isEmpty()) {
                    logger.error(message);
                    return new ErrorMessageReply(message);
                }

            }
            // The amendment first takes the order's existing MiFID2 values, then non-blank query
            // fields override them; reversing these calls would lose the overrides.
            amendment.populateMiFID2Data(orderData);
            updateMiFID2Data(amendment, query);
            // The amend runs later on the Swing event dispatch thread, so execute returns before
            // it is sent, and an OrderException there is only logged.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    try {
                        session.getOrderManager().amendOrder(target, amendment);
                    } catch (OrderException e) {
                        logger.warn("Order amend request failed. " + e.getMessage());
                    }
                }
            });
            // True means the amend was queued, not that the exchange accepted it.
            reply.orderAmended = true;
        }
        // Logged for every found order, whether or not an amend was queued.
        logger.warn("Order amend request.  Order Id - " + order.getStrategy().getPATSId());
        return reply;
    }

    /**
     * Blank or missing fields keep the values copied from the order. The flags use
     * Boolean.parseBoolean, so only "true" in any case gives true; for example "yes" or "1"
     * becomes false.
     */
    private void updateMiFID2Data(final OrderAmendment amendment, final OrderAmendQuery query) {
        if (query.investmentDecisionCode != null && !query.investmentDecisionCode.trim().isEmpty()) {
            amendment.setInvestmentDecision(query.investmentDecisionCode.trim());
        }
        if (query.commodityDerivative != null && !query.commodityDerivative.trim().isEmpty()) {
            amendment.setCommodityDerInd(BooleanFlag.fromBoolean(Boolean.parseBoolean(query.commodityDerivative.trim())));
        }
        if (query.ancillaryTrading != null && !query.ancillaryTrading.trim().isEmpty()) {
            amendment.setAncillaryTrading(BooleanFlag.fromBoolean(Boolean.parseBoolean(query.ancillaryTrading.trim())));
        }
    }

    public Class getHandledQueryClass() {
        return OrderAmendQuery.class;
    }

    public Class[] getHandledReplyClasses() {
        return new Class[]{OrderAmendReply.class};
    }

    /**
     * Validates the query's text fields and throws OrderException on the first failure. The
     * contract and trader account must both resolve; otherwise an absent field is passed on as
     * null or -1.
     */
    private OrderAmendment getOrderAmendment(OrderAmendQuery q) throws OrderException {
        Object placeholder = null;
        Tradable tradable = session.getTradableManager().findTradable(q.tradableId);
        TraderAccount account = WsUtil.findTraderAccount(q.traderAccount);

        if (tradable == null) {
            throw new OrderException("No contract found for " + q.tradableId + ". Drag and drop contract to ensure contract name is correct.");
        }
        if (account == null) {
            throw new OrderException("No trader account found for " + q.traderAccount);
        }

        Price price = null;
        // Unlike price2, an empty price string is not skipped: it must pass WsUtil.isNumber and
        // parse to a Price, or an OrderException is thrown.
        if (q.price != null) {
            if (WsUtil.isNumber(q.price)) {
                price = tradable.getPriceFormat().parse(q.price);
            }
            if (price == null) {
                throw new OrderException("Invalid price '" + q.price + "'");
            }
        }
        Price price2 = null;
        if (q.price2 != null && !q.price2.isEmpty()) {
            if (WsUtil.isNumber(q.price2)) {
                price2 = tradable.getPriceFormat().parse(q.price2);
            }

            if (price2 == null) {
                throw new OrderException("Invalid price '" + q.price2 + "'");
            }
        }

        // -1 marks lots as not given. Text that is not an integer also stays -1 rather than
        // failing, so "abc" gives -1, while "0" or "-3" is rejected below.
        int lots = -1;
        if (q.lots != null && !q.lots.isEmpty() && WsUtil.isInteger(q.lots)) {
            lots = Integer.parseInt(q.lots);
        }

        if (lots != -1 && lots <= 0) {
            throw new OrderException("Invalid lots '" + q.lots + "'");
        }

        String reference = q.reference;
        // Up to 25 characters are allowed; a 26-character reference throws.
        if (reference != null && !reference.isEmpty() && reference.length() > 25) {
            throw new OrderException("Reference cannot be more than 25 chars '" +  reference + "'");
        }

        return new OrderAmendment(
                account,
                price,
                price2,
                lots,
                -1,
                null,
                reference
        );
    }
}
