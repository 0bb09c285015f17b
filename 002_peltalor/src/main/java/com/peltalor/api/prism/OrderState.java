/*
 * Wraps the real market order for a virtual order's lead leg. The constructor places it, adds it
 * to the inherited sub-orders and to the leg status, and listens to it. If placement is refused,
 * it stores a rejected ChildState instead. Later reads go to the market order's data when that
 * order exists, else to the stored state. apply and cancel send amendments and cancels through the
 * session's order manager.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Price;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * The lead order of a virtual order: it places the order on the lead leg's market when made, and
 * passes that order's changes on as its own. Not {@link com.peltalor.api.OrderState}.
 */
class OrderState extends AbstractLeg<Tradable> implements PropertyChangeListener {

	private final PrismVirtualOrder view;
	private final PrismStrategyLeg leadLeg;
	private final OrderManager orderManager;
	/**
	 * Null when placement failed. getOrderData, getFillModel, apply and cancel check it before
	 * touching the market order.
	 */
	private Order order;
	/**
	 * Set by cancel and never cleared; isStopping combines it with completion.
	 */
	private boolean stopping;

	/**
	 * Places the lead order. If the market refuses it, the lead is rejected (state 4) with the
	 * refusal as reason.
	 */
	OrderState(OrderSpecification leadReq, PrismVirtualOrder view, PrismStrategyLeg leadLeg, Session session,
			HotzoneSource riskParams, PrismAlgorithm pricer, String parentOrderId, PrismLegStatus legStatus,
			PrismContext context) {
		super(leadReq, context);
		this.view = view;
		this.leadLeg = leadLeg;
		this.orderManager = session.getOrderManager();
		try {
			order = orderManager.placeOrder(leadReq);
			// Added to the leg status so that this order's lots and fills count toward the leg's
			// totals and its fills update the leg's last fill.
			subOrders.add(order);
			legStatus.addOrder(order);
			order.addPropertyChangeListener(this);
		} catch (OrderException e) {
			// The rejected state has no PATS id. It keeps the request's lots, prices, open/close,
			// good-till date and user.
			ChildState rejected = new ChildState(leadReq, null, leadReq.getOpenClose(), leadReq.getGoodTillDate(), null,
					null, null, parentOrderId, leadReq.getUser());
			rejected.setOrderState(OrderData.REJECTED_STATE);
			rejected.setReason(e.getLocalizedMessage());
			data = rejected;
		}
	}

	@Override
	OrderData getOrderData() {
		// order.getStrategy() supplies the live data of the placed order; data is read only when
		// placement failed.
		return order != null ? order.getStrategy() : data;
	}

	/**
	 * The changes of the market order, as changes of this one.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Relays every property of the market order under the same name. Listeners on the lead,
		// such as the passive handler's filled-lots listener, therefore hear market changes.
		firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
	}

	/**
	 * The lead itself, as the algorithm reads it.
	 */
	@Override
	public OrderState getOrder() {
		return this;
	}

	boolean isCompleted() {
		return getOrderData().isCompleted();
	}

	Price getPrice() {
		return getOrderData().getPrice();
	}

	@Override
	public ListModel getFillModel() {
		// A lead that was never placed returns a new empty model on each call.
		return order != null ? order.getFillModel() : new DefaultListModel();
	}

	/**
	 * The lots the lead is still to fill: the virtual order's lots times the lead ratio, less what
	 * the lead has filled.
	 */
	int getFilledLots() {
		// Example: view lots 3 and lead ratio 2 make a target of 6. With 4 lots filled the result
		// is max(0, 6 - 4) = 2, and a lead filled beyond 6 gives 0.
		return Math.max(0, view.getOrderData().getLots() * leadLeg.getVolumeRatio() - getLeadFilledLots());
	}

	int getLeadFilledLots() {
		return getOrderData().getFilledLots();
	}

	/**
	 * Lots of a request still awaiting the host's answer.
	 */
	int getPendingLots() {
		OrderData d = getOrderData();
		// Example: a pending request of 5 lots with 2 filled gives 3. A request that is not
		// pending gives 0.
		return d.isPending() ? Math.max(0, d.getLots() - d.getFilledLots()) : 0;
	}

	int getWorkingLots() {
		return getOrderData().getWorkingLots();
	}

	/**
	 * Amends the lead so that it works the given lots (above what it has filled) at the price.
	 * @return true when an amendment was sent, false when the lead is unplaced, completed or
	 * already works those lots at that price.
	 */
	boolean apply(int lots, Price price) throws OrderException {
		OrderData d = getOrderData();
		if (order == null || d.isCompleted()) {
			return false;
		}
		// The new lots are added to what has already filled, so the total sent keeps the filled
		// part. Example: 2 filled and lots 3 send a total of 5.
		int total = d.getFilledLots() + lots;
		// Prices are compared with compareTo rather than equals. Two null prices count as the
		// same, but a null price against a set one does not.
		boolean samePrice = price == null ? d.getPrice() == null : d.getPrice() != null && price.compareTo(d.getPrice()) == 0;
		if (total == d.getLots() && samePrice) {
			return false;
		}
		// The amendment carries the new price and the new total lots, and open/close stays
		// unchanged.
		orderManager.amendOrder(order, new OrderAmendment(null, price, null, total, OrderAmendment.OPEN_CLOSE_UNCHANGED), true);
		return true;
	}

	void amend(OrderAmendment amendment, boolean keepAccount, OrderManager orderManager) throws OrderException {
		applyAmendment(amendment, keepAccount, orderManager);
	}

	/**
	 * Cancels the lead order unless it has completed; the lead is stopping until it completes.
	 */
	void cancel(String reason) throws OrderException {
		// Set before the cancel is sent, so it stays set even if cancelOrder throws.
		stopping = true;
		if (order != null && !getOrderData().isCompleted()) {
			orderManager.cancelOrder(order);
		}
	}

	boolean isStopping() {
		return stopping && !getOrderData().isCompleted();
	}
}
