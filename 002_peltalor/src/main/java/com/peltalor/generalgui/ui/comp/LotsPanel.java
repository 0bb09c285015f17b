/*
 * Offers a grid of fixed lot-size buttons and reports each press as a "lots" property change; the
 * nested listener passes that size on to an order handler's setLots.
 */
package com.peltalor.generalgui.ui.comp;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import com.peltalor.generalgui.ui.orders.OrderHandler;

/**
 * Buttons for common lot sizes; pressing one fires the "lots" property with that size.
 */
public class LotsPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	public static final String LOTS_PROPERTY = "lots";
	private static final int[] SIZES = { 1, 2, 5, 10, 20, 50, 100, 200, 500 };

	public LotsPanel() {
		// Three columns with as many rows as needed, so the nine sizes fill three rows.
		super(new GridLayout(0, 3, 2, 2));
		for (int size : SIZES) {
			JButton b = new JButton(String.valueOf(size));
			// The size text doubles as the action command, which actionPerformed parses back into
			// the number.
			b.setActionCommand(String.valueOf(size));
			b.addActionListener(this);
			add(b);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The old value is null, so the event fires even when the same size is pressed twice in a
		// row.
		firePropertyChange(LOTS_PROPERTY, null, Integer.valueOf(e.getActionCommand()));
	}

	/**
	 * Passes the lots chosen on a lots panel to an order handler.
	 */
	public static class OrderHandlerLotsPropertyListener implements PropertyChangeListener {

		private final OrderHandler orderHandler;

		public OrderHandlerLotsPropertyListener(OrderHandler orderHandler) {
			this.orderHandler = orderHandler;
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// The panel also fires Swing's own properties, so only "lots" events carrying an
			// Integer are passed on.
			if (LOTS_PROPERTY.equals(evt.getPropertyName()) && evt.getNewValue() instanceof Integer)
				orderHandler.setLots(((Integer) evt.getNewValue()).intValue());
		}
	}
}
