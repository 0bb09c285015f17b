/*
 * Reconciles a position with a corrected fill. It looks up the fill the order manager now holds
 * and finds the position for that fill's account and tradable. If the position holds a different
 * object with the same id, it swaps that object for the current one.
 */
package com.peltalor.stas.receivers.session;

import com.peltalor.api.Fill;
import com.peltalor.api.Position;
import com.peltalor.api.japi.JFill;
import com.peltalor.api.japi.JOrderManager;
import com.peltalor.api.japi.JSession;
import com.peltalor.api.common.AbstractTraderPosition;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasFill;
import com.peltalor.stas.StasMessageListener;

import javax.swing.ListModel;

/**
 * Keeps positions right when the host corrects a trade: when a fill arrives again on the session's
 * connection and the order manager now holds another version of it than the one the position was
 * built from (see {@link TradeReceiver}, which runs first), the position takes the old version out
 * and applies the new one.
 */
public class PositionReceiver implements StasMessageListener<StasFill> {

    private final JSession session;

    public PositionReceiver(JSession session) {
        this.session = session;
        StasFill.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void newObject(StasFill fill, StasConnection connection) {
        JOrderManager orders = session.getOrderManager();
        // Messages from other connections, and sessions without an order manager, are ignored.
        if (connection != session.getStasConnection() || orders == null) {
            return;
        }
        JFill current = orders.getFill(fill.getFillId());
        // Without an account and a tradable there is no position to look up.
        if (current == null || current.getTraderAccount() == null || current.getTradable() == null) {
            return;
        }
        Position p = current.getTraderAccount().getPosition(current.getTradable());
        // Only AbstractTraderPosition exposes the adjustments and the remove and apply pair used
        // below; other position types are left alone.
        if (!(p instanceof AbstractTraderPosition)) {
            return;
        }
        AbstractTraderPosition position = (AbstractTraderPosition) p;
        Fill applied = appliedVersion(position, current.getId());
        // This compares identity, not equality. If the position already holds the very object the
        // manager holds, nothing changed. If it holds no fill with this id, nothing is applied
        // here.
        if (applied != null && applied != current) {
            position.removeAdjustment(applied);
            position.applyFill(current);
        }
    }

    /** The fill with this id that the position holds, if any. */
    private static Fill appliedVersion(AbstractTraderPosition position, String id) {
        // Scans the adjustments in list order and returns the first Fill whose id matches; other
        // adjustment kinds are skipped.
        ListModel adjustments = position.getAdjustments();
        for (int i = 0; i < adjustments.getSize(); i++) {
            Object a = adjustments.getElementAt(i);
            if (a instanceof Fill && id.equals(((Fill) a).getId())) {
                return (Fill) a;
            }
        }
        return null;
    }
}
