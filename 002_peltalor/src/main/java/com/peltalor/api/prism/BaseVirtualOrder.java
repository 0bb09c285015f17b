/*
 * Base for virtual orders whose fill list is the model of their legs' fills. Subclasses supply the
 * leg orders, the leg and sub-order models, the stop flag and the tag. The constructor takes the
 * placement context from the parent once and keeps it.
 */
package com.peltalor.api.prism;

import com.peltalor.api.LegOrder;
import com.peltalor.api.Order;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.Tradable;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

/**
 * An order of a prism that is worked through the orders of its legs (its children): its fills
 * are those of its legs.
 */
abstract class BaseVirtualOrder<T extends Tradable> extends AbstractLeg<T> {

	/**
	 * An alias of the inherited subOrders list, not a copy, so adding through either name changes
	 * both.
	 */
	protected final List<Order> children = subOrders;

	/** The context the legs of this order are placed in. */
	protected final PrismContext orderDefaults;

	BaseVirtualOrder(OrderSpecification order, OrderParent parent) {
		super(order, parent.getContext());
		this.orderDefaults = parent.getContext();
	}

	/**
	 * Takes the state without telling the listeners; the order tells them itself.
	 */
	protected void applyState(ChildState state) {
		// getOrderData casts data back to ChildState, so whatever is stored here is what it
		// returns.
		data = state;
	}

	@Override
	ChildState getOrderData() {
		return (ChildState) data;
	}

	@Override
	public ListModel getFillModel() {
		return getLegModel();
	}

	public abstract ArrayList<? extends LegOrder> getLegOrders();

	/** The fills of the legs. */
	public abstract ListModel getLegModel();

	public abstract ListModel getSubModel();

	public abstract boolean isStopped();

	public abstract String getTag();
}
