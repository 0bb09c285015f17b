/*
 * A Swing panel with the contract name above a lots spinner and a price field. Every spinner
 * change is pushed into the order handler. setTradable updates the label and notifies the panel's
 * own change listeners. getPrice reads the typed text when the field is editable and a contract is
 * set, otherwise it returns the last price set.
 */
package com.peltalor.eetrader.ui.ticket;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.generalgui.ui.orders.OrderHandler;

/**
 * The order part of a ticket: the contract, the lots (kept in step with the order handler) and,
 * when editable, the price. Change listeners hear when the contract is set.
 */
public class TradePanel extends JPanel implements ChangeListener {

	private static final long serialVersionUID = 1L;

	private final OrderHandler orderHandler;
	private final JLabel tradableLabel = new JLabel(" ");
	private final SpinnerNumberModel lotsModel;
	private final JTextField priceField = new JTextField(8);
	private final EventListenerList changeListeners = new EventListenerList();
	private Tradable tradable;
	private Price price;

	public TradePanel(ResourceBundle bundle, OrderHandler orderHandler, boolean editable) {
		super(new BorderLayout(3, 3));
		this.orderHandler = orderHandler;
		// Starts at the handler's lots but never below 1, the spinner's minimum. Because the
		// listener is added after the model is built, a handler at 0 lots shows 1 without being
		// told until the spinner changes.
		lotsModel = new SpinnerNumberModel(Math.max(1, orderHandler.getLots()), 1, Integer.MAX_VALUE, 1);
		lotsModel.addChangeListener(this);
		priceField.setEditable(editable);
		JPanel fields = new JPanel(new GridLayout(1, 2, 3, 3));
		fields.add(new JSpinner(lotsModel));
		fields.add(priceField);
		add(tradableLabel, BorderLayout.NORTH);
		add(fields, BorderLayout.CENTER);
	}

	/** Lots typed in the spinner go to the order handler. */
	public void stateChanged(ChangeEvent e) {
		// Runs for spinner changes only, since the panel is registered solely on lotsModel.
		orderHandler.setLots(lotsModel.getNumber().intValue());
	}

	public Tradable getTradable() {
		return tradable;
	}

	public void setTradable(Tradable tradable) {
		this.tradable = tradable;
		// A single space keeps the label's height when no contract is set.
		tradableLabel.setText(tradable == null ? " " : tradable.getName());
		ChangeEvent e = new ChangeEvent(this);
		// Fires on every call, even when the same tradable is set again.
		for (ChangeListener l : changeListeners.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}

	/** The price typed in an editable field, read with the contract's format; else the one set. */
	public Price getPrice() {
		// The text is parsed on each call with the contract's price format. With no contract set,
		// even an editable field falls back to the stored price.
		if (priceField.isEditable() && tradable != null)
			return tradable.getPriceFormat().parse(priceField.getText());
		return price;
	}

	public void setPrice(Price price) {
		this.price = price;
		// Stores the price and shows it, so a non-editable field always displays the price that
		// getPrice returns.
		priceField.setText(price == null ? "" : price.getDisplayString());
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(ChangeListener.class, l);
	}
}
