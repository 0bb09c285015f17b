/*
 * Manages broker intervention orders for one session. An order counts as managed if it was handed
 * over with addOrder or if its type is a broker intervention type. Child specifications are copied
 * into child specifications tied to the parent and placed one by one through the session's order
 * manager. Amending a child passes the amendment on to the parent, but only while the parent's
 * state allows amendment.
 */
package com.peltalor.api.japi;

import com.peltalor.api.BrokerInterventionHandler;
import com.peltalor.api.BrokerInterventionManager;
import com.peltalor.api.ChildOrderSpecification;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Broker intervention (entitlement 26): orders of a broker intervention type are worked by the
 * broker, who places child orders under them. The manager keeps the orders it manages out of the
 * session's own order lists, places children for a parent, and amends the parent along with a
 * child.
 */
public class AlgoBrokerInterventionManager implements BrokerInterventionManager, BrokerInterventionHandler {

	private final JSession session;
	/**
	 * This set may be read while orders are added from other threads; copy-on-write iteration
	 * never fails on concurrent change, and a second add of the same order has no effect.
	 */
	private final Set<JOrder> managed = new CopyOnWriteArraySet<JOrder>();

	public AlgoBrokerInterventionManager(JSession session) {
		this.session = session;
	}

	/**
	 * Orders of a broker intervention type, and those handed over, are managed here.
	 */
	@Override
	public boolean isManaged(Order order) {
		// The type is checked for null first, so an order with no type is managed only if it was
		// added explicitly.
		return managed.contains(order) || (order.getType() != null && order.getType().isBrokerIntervention());
	}

	public void addOrder(JOrder order) {
		managed.add(order);
	}

	/**
	 * Places the specifications as children of the parent.
	 */
	public void submitOrders(Order parent, List<OrderSpecification> specs) throws OrderException {
		for (OrderSpecification spec : specs) {
			// Every field of the caller's specification is copied, so the child carries the same
			// side, tradable, account, type, both prices, lots, open/close, good-till date and
			// reference, but has this parent attached.
			ChildOrderSpecification child = new ChildOrderSpecification(parent, spec.getSide(), spec.getTradable(),
					spec.getTraderAccount(), spec.getOrderType(), spec.getPrice(), spec.getPrice2(), spec.getLots(),
					spec.getOpenClose(), spec.getGoodTillDate(), spec.getReference());
			// The constructor takes no user, so the user is copied separately before the child is
			// placed.
			child.setUser(spec.getUser());
			// Children are placed in list order; if one placement throws, the loop stops and the
			// children already placed stay placed.
			session.getOrderManager().placeOrder(child);
		}
	}

	/**
	 * A child amended under a broker intervention parent amends the parent as well, while the
	 * parent can be amended.
	 */
	@Override
	public void amendParent(Order parent, OrderAmendment amendment, OrderType childType) throws OrderException {
		if (parent.getStrategy().canAmend()) {
			// The same amendment object the child received is applied to the parent.
			session.getOrderManager().amendOrder(parent, amendment, true);
		}
	}
}
