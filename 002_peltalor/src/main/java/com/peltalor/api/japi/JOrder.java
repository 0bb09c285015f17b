/*
 * Holds one session order and its current state object, which each host report or local action
 * replaces. setStrategy is the single point where the state changes: it records new prices and
 * fires the property changes. applyHostState sends one held amendment each time the host leaves
 * the order neither pending nor completed, and drops all held amendments once the order is
 * completed. Fills arrive through addFill and updateFill, and the order also serves as a leaf node
 * with no sub-orders in the order tree.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Fill;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderNode;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderState;
import com.peltalor.api.OrderType;
import com.peltalor.api.Price;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.stas.StasOrder;
import com.peltalor.util.ObservableModel;

import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * An order of a session sent to (or held for) the host. Its state is an {@link OrderData}: first
 * a {@link QueuedOrderState}, then what the host reports ({@link JOrderInfo}), with a
 * {@link PendingOrderState} while a cancel or amendment is on its way. Every state change is told
 * to the order's listeners as the "state" and "orderInfo" properties (and "filledLots" when the
 * filled lots change). Amendments asked for while one is pending are
 * held and sent, one at a time, once the host has answered.
 */
public class JOrder extends ObservableModel implements Order, OrderNode {

	private static final Logger logger = Logger.getLogger(JOrder.class);

	private final JSession session;
	private final Tradable tradable;
	private final Side side;
	private final OrderType type;
	/**
	 * The creation time is set when the object is built, not taken from the host.
	 */
	private final Date createdTime = new Date();

	/**
	 * The state is always replaced whole and never changed in place, so readers see either the old
	 * state or the new one.
	 */
	private volatile OrderData strategy;
	private volatile Order parentOrder;
	private volatile JOrder linkedOrder;
	private volatile boolean ocoChild;
	private volatile StasOrder stasOrder;

	private final DefaultListModel<Fill> fills = new DefaultListModel<Fill>();
	/**
	 * This is the history of held amendments only; it is appended to by queueAmendment and never
	 * cleared.
	 */
	private final DefaultListModel<OrderAmendment> amendments = new DefaultListModel<OrderAmendment>();
	/**
	 * Each price the order has had is appended when it changes, starting with the price in the
	 * specification.
	 */
	private final DefaultListModel<Price> prices = new DefaultListModel<Price>();
	/**
	 * Access to this queue is guarded by synchronizing on the queue itself.
	 */
	private final LinkedList<OrderAmendment> queuedAmendments = new LinkedList<OrderAmendment>();

	/**
	 * An order placed with the given specification under the given PATS id; the session's order
	 * manager finds it by that id.
	 */
	public JOrder(JSession session, OrderSpecification spec, String patsId) {
		this.session = session;
		this.tradable = spec.getTradable();
		this.side = spec.getSide();
		this.type = spec.getOrderType();
		this.strategy = new QueuedOrderState(spec, patsId);
		if (spec.getPrice() != null) {
			prices.addElement(spec.getPrice());
		}
		// Without a session, a manager or an id, the order is not registered, and the manager's
		// lookup by PATS id will not find it.
		if (session != null && session.getOrderManager() != null && patsId != null) {
			session.getOrderManager().registerOrder(patsId, this);
		}
	}

	// ------------------ state

	@Override
	public OrderData getStrategy() {
		return strategy;
	}

	/**
	 * Takes a new state and tells the listeners.
	 */
	public void setStrategy(OrderData newState) {
		OrderData old = strategy;
		strategy = newState;
		// A price is appended only when it differs from the previous state's price, so A, A, B
		// records A then B, while A, B, A records all three.
		if (newState.getPrice() != null && (old == null || !newState.getPrice().equals(old.getPrice()))) {
			prices.addElement(newState.getPrice());
		}
		firePropertyChange(STATE_PROPERTY, old, newState);
		firePropertyChange(ORDERINFO_PROPERTY, old, newState);
		// Filled lots are fired only when they change; a first state is reported as a change from
		// 0.
		if (old == null || old.getFilledLots() != newState.getFilledLots()) {
			firePropertyChange(FILLED_LOTS_PROPERTY, old == null ? 0 : old.getFilledLots(), newState.getFilledLots());
		}
	}

	/**
	 * Takes the state the host reports; when no request is pending any more, the next held
	 * amendment is sent.
	 */
	public void applyHostState(OrderData hostState) {
		setStrategy(hostState);
		// A state still pending keeps the held amendments waiting for the next report.
		if (!hostState.isPending() && !hostState.isCompleted()) {
			sendNextAmendment();
		} else if (hostState.isCompleted()) {
			synchronized (queuedAmendments) {
				// A completed order cannot be amended, so its held amendments are discarded.
				queuedAmendments.clear();
			}
		}
	}

