/*
 * Base for models that show one order for amendment and report its changes to OrderChangedListener
 * objects. While at least one listener is registered, the model listens to the order's property
 * changes. It also attaches its stored price listeners to the order's tradable. Any order property
 * change is passed on as orderChanged(order, order). dispose detaches everything and sends each
 * listener a final orderChanged(null, null). Subclasses supply the displayed values and the fills
 * table.
 */
package com.peltalor.generalgui.ui.orders;

import com.peltalor.api.Order;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Side;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.Tradable;
import com.peltalor.util.Disposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

public abstract class AbstractOrderAmendmentModel implements Disposable, PropertyChangeListener {
	
	public static final String EMPTY_STRING = " ";
	
	public interface OrderChangedListener {

		public void orderChanged(Order oldOrder,Order newOrder);
	}
	
	/**
	 * Duplicates are kept out by a contains check on add.
	 */
	private List listeners = new ArrayList();

	
	private List tradableListeners = new ArrayList();

	private static Logger logger = Logger.getLogger(AbstractOrderAmendmentModel.class);

	protected Order order;
	
	
	public AbstractOrderAmendmentModel() {

	}
	
	/**
	 * The listener is called once with the current order even if it was already registered, so it
	 * can draw the order's state at once.
	 */
	public void addOrderChangedListener(OrderChangedListener ocl) {
		
		if (!listeners.contains(ocl)) {
			// The order is followed from the first listener on until the last one goes.
			if (listeners.isEmpty()) {
				updateListening(true);
			}
			listeners.add(ocl);
		}
		
		ocl.orderChanged(order,order);
	}
	
	public void removeOrderChangedListener(OrderChangedListener ocl) {
		
		if (listeners.contains(ocl)) {
			listeners.remove(ocl);
			if (listeners.isEmpty()) {
				updateListening(false);
			}
		}
	}
	
	public Order getOrder() {
		
		return order;
	}
	
	/**
	 * Does nothing while order is null. Listeners added before an order is set are not hooked to
	 * it later by the shown code.
	 */
	private void updateListening(boolean listen) {
		if (order != null) {
			for (Iterator i = tradableListeners.iterator(); i.hasNext();) {
				PriceChangeListener pcl = (PriceChangeListener) i.next();
				Tradable t = order.getTradable();
				if (t != null) {
					if (listen) {
						t.addPriceChangeListener(pcl);
					} else {
						t.removePriceChangeListener(pcl);
					}
				}
			}
			if (listen) {
				order.addPropertyChangeListener(this);
			} else {
				order.removePropertyChangeListener(this);
			}
		}
	}
	
	private void notifyOrderChanged(Order oldOrder, Order newOrder) {
		
		for (Iterator i = listeners.iterator(); i.hasNext();) {
			
			OrderChangedListener oca = (OrderChangedListener) i.next();
			
			oca.orderChanged(oldOrder,newOrder);
		}
	}
	
	/**
	 * An order is active while its strategy reports not completed; no order means inactive.
	 */
	public boolean isActive() {
		
		if (order == null) {
			
			return false;
		}
		return !order.getStrategy().isCompleted();
	}
	
	/**
	 * Each listener is told with (null, null) that there is no order any more, then the list is
	 * emptied.
	 */
	private void clearListeners() {
		
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext()) {
		    
			((OrderChangedListener)iterator.next()).orderChanged(null,null);
		}
		
		listeners.clear();
	}
	
	public boolean canAmend2() {
		
		// With no order, amending is refused; otherwise the order's strategy decides.
		if ( order == null)
			return false;
		
		return order.getStrategy().canAmend();
	}
	
	public void dispose() {
		
		// Unsubscribing happens while the order is still referenced; the listeners are then told
		// the order is gone.
		updateListening(false);
		
		clearListeners();
	}
	
	/**
	 * Any property of the order triggers a notice with the same order as both old and new.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		
		notifyOrderChanged(order, order);
	}
	
	public abstract TraderAccount getOrderState();

	public abstract String getDescription();

	public abstract int getFillCount();

	public abstract Price getPriceAt(int row);

	public abstract String getTitle();

	public abstract String getDisplayName();

	public abstract Side getBuySell();

	public abstract int getLotCount();

	public abstract int getRemainingLots();

	public abstract int getFilledLots();

	public abstract Tradable getTradable();

	public abstract javax.swing.table.TableModel getFillsTableModel();
	
}
