/*
 * Replaces a held fill when the host's copy differs in lots or price. It needs both the held fill
 * and its order, rebuilds a JFill from the message and the order, and registers and applies that
 * fill only when it differs.
 */
package com.peltalor.stas.receivers.session;

import com.peltalor.api.Price;
import com.peltalor.api.japi.JFill;
import com.peltalor.api.japi.JOrder;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JSession;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessageListener;

/**
 * Takes the host's corrections of trades: a fill that the session already holds and that arrives
 * again on the session's connection with other lots or another price replaces the held one, in
 * the order manager and in its order's fills. New fills are added where they arrive (see
 * {@link JFill#register(JSession)}); a repeat with the same lots and price changes nothing.
 */
public class TradeReceiver implements StasMessageListener<StasFill> {

    private final JSession session;

    public TradeReceiver(JSession session) {
        this.session = session;
        StasFill.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void newObject(StasFill fill, StasConnection connection) {
        JOrderManager orders = session.getOrderManager();
        if (connection != session.getStasConnection() || orders == null) {
            return;
        }
        JFill held = orders.getFill(fill.getFillId());
        JOrder order = orders.getOrder(fill.getOrderPatsId());
        // An unknown fill or an unknown order leaves nothing to correct.
        if (held == null || order == null) {
            return;
        }
        JFill corrected = new JFill(fill, order);
        if (corrected.getLots() == held.getLots() && samePrice(corrected.getPrice(), held.getPrice())) {
            return;
        }
        // The new fill is registered under its id before it is applied to its order.
        orders.registerFill(corrected.getId(), corrected);
        orders.applyFillToOrder(corrected);
    }

    static boolean samePrice(Price a, Price b) {
        // Two nulls count as the same price and one null does not; otherwise the values are
        // compared exactly, so 99.5 matches 99.5 but not 99.25.
        return a == null ? b == null : b != null && a.getValue() == b.getValue();
    }
}
