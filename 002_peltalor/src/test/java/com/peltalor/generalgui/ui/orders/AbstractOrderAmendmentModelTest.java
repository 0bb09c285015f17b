/*
 * Builds an order as a dynamic proxy that records every property change listener registered on it.
 * The order is handed to an anonymous subclass of the amendment model through the inherited order
 * field. A property change is then fired through each recorded listener. The model's order-changed
 * listener counts what it hears: the call made when it is registered, and the one for the fired
 * change.
 */
package com.peltalor.generalgui.ui.orders;

import static org.junit.Assert.assertEquals;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import org.junit.Test;

import com.peltalor.api.Order;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;

/**
 * An amendment model passes the property changes of its order on to its listeners.
 */
public class AbstractOrderAmendmentModelTest {

	@Test
	public void listenersHearTheOrderChange() {
		List<PropertyChangeListener> orderListeners = new ArrayList<PropertyChangeListener>();
		// The proxy keeps each listener passed to addPropertyChangeListener. It answers false
		// where a boolean is expected and null for every other method.
		Order held = (Order) Proxy.newProxyInstance(Order.class.getClassLoader(), new Class<?>[] { Order.class }, (p, m, a) -> {
			if (m.getName().equals("addPropertyChangeListener"))
				orderListeners.add((PropertyChangeListener) a[0]);
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		AbstractOrderAmendmentModel model = new AbstractOrderAmendmentModel() {
			{
				// The instance initializer sets the order before addOrderChangedListener is
				// called, so the listeners the model attaches to its order end up in
				// orderListeners.
				order = held;
			}

			public TraderAccount getOrderState() {
				return null;
			}

			public String getDescription() {
				return null;
			}

			public int getFillCount() {
				return 0;
			}

			public Price getPriceAt(int row) {
				return null;
			}

			public String getTitle() {
				return null;
			}

			public String getDisplayName() {
				return null;
			}

			public Side getBuySell() {
				return null;
			}

			public int getLotCount() {
				return 0;
			}

			public int getRemainingLots() {
				return 0;
			}

			public int getFilledLots() {
				return 0;
			}

			public Tradable getTradable() {
				return null;
			}

			public TableModel getFillsTableModel() {
				return null;
			}
		};
		List<Order> heard = new ArrayList<Order>();
		// Only the new order of each notification is kept, so the list's size is the number of
		// notifications.
		model.addOrderChangedListener((oldOrder, newOrder) -> heard.add(newOrder));
		// Each recorded listener gets one filledLots change from 0 to 1, sent by the proxied order
		// itself.
		for (PropertyChangeListener l : orderListeners)
			l.propertyChange(new PropertyChangeEvent(held, "filledLots", 0, 1));
		assertEquals("the call back on adding and the change", 2, heard.size());
	}
}
