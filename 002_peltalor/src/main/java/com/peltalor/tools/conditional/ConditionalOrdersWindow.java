/*
 * Panel listing conditional orders as the bus announces them after the panel is created, each
 * shown with its description and its strategy's current order state. It subscribes to the placed,
 * amended and cancelled events in its constructor; open wraps it in a tool window and unsubscribes
 * when that window closes. The Cancel button passes the selected order to the shared conditional
 * order manager and reports problems through TradingTools.showError.
 */
package com.peltalor.tools.conditional;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.peltalor.api.OrderException;
import com.peltalor.tools.TradingTools;
import com.peltalor.tools.conditional.orderManager.ConditionalOrder;
import com.peltalor.util.interconnect.Bus;

/**
 * The conditional orders (brackets, protected orders) placed since the window opened, as the
 * order events announce them, with their state; the selected one can be cancelled.
 */
public class ConditionalOrdersWindow extends JPanel implements Bus.Listener {

    private static final long serialVersionUID = 1L;

    private final DefaultListModel<Object> orders = new DefaultListModel<Object>();
    private final JList<Object> list = new JList<Object>(orders);

    public ConditionalOrdersWindow() {
        super(new BorderLayout(3, 3));
        list.setCellRenderer(new javax.swing.DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public java.awt.Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                // The cast relies on values posted under these three events being ConditionalOrder
                // instances, as OrderEvents posts them.
                ConditionalOrder o = (ConditionalOrder) value;
                // The state is read at render time, so a repaint is enough to show a changed
                // state.
                return super.getListCellRendererComponent(l, o.getDescription() + "  [" + com.peltalor.api.OrderData.getStateDescription(o.getStrategy().getOrderState()) + "]", index, selected, focus);
            }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            ConditionalOrder o = (ConditionalOrder) list.getSelectedValue();
            if (o == null) {
                TradingTools.showError(this, "Select an order to cancel.");
                return;
            }
            try {
                // This requires TradingTools.addTo to have run, because the manager is created
                // there.
                TradingTools.getConditionalOrderManager().cancel(o, null);
            } catch (OrderException ex) {
                TradingTools.showError(this, ex.getLocalizedMessage());
            }
        });
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(460, 160));
        add(scroll, BorderLayout.CENTER);
        add(cancel, BorderLayout.SOUTH);
        Bus.getInstance().addListener(OrderEvents.ORDER_PLACED, this);
        Bus.getInstance().addListener(OrderEvents.ORDER_AMENDED, this);
        Bus.getInstance().addListener(OrderEvents.ORDER_CANCELLED, this);
    }

    public void grab(Object identifier, Object value) {
        // The model is changed on the event dispatch thread, as Swing models require, whichever
        // thread the bus calls from.
        SwingUtilities.invokeLater(() -> {
            // An amended or cancelled order that is already listed is not added again; the repaint
            // just refreshes its shown state.
            if (!orders.contains(value))
                orders.addElement(value);
            list.repaint();
        });
    }

    public static ConditionalOrdersWindow open() {
        ConditionalOrdersWindow w = new ConditionalOrdersWindow();
        TradingTools.show("Conditional orders", w).addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosed(java.awt.event.WindowEvent e) {
                // Unsubscribes the panel, so a closed window no longer collects orders.
                Bus.getInstance().removeListener(w);
            }
        });
        return w;
    }
}
