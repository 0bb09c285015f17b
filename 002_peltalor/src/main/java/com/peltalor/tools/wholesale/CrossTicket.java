/*
 * Extends the wholesale ticket with an east panel for the contract id, account, order type and a
 * Cross box, filled from the session's price source. Enter in the contract field runs
 * selectContract, which sets the tradable and refills the order types from the contract's
 * exchange, while the account box keeps the CrossOrderHandler's account in step. placeOrder first
 * checks the price of a specification from createOrderSpec and hands over to the inherited
 * placeOrder only if the check passes. selectContract, createOrderSpec and placeOrder all read
 * fields that createEastPanel makes, so they need it to have run.
 */
package com.peltalor.tools.wholesale;

import com.peltalor.api.CrossOrderSpecification;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.PriceSource;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;
import com.peltalor.eetrader.ui.ticket.TradePanel;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.eetrader.ui.toolbar.ToolbarRegistry;
import com.peltalor.tools.TradingTools;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListModel;

/**
 * The order ticket: a contract typed by its id, the account, the order type of the contract's
 * exchange and, when "Cross" is ticked, both sides at once. Orders go through the
 * {@link CrossOrderHandler}, so a large order meets the fat-finger limit and a cross a better
 * price in the market asks first.
 */
public class CrossTicket extends WholeSaleTicket {

    private static final long serialVersionUID = 1L;

    // Made in createEastPanel, which runs inside the super constructor: no initialisers here.
    private JTextField contractField;
    private JComboBox<TraderAccount> accountBox;
    private JComboBox<OrderType> typeBox;
    private JCheckBox crossBox;

    @Override
    protected void init() {
        // The handler is made first because the TradePanel is built around it, and createEastPanel
        // also calls it, so init must run before that panel is made; the listener hears only
        // changes of "hasOrderContext".
        orderHandler = new CrossOrderHandler();
        orderHandler.addPropertyChangeListener("hasOrderContext", new OrderHandlerPropertyChangeListener());
        tradePanel = new TradePanel(ticketBundle, orderHandler, true);
    }

    @Override
    protected JPanel createEastPanel() {
        PriceSource priceSource = SessionContext.getInstance().getSession().getPriceSource();
        contractField = new JTextField(14);
        contractField.addActionListener(e -> selectContract(contractField.getText().trim()));
        accountBox = new JComboBox<TraderAccount>();
        ListModel<?> accounts = priceSource.getTraderAccounts();
        for (int i = 0; i < accounts.getSize(); i++)
            accountBox.addItem((TraderAccount) accounts.getElementAt(i));
        accountBox.addActionListener(e -> orderHandler.setSelectedAccount((TraderAccount) accountBox.getSelectedItem()));
        // The box was filled before its listener was added, so the default selection is handed
        // over here: the first account, or null when the session has none.
        orderHandler.setSelectedAccount((TraderAccount) accountBox.getSelectedItem());
        typeBox = new JComboBox<OrderType>();
        crossBox = new JCheckBox("Cross");
        // Four rows of label and control; the empty label keeps the Cross box in the right-hand
        // column.
        JPanel panel = new JPanel(new GridLayout(4, 2, 3, 3));
        panel.add(new JLabel("Contract"));
        panel.add(contractField);
        panel.add(new JLabel("Account"));
        panel.add(accountBox);
        panel.add(new JLabel("Type"));
        panel.add(typeBox);
        panel.add(new JLabel());
        panel.add(crossBox);
        return panel;
    }

    /** The contract of the id typed; an unknown id is reported and leaves the ticket as it was. */
    void selectContract(String id) {
        Tradable tradable = TradingTools.findTradable(this, id);
        if (tradable == null)
            return;
        setTradable(tradable);
        // The panel's listener is detached while the tradable is set, so the button is asked here.
        updateTradeButton();
        typeBox.removeAllItems();
        ListModel<?> types = tradable.getExchange().getOrderTypes();
        // Conditional (synthetic) orders need more than one price or a protection: not from here.
        for (int i = 0; i < types.getSize(); i++)
            if (!((OrderType) types.getElementAt(i)).isSynthetic())
                typeBox.addItem((OrderType) types.getElementAt(i));
        // Preselects the first type needing exactly one price and no stop: of types needing no
        // price, one price and one stop price, the second is chosen. With no such type the box
        // keeps its own choice, the first type added, or nothing when every type was synthetic.
        for (int i = 0; i < typeBox.getItemCount(); i++)
            if (typeBox.getItemAt(i).getNumPricesReqd() == 1 && !typeBox.getItemAt(i).isStop()) {
                typeBox.setSelectedIndex(i);
                break;
            }
    }

    @Override
    protected String getTradeLabel() {
        return "Trade";
    }

    @Override
    protected OrderSpecification createOrderSpec() {
        // Null until a contract has been chosen. Both specifications get the same arguments; only
        // the Cross box decides which class is built.
        OrderType type = (OrderType) typeBox.getSelectedItem();
        if (crossBox.isSelected())
            return new CrossOrderSpecification(buySell, tradePanel.getTradable(), orderHandler.getSelectedAccount(), type,
                    tradePanel.getPrice(), null, orderHandler.getLots(), false, 0, null, null);
        return new OrderSpecification(buySell, tradePanel.getTradable(), orderHandler.getSelectedAccount(), type,
                tradePanel.getPrice(), null, orderHandler.getLots(), false, 0, null, null);
    }

    /** A price the order type needs and the contract's tick grid allows, before the order goes. */
    @Override
    public void placeOrder(ActionEvent e) {
        // The check gets a freshly built specification, so it sees the current panel values. On
        // failure nothing is passed on, and afterOrder gets the event's source, which must be an
        // AbstractButton or the cast throws.
        if (DefaultOrderHandler.verifyOrderPrice(createOrderSpec(), this))
            super.placeOrder(e);
        else
            afterOrder(false, (AbstractButton) e.getSource());
    }

    /** Opens a ticket in its own window. */
    public static CrossTicket open() {
        CrossTicket ticket = new CrossTicket();
        ToolbarRegistry.getInstance().register(ticket.getWindow());
        ticket.getWindow().setVisible(true);
        return ticket;
    }
}
