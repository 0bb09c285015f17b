/*
 * Builds a panel with a text field over a table: Enter in the field passes the trimmed text to
 * add, which looks it up through the session's price source as exchange, then commodity. When the
 * commodity is found, add attaches a CommodityMassSubscription that feeds the one TickerModel
 * shown in the table. Every subscription is remembered so that dispose can detach it from the
 * model. open ties dispose to the closing of its window, so a panel shown any other way must call
 * dispose itself.
 */
package com.peltalor.tools.ticker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import com.peltalor.api.Commodity;
import com.peltalor.api.Exchange;
import com.peltalor.api.PriceSource;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.ticker.CommodityMassSubscription;
import com.peltalor.generalgui.ui.ticker.model.TickerModel;
import com.peltalor.tools.TradingTools;

/**
 * The ticker (time and sales) of the commodities added by name (EXCHANGE/COMMODITY): a row for
 * each trade of their contracts, newest first.
 */
public class TickerWindow extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final int MAX_ROWS = 200;

    private final TickerModel model = new TickerModel(MAX_ROWS, false);
    /**
     * Kept only so dispose can take each subscription off the model; nothing checks for repeats,
     * so a commodity added twice is subscribed twice.
     */
    private final java.util.List<CommodityMassSubscription> subscriptions = new java.util.ArrayList<CommodityMassSubscription>();

    public TickerWindow() {
        super(new BorderLayout(3, 3));
        JTextField commodity = new JTextField(12);
        // The field is cleared only when add accepts the name, so a mistyped name stays for
        // editing.
        commodity.addActionListener(e -> {
            if (add(commodity.getText().trim()))
                commodity.setText("");
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Add commodity"));
        top.add(commodity);
        JScrollPane scroll = new JScrollPane(new JTable(model));
        scroll.setPreferredSize(new Dimension(420, 220));
        add(top, BorderLayout.NORTH);
        add(scroll, BorderLayout.CENTER);
    }

    /** Subscribes the commodity named EXCHANGE/COMMODITY; an unknown name is told to the user. */
    boolean add(String name) {
        PriceSource priceSource = SessionContext.getInstance().getSession().getPriceSource();
        // The name splits at its first slash: "EX/COM" looks up exchange "EX" and commodity "COM",
        // "EX/A/B" asks for commodity "A/B", and text with no slash skips both lookups and is
        // reported as unknown.
        int slash = name.indexOf('/');
        Exchange exchange = slash < 0 ? null : priceSource.getExchange(name.substring(0, slash));
        Commodity c = exchange == null ? null : exchange.getCommodity(name.substring(slash + 1));
        if (c == null) {
            TradingTools.showError(this, "Unknown commodity: " + name);
            return false;
        }
        subscriptions.add(new CommodityMassSubscription(c, model));
        javax.swing.ListModel<?> tradables = c.getTradables();
        for (int i = 0; i < tradables.getSize(); i++)
            TradingTools.findTradable(this, ((com.peltalor.api.Tradable) tradables.getElementAt(i)).getId());
        return true;
    }

    void dispose() {
        for (CommodityMassSubscription s : subscriptions)
            s.removeFrom(model);
    }

    public static TickerWindow open() {
        TickerWindow ticker = new TickerWindow();
        // windowClosed comes only once the window has been disposed, not when it is merely hidden.
        TradingTools.show("Ticker", ticker).addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                ticker.dispose();
            }
        });
        return ticker;
    }
}
