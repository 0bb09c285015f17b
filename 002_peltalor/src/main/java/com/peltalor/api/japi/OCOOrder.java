/*
 * Pairs two orders so that a fill on either one cancels the other, and shows the pair to the order
 * lists as a single order. The constructor places the second order itself through the session's
 * order manager, links both children back to the pair and listens to their state. Every state
 * change of a child rebuilds the group state from both children and fires it again. Most order
 * queries answer from the group state or the first order, while fills are gathered from both.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.util.ObservableModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * One cancels the other, kept by the client: the first order as placed, and a second one placed
 * from the specification's OCO specification. As soon as one of them fills (in part or in whole),
 * the other is cancelled. The pair is listed as one order under its own name.
 */
public class OCOOrder extends ObservableModel implements Order, PropertyChangeListener {

	private static final Logger logger = Logger.getLogger(OCOOrder.class);

	private final JSession session;
	private final OrderSpecification spec;
	private final String name;
	private final String patsId;
	private final Order firstOrder;
	private final Order secondOrder;
	private final Date createdTime = new Date();
	private final DefaultListModel<OrderAmendment> amendments = new DefaultListModel<OrderAmendment>();
	/**
	 * Rebuilt from both children on every state change; volatile so getters on other threads see
	 * the latest state.
	 */
	private volatile OrderData state;

	public OCOOrder(JSession session, OrderSpecification spec, String name, Order firstOrder, String patsId)
			throws OrderException {
		this.session = session;
		this.spec = spec;
		this.name = name;
		this.patsId = patsId;
		this.firstOrder = firstOrder;
		// Placed during construction; if placing fails, the OrderException leaves the constructor.
		this.secondOrder = session.getOrderManager().placeOrder(spec.getOcoSpecification());
		for (Order o : getOrders()) {
			// Only JOrder children can be told their parent and their OCO role, but every child is
			// listened to.
			if (o instanceof JOrder) {
				((JOrder) o).setParentOrder(this);
				((JOrder) o).setOcoChild(true);
			}
			o.addPropertyChangeListener(STATE_PROPERTY, this);
		}
		state = new OrderGroup.GroupState(name, spec, getOrders());
	}

	private List<Order> getOrders() {
		return Arrays.asList(firstOrder, secondOrder);
	}

	public Order getFirstOrder() {
		return firstOrder;
	}

	public Order getSecondOrder() {
		return secondOrder;
	}

	/**
	 * The PATS id the pair was given.
	 */
	public String getPatsId() {
		return patsId;
	}

	/**
	 * A fill on one order cancels the other; the pair's state follows its orders.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Order changed = (Order) evt.getSource();
		// Events come only from the two children, so any source that is not the first order is the
		// second.
		Order other = changed == firstOrder ? secondOrder : firstOrder;
		// Any filled lot, part or whole, triggers the cancel, as long as the other order can still
		// be cancelled and is a JOrder.
		if (changed.getStrategy().getFilledLots() > 0 && other.getStrategy().canCancel() && other instanceof JOrder) {
			try {
				session.getOrderManager().cancelOrderDefault((JOrder) other);
			} catch (OrderException e) {
				// Logged instead of thrown, since a property listener cannot pass on a checked
				// exception; the pair's state is still refreshed below.
				logger.error("Could not cancel the other order of " + name + ": " + e.getMessage());
			}
		}
		// The old state is kept so listeners receive both the old and the new state.
		OrderData old = state;
		state = new OrderGroup.GroupState(name, spec, getOrders());
		firePropertyChange(STATE_PROPERTY, old, state);
		// The order lists are refreshed after the listeners, so they show the new group state.
		session.getOrderManager().refreshOrderLists(this);
	}

	/**
	 * Amends one of the pair through the order manager, or records an amendment of the pair
	 * itself.
	 */
	public void amend(Order target, OrderAmendment amendment, boolean secondLeg) throws OrderException {
		// A null amendment does nothing.
		if (amendment == null) {
			return;
		}
		if (target == this) {
			amendments.addElement(amendment);
			// A null old value makes the event fire even though the state object itself has not
			// changed.
			firePropertyChange(STATE_PROPERTY, null, state);
		} else {
			// Amendments of a child go to the order manager and are not recorded in the pair's own
			// list.
			session.getOrderManager().amendOrder(target, amendment, true);
		}
	}

	/**
	 * Cancels both orders, those still cancellable.
	 */
	public void cancel() throws OrderException {
		for (Order o : getOrders()) {
			// Children that can no longer be cancelled, or are not JOrder, are skipped.
			if (o instanceof JOrder && o.getStrategy().canCancel()) {
				session.getOrderManager().cancelOrderDefault((JOrder) o);
			}
		}
	}

	@Override
	public OrderType getType() {
		return spec.getOrderType();
	}

	@Override
	public Tradable getTradable() {
		return spec.getTradable();
	}

	@Override
	public Order getParentOrder() {
		return null;
	}

	@Override
	public OrderData getStrategy() {
		return state;
	}

	@Override
	public Side getSide() {
		return spec.getSide();
	}

	@Override
	public ListModel getFillModel() {
		// A new snapshot of both children's fills: the first order's, then the second's.
		DefaultListModel<Object> fills = new DefaultListModel<Object>();
		for (Order o : getOrders()) {
			ListModel f = o.getFillModel();
			for (int i = 0; i < f.getSize(); i++) {
				fills.addElement(f.getElementAt(i));
			}
		}
		return fills;
	}

	@Override
	public ListModel getAmendmentsModel() {
		return amendments;
	}

	@Override
	public boolean isAmendable() {
		// The pair is amendable while either child still is.
		return firstOrder.getStrategy().canAmend() || secondOrder.getStrategy().canAmend();
	}

	@Override
	public boolean isCancellable() {
		return state.canCancel();
	}

	@Override
	public boolean isLive() {
		// Live while the group state is neither completed nor inactive.
		return !state.isCompleted() && !state.isInactive();
	}

	@Override
	public Date getCreatedTime() {
		return createdTime;
	}

	@Override
	public ListModel getPricesModel() {
		return firstOrder.getPricesModel();
	}

	@Override
	public boolean isPending() {
		return state.isPending();
	}

	@Override
	public boolean isComplete() {
		return state.isCompleted();
	}

	@Override
	public char getStateCode() {
		return firstOrder.getStateCode();
	}

	@Override
	public ListModel getPriceModel() {
		return getPricesModel();
	}

	@Override
	public AbstractList<Order> getSubObjects() {
		// A live view over the two children; its size is fixed at 2.
		return new AbstractList<Order>() {
			@Override
			public Order get(int index) {
				return getOrders().get(index);
			}

			@Override
			public int size() {
				return 2;
			}
		};
	}

	@Override
	public int getSubObjectCount() {
		return 2;
	}

	@Override
	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}

	/**
	 * Its two orders count in positions, not the pair.
	 */
	@Override
	public boolean affectsPosition() {
		return false;
	}

	@Override
	public boolean canSendToMarket() {
		// The pair itself never goes to market; only its two orders do.
		return false;
	}

	@Override
	public String toString() {
		return name;
	}
}
