/*
 * Base of conditional orders that work through child orders of their own. Subclasses supply
 * getLegs, and this class derives from it the cancelling, the sequence numbers, the sub-object
 * list and their count. It keeps the amendments the subclass records. It reports itself as neither
 * pending, position-affecting nor sendable, leaving those to the legs.
 */
package com.peltalor.tools.conditional.orderManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;

import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderSpecification;

/**
 * A conditional order made of orders it sends itself (its legs). The legs affect the position; the
 * conditional order is live until it completes.
 */
public abstract class LeggedConditionalOrder extends ConditionalOrder {

	/**
	 * Grows by one entry per recordAmendment; nothing here removes entries.
	 */
	private final DefaultListModel amendments = new DefaultListModel();

	protected LeggedConditionalOrder(OrderSpecification spec, String id, ConditionalOrderManager manager, int amendability) {
		super(spec, id, manager, amendability);
	}

	/**
	 * The legs sent so far, in the order they were sent.
	 */
	protected abstract List<Order> getLegs();

	/**
	 * Cancels every leg still working.
	 */
	protected void cancelOpenLegs() throws OrderException {
		for (Order o : getLegs())
			if (!o.getStrategy().isCompleted())
				orderManager.cancelOrder(o);
	}

	protected void recordAmendment(OrderAmendment amendment) {
		amendments.addElement(amendment);
	}

	@Override
	protected long[] getSequences() {
		List<Order> legs = getLegs();
		// One sequence per leg, in getLegs order.
		long[] result = new long[legs.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = legs.get(i).getStrategy().getSequence();
		return result;
	}

	public AbstractList<Order> getSubObjects() {
		// A fresh copy on each call, so callers cannot change the legs through it.
		return new ArrayList<Order>(getLegs());
	}

	public int getSubObjectCount() {
		return getLegs().size();
	}

	public ListModel getAmendmentsModel() {
		return amendments;
	}

	public ListModel getPricesModel() {
		// The conditional order's own price model, not that of a leg.
		return getPriceModel();
	}

	public boolean isLive() {
		return !getStrategy().isCompleted();
	}

	public boolean isPending() {
		return false;
	}

	public boolean affectsPosition() {
		return false;
	}

	public boolean canSendToMarket() {
		return false;
	}
}