	private void sendNextAmendment() {
		OrderAmendment next;
		synchronized (queuedAmendments) {
			// The amendment is taken off the queue under the lock, but the lock is released before
			// the order manager is called.
			next = queuedAmendments.poll();
		}
		if (next != null) {
			try {
				session.getOrderManager().amendOrder(this, next);
			} catch (OrderException e) {
				logger.error("Held amendment of " + strategy.getPATSId() + " refused: " + e.getMessage());
				// When an amendment is refused, the next one is tried at once, repeating until one
				// is accepted or the queue is empty.
				sendNextAmendment();
			}
		}
	}

	/**
	 * A state replacing the queued state, e.g. when a held order is sent again.
	 */
	public void setQueuedState(QueuedOrderState state, Tradable forTradable) {
		setStrategy(state);
	}

	public void fireStateChange() {
		firePropertyChange(STATE_PROPERTY, null, strategy);
	}

	/**
	 * Holds the order back on the client (state 41) or releases it (queued again).
	 */
	public void setLocalInactive(boolean localInactive) {
		OrderData current = strategy;
		// The new queued state is built from the current one and keeps the same PATS id.
		QueuedOrderState state = new QueuedOrderState(current, this, localInactive, current.getPATSId());
		setStrategy(state);
	}

	public boolean isQueued() {
		// Both the state class and the state code must say queued.
		return strategy instanceof QueuedOrderState && strategy.getOrderState() == OrderData.QUEUED_STATE;
	}

	public boolean isAmendPending() {
		return strategy.getOrderState() == OrderData.AMEND_PENDING_STATE;
	}

	/**
	 * Holds an amendment until the pending one is answered.
	 */
	public void queueAmendment(OrderAmendment amendment) {
		synchronized (queuedAmendments) {
			queuedAmendments.add(amendment);
		}
		// Besides waiting in the queue, the amendment is recorded in the amendments model shown to
		// users.
		amendments.addElement(amendment);
	}

	/**
	 * A deactivation asked for while an amendment is pending is dropped: the order stays active
	 * and its held amendments are sent as usual.
	 */
	public void keepActive() {
		// The state is not changed; the current state is only fired again so that listeners
		// refresh.
		fireStateChange();
	}

	/**
	 * The order is refused locally (e.g. the host is not connected): nothing of it is working.
	 */
	public void reject(String reason) {
		// The rest of the current state is kept, with the state set to rejected and the reason
		// attached.
		setStrategy(new JOrderInfo(strategy, OrderData.REJECTED_STATE, reason));
	}

	/**
	 * A queued order that can no longer be sent is marked refused.
	 */
	public void markRejected(String reason) {
		reject(reason);
		// After the rejection, the order manager is told to refresh its lists for this order.
		session.getOrderManager().refreshOrderLists(this);
	}

	// ------------------ links

	public void setStasOrder(StasOrder stasOrder) {
		this.stasOrder = stasOrder;
	}

	/**
	 * The PATS id the order was sent to the host with.
	 */
	public String getStasPatsId() {
		// The volatile field is read once, so the null check and the use see the same object;
		// before a host order is linked, the state's id is used.
		StasOrder so = stasOrder;
		return so != null ? so.getPatsId() : strategy.getPATSId();
	}

	public void setOrderListener(PropertyChangeListener listener) {
		// A null listener is ignored.
		if (listener != null) {
			addPropertyChangeListener(listener);
		}
	}

	public void setOcoChild(boolean ocoChild) {
		this.ocoChild = ocoChild;
	}

	public void setParentOrder(Order parent) {
		this.parentOrder = parent;
	}

	/**
	 * The order this one is linked to by the host (e.g. the other side of a group).
	 */
	public void setLinkedOrder(JOrder linked) {
		this.linkedOrder = linked;
	}

	// ------------------ fills

	public void addFill(JFill fill) {
		fills.addElement(fill);
		firePropertyChange(FILLS_PROPERTY, null, fill);
	}

	/**
	 * Replaces the fill with the same id by its new version (or adds it).
	 */
	public void updateFill(Fill fill) {
		for (int i = 0; i < fills.getSize(); i++) {
			// Fills are matched by id; the first fill with the same id is replaced in place.
			if (fills.getElementAt(i).getId().equals(fill.getId())) {
				fills.setElementAt(fill, i);
				firePropertyChange(FILLS_PROPERTY, null, fill);
				return;
			}
		}
		fills.addElement(fill);
		firePropertyChange(FILLS_PROPERTY, null, fill);
	}

