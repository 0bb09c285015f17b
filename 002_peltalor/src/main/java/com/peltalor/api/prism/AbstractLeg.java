/*
 * Base for an order that a prism runs itself. It holds the leg's data, which updateOrder replaces,
 * and fires filled-lots and state changes to listeners. It also holds the market orders placed for
 * the leg, and the list of amendments asked of it. Most queries answer from the current data, so
 * updateOrder must have been called before they are used. An amendment is recorded here and only
 * its references, user and possibly account are passed on to open sub-orders.
 */
package com.peltalor.api.prism;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.util.ListModelImpl;
import com.peltalor.util.ObservableModel;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * An order that a prism works on its own: it keeps its data (replaced by {@link #updateOrder}),
 * the orders placed for it on the market (its sub-orders) and the amendments asked of it.
 */
abstract class AbstractLeg<T extends Tradable> extends ObservableModel implements Order {

	protected T tradable;
	/**
	 * Filled by subclasses, and returned as it is by getSubObjects, so callers see and can change
	 * this very list.
	 */
	protected final ArrayList<Order> subOrders = new ArrayList<Order>();
	protected OrderData data;
	private final Side side;
	private final PrismContext context;
	private final Date createdTime = new Date();
	/**
	 * The same model is returned on every call; each applied amendment is appended to it.
	 */
	private final DefaultListModel amendments = new DefaultListModel();

	@SuppressWarnings("unchecked")
	AbstractLeg(OrderSpecification request, PrismContext context) {
		// Unchecked cast: the request's tradable must really be a T, or a later use of the typed
		// value fails.
		this.tradable = (T) request.getTradable();
		this.side = request.getSide();
		this.context = context;
	}

	/**
	 * Null until the first updateOrder; every query below that reads it needs that call first.
	 */
	OrderData getOrderData() {
		return data;
	}

	/**
	 * Takes the new data and tells the listeners of a change of filled lots and state.
	 */
	protected void updateOrder(OrderData newData) {
		OrderData old = data;
		data = newData;
		// The first update fires nothing, since there is no old value to compare with.
		if (old != null) {
			firePropertyChange(FILLED_LOTS_PROPERTY, old.getFilledLots(), newData.getFilledLots());
			firePropertyChange(STATE_PROPERTY, old.getOrderState(), newData.getOrderState());
		}
	}

	/**
	 * Records a user's amendment and passes its references (and its account, unless the leg keeps
	 * its own) on to the open sub-orders; their lots and prices stay with the prism.
	 */
	protected void applyAmendment(OrderAmendment amendment, boolean keepAccount, OrderManager orderManager)
			throws OrderException {
		amendments.addElement(amendment);
		// Price and price2 are null and lots and clip size are unchanged, so the child amendment
		// changes only the account (unless it is kept), the reference, the big reference and the
		// user.
		OrderAmendment childAmendment = new OrderAmendment(keepAccount ? null : amendment.getTraderAccount(), null,
				OrderAmendment.LOTS_UNCHANGED, OrderAmendment.CLIP_SIZE_UNCHANGED, amendment.getReference());
		childAmendment.setBigReference(amendment.getBigReference());
		childAmendment.setUser(amendment.getUser());
		for (Order order : subOrders) {
			// Completed sub-orders are skipped. An OrderException from one amendment stops the
			// loop, leaving later sub-orders unchanged, after the amendment was already recorded.
			if (!order.getStrategy().isCompleted()) {
				orderManager.amendOrder(order, childAmendment, true);
			}
		}
	}

	/**
	 * Open to the other orders of the prism.
	 */
	@Override
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		super.firePropertyChange(propertyName, oldValue, newValue);
	}

	public Side getBuySell() {
		return getSide();
	}

	public ListModel getFills() {
		return getFillModel();
	}

	/**
	 * A rejected leg cannot be triggered.
	 */
	public boolean isTriggerFailed() {
		return getOrderData().getOrderState() == OrderData.REJECTED_STATE;
	}

	public String getDisplayName() {
		return getOrderData().getPATSId();
	}

	@Override
	public OrderType getType() {
		return getOrderData().getOrderType();
	}

	@Override
	public T getTradable() {
		return tradable;
	}

	@Override
	public Order getParentOrder() {
		return context.getParentOrder();
	}

	@Override
	public OrderData getStrategy() {
		return getOrderData();
	}

	@Override
	public Side getSide() {
		return side;
	}

	@Override
	public ListModel getAmendmentsModel() {
		return amendments;
	}

	@Override
	public boolean isAmendable() {
		return getOrderData().canAmend();
	}

	@Override
	public boolean isCancellable() {
		return getOrderData().canCancel();
	}

	@Override
	public boolean isLive() {
		return !getOrderData().isCompleted() && !getOrderData().isInactive();
	}

	@Override
	public Date getCreatedTime() {
		return createdTime;
	}

	@Override
	public ListModel getPricesModel() {
		return getPriceModel();
	}

	/**
	 * The prices of the sub-orders, one after the other.
	 */
	@Override
	public ListModel getPriceModel() {
		// Each sub-order's whole price model is added in turn, as a fresh list on every call.
		ListModelImpl prices = new ListModelImpl();
		for (Order order : subOrders) {
			prices.add(order.getPriceModel());
		}
		return prices;
	}

	@Override
	public boolean isPending() {
		return getOrderData().isPending();
	}

	@Override
	public boolean isComplete() {
		return getOrderData().isCompleted();
	}

	/**
	 * One letter for the state codes 1 to 10 (queued, sent, working, rejected, cancelled, part
	 * cancelled, part filled, filled, cancel and amend pending), I for inactive, else '?'.
	 */
	@Override
	public char getStateCode() {
		int state = getOrderData().getOrderState();
		// The inactive check comes first, so an inactive order shows 'I' whatever its code.
		if (getOrderData().isInactive()) {
			return 'I';
		}
		// The code indexes the string from 1: state 3 gives 'W'; 0, 11 and above give '?'.
		return state >= 1 && state <= 10 ? "QSWRCCPFXA".charAt(state - 1) : '?';
	}

	@Override
	public AbstractList<Order> getSubObjects() {
		return subOrders;
	}

	@Override
	public int getSubObjectCount() {
		return subOrders.size();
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
		// Only local inactive orders are excluded; every other state counts, including completed
		// ones.
		return !getOrderData().isLocalInactive();
	}

	/**
	 * The prism sends its orders itself.
	 */
	@Override
	public boolean canSendToMarket() {
		return false;
	}
}
