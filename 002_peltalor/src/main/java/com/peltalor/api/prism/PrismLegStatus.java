/*
 * Collects the orders placed on one leg and listens to each order's fill model so that the latest
 * added fill is kept. Adding orders, counting lots, reading the fill and recording a new fill are
 * all synchronized on the instance.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.TraderAccount;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * What a prism knows of one of its legs: the orders placed on it and the last fill they got.
 */
class PrismLegStatus implements ListDataListener {

	private final List<Order> orders = new ArrayList<Order>();
	private PrismFill fill;

	synchronized void addOrder(Order order) {
		orders.add(order);
		order.getFillModel().addListDataListener(this);
	}

	/**
	 * The lots of the leg's orders for the account (all accounts when null): the filled lots, or
	 * all lots ordered.
	 */
	synchronized int countLots(TraderAccount account, boolean filled) {
		int lots = 0;
		for (Order order : orders) {
			// Reads each order's strategy data at call time, so counts reflect the latest state.
			// Example: orders of 2 and 3 lots for the account give 5 when filled is false.
			if (account == null || account.equals(order.getStrategy().getTraderAccount())) {
				lots += filled ? order.getStrategy().getFilledLots() : order.getStrategy().getLots();
			}
		}
		return lots;
	}

	/**
	 * The last fill of the leg's orders, or null before the first.
	 */
	synchronized PrismFill getFill() {
		return fill;
	}

	@Override
	public synchronized void intervalAdded(ListDataEvent e) {
		// Takes the element at index1, the end of the added interval, so after a batch of added
		// fills the last one is kept. The element is cast to Fill.
		fill = new PrismFill((Fill) ((ListModel) e.getSource()).getElementAt(e.getIndex1()));
	}

	@Override
	public void intervalRemoved(ListDataEvent e) {
	}

	@Override
	public void contentsChanged(ListDataEvent e) {
	}
}