	// ------------------ Order

	@Override
	public OrderType getType() {
		return type;
	}

	@Override
	public Tradable getTradable() {
		return tradable;
	}

	@Override
	public Order getParentOrder() {
		return parentOrder;
	}

	@Override
	public Side getSide() {
		return side;
	}

	// ------------------ OrderNode: an order is a node of its own order tree, under its parent

	public String getId() {
		return strategy.getPATSId();
	}

	public OrderNode getParent() {
		// The parent is returned only when it is also an order node; otherwise the result is null.
		return parentOrder instanceof OrderNode ? (OrderNode) parentOrder : null;
	}

	public OrderNode getGroup() {
		return null;
	}

	public OrderType getOrderType() {
		return type;
	}

	public OrderState getState() {
		return strategy;
	}

	@Override
	public ListModel getFillModel() {
		return fills;
	}

	@Override
	public ListModel getAmendmentsModel() {
		return amendments;
	}

	@Override
	public boolean isAmendable() {
		return strategy.canAmend();
	}

	@Override
	public boolean isCancellable() {
		return strategy.canCancel();
	}

	@Override
	public boolean isLive() {
		// A completed or inactive order is not live.
		return !strategy.isCompleted() && !strategy.isInactive();
	}

	@Override
	public Date getCreatedTime() {
		return createdTime;
	}

	@Override
	public ListModel getPricesModel() {
		return prices;
	}

	/** The order's fills, as the positions and conditional orders read this model. */
	@Override
	public ListModel getPriceModel() {
		return fills;
	}

	@Override
	public boolean isPending() {
		return strategy.isPending();
	}

	@Override
	public boolean isComplete() {
		return strategy.isCompleted();
	}

	/**
	 * One letter for the state: Q queued, S sent, W working, R rejected, C cancelled, P part
	 * filled, F filled, X cancel pending, A amend pending, I inactive.
	 */
	@Override
	public char getStateCode() {
		switch (strategy.getOrderState()) {
		case OrderData.QUEUED_STATE:
			return 'Q';
		case OrderData.SENT_STATE:
			return 'S';
		case OrderData.WORKING_STATE:
			return 'W';
		case OrderData.REJECTED_STATE:
			return 'R';
		case OrderData.CANCELLED_STATE:
		// Both kinds of cancel show as C and both kinds of inactive show as I; any other state
		// shows as '?'.
		case OrderData.BALANCE_CANCELLED_STATE:
			return 'C';
		case OrderData.PART_FILLED_STATE:
			return 'P';
		case OrderData.FILLED_STATE:
			return 'F';
		case OrderData.CANCEL_PENDING_STATE:
			return 'X';
		case OrderData.AMEND_PENDING_STATE:
			return 'A';
		case OrderData.REMOTE_INACTIVE_STATE:
		case OrderData.LOCAL_INACTIVE_STATE:
			return 'I';
		default:
			return '?';
		}
	}

	@Override
	public AbstractList<Order> getSubObjects() {
		return new AbstractList<Order>() {
			@Override
			public Order get(int index) {
				// The list is always empty, so get always throws IndexOutOfBoundsException.
				return Collections.<Order>emptyList().get(index);
			}

			@Override
			public int size() {
				return 0;
			}
		};
	}

	@Override
	public int getSubObjectCount() {
		return 0;
	}

	@Override
	public ExpiryStatus getExpiryStatus() {
		return ExpiryStatus.VALID;
	}

	/**
	 * Held (local inactive) orders do not count in positions.
	 */
	@Override
	public boolean affectsPosition() {
		// Only orders held locally are left out; orders inactive at the host still count.
		return !strategy.isLocalInactive();
	}

	/**
	 * A live priced order of an exchange that has market orders (type 1) can be sent at market.
	 */
	@Override
	public boolean canSendToMarket() {
		// The order must be live and not pending, its type must need at least one price, and its
		// tradable's exchange must define order type id 1.
		return isLive() && !strategy.isPending() && type != null && type.getNumPricesReqd() > 0
				&& tradable.getExchange() != null && tradable.getExchange().getOrderType(1) != null;
	}

	@Override
	public String toString() {
		return "JOrder " + strategy.getPATSId() + " " + side + " " + strategy.getLots() + " " + tradable;
	}
}
