/*
 * Keeps the row list of an account's position table in step with the account's positions. Each
 * recalculate walks every tradable of every exchange of the price source and keeps those where the
 * account has bought or sold anything. It compares a text signature of them with the one from the
 * previous call, and only a change updates the rows on the event thread and schedules a table
 * update.
 */
package com.peltalor.tools.position.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import com.peltalor.api.Exchange;
import com.peltalor.api.Position;
import com.peltalor.api.PriceSource;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;

/**
 * The positions of one trader account: a row for each tradable of the price source in which the
 * account has a position. Each timer tick adds the rows of new positions and redraws when a
 * position's trades or P/L moved since the last tick.
 */
public class AccountPositionTableModel extends TraderPositionTableModel {

    private final PriceSource priceSource;
    /**
     * The signatures from the previous recalculate, one per held tradable in walk order. It starts
     * empty, so the first call that finds any position always updates.
     */
    private List<Object> lastValues = new ArrayList<Object>();

    public AccountPositionTableModel(PriceSource priceSource, TraderAccount account) {
        super(new DefaultListModel<Tradable>(), account);
        this.priceSource = priceSource;
    }

    @Override
    public void recalculate() {
        TraderAccount account = traderAccount;
        if (account == null)
            return;
        List<Tradable> held = new ArrayList<Tradable>();
        List<Object> values = new ArrayList<Object>();
        ListModel exchanges = priceSource.getExchanges();
        for (int i = 0; i < exchanges.getSize(); i++) {
            ListModel tradables = ((Exchange) exchanges.getElementAt(i)).getTradables();
            for (int j = 0; j < tradables.getSize(); j++) {
                Tradable t = (Tradable) tradables.getElementAt(j);
                Position p = account.getPosition(t);
                // A position with zero buys and zero sells gets no row, even when the account
                // returns one.
                if (p != null && (p.getBuys() != 0 || p.getSells() != 0)) {
                    held.add(t);
                    values.add(t.getId() + p.getBuys() + "/" + p.getSells() + "/" + p.getTotalPL());
                }
            }
        }
        if (values.equals(lastValues))
            return;
        lastValues = values;
        SwingUtilities.invokeLater(() -> {
            @SuppressWarnings("unchecked")
            DefaultListModel<Tradable> rows = (DefaultListModel<Tradable>) getModel();
            // The loop walks backwards so a removal does not shift the indexes still to visit. New
            // tradables are then appended, so existing rows keep their places.
            for (int i = rows.getSize() - 1; i >= 0; i--)
                if (!held.contains(rows.get(i)))
                    rows.remove(i);
            for (Tradable t : held)
                if (!rows.contains(t))
                    rows.addElement(t);
        });
        scheduleTableUpdate();
    }
}
