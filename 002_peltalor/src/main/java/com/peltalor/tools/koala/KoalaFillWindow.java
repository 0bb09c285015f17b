/*
 * Panel that sends a fill for one of the session's working orders held by the hub. The order list
 * is rebuilt from the active orders when the panel opens and each time the list drops down, and
 * choosing an order copies its price into the price field. send checks the order, the lots and the
 * price, then creates the KoalaSession on first use from the session's first hub address and
 * reuses it afterwards. It submits a SendFillCommand that names the order by its id and carries
 * the lots and the price as typed.
 */
package com.peltalor.tools.koala;

import java.awt.GridLayout;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

import com.peltalor.api.Order;
import com.peltalor.api.Session;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.koalasession.KoalaSession;
import com.peltalor.koalasession.SendFillCommand;
import com.peltalor.tools.TradingTools;
import com.peltalor.util.HostAddress;

/**
 * The Koala fill injector: sends a {@link SendFillCommand} for one of the session's working
 * orders through a {@link KoalaSession} to the control port of the hub the session is logged in
 * to. The hub fills the order, and the fill comes back like any other (positions follow it).
 */
public class KoalaFillWindow extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JComboBox<Object> orders = new JComboBox<Object>();
    private final JTextField lots = new JTextField("1", 6);
    private final JTextField price = new JTextField(8);
    /**
     * Created on the first successful send and kept for later ones; a failure leaves it null, so
     * the next send tries again.
     */
    private KoalaSession koala;

    public KoalaFillWindow() {
        super(new GridLayout(4, 2, 3, 3));
        orders.setRenderer(new javax.swing.DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> l, Object v, int i, boolean s, boolean f) {
                // Shows the id, side, working lots, contract and price; a null entry renders
                // empty.
                Order o = (Order) v;
                String text = o == null ? "" : o.getStrategy().getPATSId() + " " + o.getSide() + " " + o.getStrategy().getWorkingLots() + " "
                        + o.getTradable().getId() + " @ " + o.getStrategy().getPrice().getDisplayString();
                return super.getListCellRendererComponent(l, text, i, s, f);
            }
        });
        orders.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                // Reloading on every drop-down keeps the list current as orders fill or are
                // cancelled.
                loadOrders();
            }

            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
            }

            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
            }
        });
        // Also runs when loadOrders changes the selection, so rebuilding the list can overwrite a
        // typed price with the order's own price.
        orders.addActionListener(e -> {
            Order o = (Order) orders.getSelectedItem();
            if (o != null)
                price.setText(o.getStrategy().getPrice().getDisplayString());
        });
        JButton send = new JButton("Send fill");
        send.addActionListener(e -> send());
        add(new JLabel("Working order"));
        add(orders);
        add(new JLabel("Lots"));
        add(lots);
        add(new JLabel("Price"));
        add(price);
        add(new JLabel());
        add(send);
        loadOrders();
    }

    private void loadOrders() {
        // The previous choice is restored only if the rebuilt list still holds it.
        Object selected = orders.getSelectedItem();
        orders.removeAllItems();
        ListModel<?> active = SessionContext.getInstance().getSession().getOrderManager().getActiveOrders();
        // Conditional orders live in the desktop only; the hub fills the orders it holds.
        for (int i = 0; i < active.getSize(); i++)
            if (!((Order) active.getElementAt(i)).getType().isSynthetic())
                orders.addItem(active.getElementAt(i));
        if (selected != null)
            orders.setSelectedItem(selected);
    }

    /** Sends the fill; a missing order, lots or price is told to the user. */
    boolean send() {
        Order order = (Order) orders.getSelectedItem();
        int n;
        try {
            n = Integer.parseInt(lots.getText().trim());
        } catch (NumberFormatException e) {
            // Unparsable lots become 0 and are then refused below, like zero or negative lots.
            n = 0;
        }
        if (order == null || n <= 0 || price.getText().trim().isEmpty()) {
            // The order is checked first, then the lots, then the price, so only the first problem
            // found is shown.
            TradingTools.showError(this, order == null ? "No working order to fill." : n <= 0 ? "Enter the lots to fill." : "Enter the fill price.");
            return false;
        }
        Session session = SessionContext.getInstance().getSession();
        try {
            if (koala == null) {
                // Only the first host is used. An empty host list throws an index exception, which
                // is caught as a RuntimeException along with the unknown-host case.
                HostAddress hub = HostAddress.parse(session.getStasHosts()[0]);
                koala = new KoalaSession(hub.getAddress().getHostAddress(), hub.getPort());
            }
        } catch (UnknownHostException | RuntimeException e) {
            TradingTools.showError(this, "No hub to send the fill to: " + e.getLocalizedMessage());
            return false;
        }
        // The price is sent trimmed as typed, not parsed, and the order is named by its id. A true
        // result means the fill was submitted, not that the order was filled.
        koala.submit(new SendFillCommand(session.getUserName(), 0, "", "1", "LOC", "KOALA", order.getStrategy().getPATSId(), n,
                price.getText().trim()));
        return true;
    }

    public static KoalaFillWindow open() {
        KoalaFillWindow w = new KoalaFillWindow();
        TradingTools.show("Koala fill injector", w);
        return w;
    }
}
