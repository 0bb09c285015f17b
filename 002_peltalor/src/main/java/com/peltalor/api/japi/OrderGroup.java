/*
 * Presents several JOrder objects as one parent Order. The constructor adopts each child, listens
 * to its state property and registers the group with the order manager under its name. Each child
 * state change builds a fresh GroupState from all the children, fires the group's own state change
 * with the old and new snapshots, and asks the manager to refresh its order lists. Most queries
 * answer from the specification, from that snapshot, or from the first child. cancel walks the
 * children and cancels each one whose state still allows it.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * Orders sent to the host as one group (the two sides of an OCO group of types 42 to 46), listed
 * as one order whose sub orders they are. The group's state is worked out from its orders (see
 * {@link GroupState}).
 */
public class OrderGroup extends ObservableModel implements Order, PropertyChangeListener {

	private final JSession session;
	private final OrderSpecification spec;
	private final List<JOrder> orders;
	private final String name;
	private final Date createdTime = new Date();
	/**
	 * Replaced as a whole on every child change and never edited in place; volatile makes the
	 * newest snapshot visible to threads other than the one that built it.
	 */
	private volatile OrderData state;

	public OrderGroup(JSession session, OrderSpecification spec, List<JOrder> orders, int baseOrderType, String name) {
		this.session = session;
		this.spec = spec;
		// The caller's list is copied, so later changes to it neither add nor drop children here;
		// getSubObjects and the state rebuilds read only this copy.
		this.orders = new ArrayList<JOrder>(orders);
		this.name = name;
		for (JOrder o : this.orders) {
			o.setParentOrder(this);
			// Only state changes trigger a rebuild; a child event under any other property name
			// does not reach propertyChange through this registration.
			o.addPropertyChangeListener(STATE_PROPERTY, this);
		}
		// The first snapshot is built before the group is handed to the manager, so getStrategy
		// already has a value at that point.
		state = new GroupState(name, spec, this.orders);
		session.getOrderManager().registerParentOrder(name, this);
	}

	/**
	 * A sub order changed: the group's state is worked out again.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// The previous snapshot is kept so the fired event carries both old and new values.
		OrderData old = state;
		state = new GroupState(name, spec, orders);
		firePropertyChange(STATE_PROPERTY, old, state);
		session.getOrderManager().refreshOrderLists(this);
	}

	/**
	 * Cancels every sub order that can still be cancelled.
	 */
	public void cancel(JOrderManager manager) throws OrderException {
		for (JOrder o : orders) {
			// Children that cannot be cancelled are skipped rather than failing the group. An
			// OrderException from one child leaves the loop, so children after it are not
			// cancelled.
			if (o.getStrategy().canCancel()) {
				manager.cancelOrderDefault(o);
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

	/**
	 * The fills of all sub orders.
	 */
	@Override
	public ListModel getFillModel() {
		// A new model is built on every call, so it is a snapshot: fills arriving later do not
		// appear in it. For two children with 2 and 3 fills, it holds 5 entries, the first child's
		// fills first.
		DefaultListModel<Object> fills = new DefaultListModel<Object>();
		for (JOrder o : orders) {
			ListModel f = o.getFillModel();
			for (int i = 0; i < f.getSize(); i++) {
				fills.addElement(f.getElementAt(i));
			}
		}
		return fills;
	}

	@Override
	public ListModel getAmendmentsModel() {
		return new DefaultListModel<Object>();
	}

	/**
	 * Sub orders of a group are not amended one by one.
	 */
	@Override
	public boolean isAmendable() {
		return false;
	}

	@Override
	public boolean isCancellable() {
		return state.canCancel();
	}

	@Override
	public boolean isLive() {
		return !state.isCompleted() && !state.isInactive();
	}

	@Override
	public Date getCreatedTime() {
		return createdTime;
	}

	@Override
	public ListModel getPricesModel() {
		// Takes the prices of the first child only, so the group must have at least one order; an
		// empty group throws here.
		return orders.get(0).getPricesModel();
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
		// The letter comes from the first child's state, not from the group snapshot.
		return orders.get(0).getStateCode();
	}

	@Override
	public ListModel getPriceModel() {
		return getPricesModel();
	}

	@Override
	public AbstractList<Order> getSubObjects() {
		// A read-only live view over the copied list; add and set are not overridden, so
		// AbstractList's default throws UnsupportedOperationException for them.
		return new AbstractList<Order>() {
			@Override
			public Order get(int index) {
				return orders.get(index);
			}

			@Override
			public int size() {
				return orders.size();
			}
		};
	}

	@Override
	public int getSubObjectCount() {
		return orders.size();
	}

	@Override
	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}

	/**
	 * The sub orders count in positions, not the group.
	 */
	@Override
	public boolean affectsPosition() {
		return false;
	}

	@Override
	public boolean canSendToMarket() {
		return false;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The state of a group of orders: filled lots add up; it is working while any order works,
	 * pending while any request is pending, and once all orders are done it is filled if any
	 * order filled all its lots, else cancelled (rejected when all were rejected).
	 */
	static final class GroupState extends OrderData {
		GroupState(String name, OrderSpecification spec, List<? extends Order> orders) {
			patsId = name;
			user = spec.getUser();
			traderAccount = spec.getTraderAccount();
			orderType = spec.getOrderType();
			price = spec.getPrice();
			price2 = spec.getPrice2();
			// Lots come from the group's specification, not from the sum of the children; only
			// filled lots are added up below.
			lots = spec.getLots();
			actualLots = spec.getLots();
			reference = spec.getReference();
			boolean allDone = true;
			boolean anyPending = false;
			boolean allRejected = true;
			boolean anyFilled = false;
			boolean anyInactive = false;
			int filled = 0;
			// With no orders, allDone and allRejected both stay true, so an empty group comes out
			// as rejected.
			for (Order o : orders) {
				OrderData d = o.getStrategy();
				filled += d.getFilledLots();
				allDone &= d.isCompleted();
				anyPending |= d.isPending();
				allRejected &= d.getOrderState() == REJECTED_STATE;
				anyFilled |= d.getOrderState() == FILLED_STATE;
				anyInactive |= d.isInactive();
			}
			filledLots = filled;
			if (allDone) {
				// Two traced cases: one child rejected and one cancelled gives allRejected false
				// and anyFilled false, so the group is cancelled; one child filled and one
				// cancelled gives filled.
				orderState = allRejected ? REJECTED_STATE : anyFilled ? FILLED_STATE : CANCELLED_STATE;
			} else if (anyPending) {
				orderState = orders.isEmpty() ? QUEUED_STATE : pendingState(orders);
			} else if (anyInactive) {
				orderState = LOCAL_INACTIVE_STATE;
			} else {
				// Example: two working children with 1 and 0 filled lots give part filled with
				// filledLots 1; with no fills the group is working.
				orderState = filled > 0 ? PART_FILLED_STATE : WORKING_STATE;
			}
		}

		/**
		 * Returns the state of the first pending child, such as a cancel or amend pending code. A
		 * group's pending state therefore follows the earliest child in list order.
		 */
		private static int pendingState(List<? extends Order> orders) {
			for (Order o : orders) {
				if (o.getStrategy().isPending()) {
					return o.getStrategy().getOrderState();
				}
			}
			return WORKING_STATE;
		}
	}
}
