/*
 * An order specification that also remembers the parent order it is placed for.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * An order placed on behalf of a parent order (e.g. by a broker intervention or an algo).
 */
public class ChildOrderSpecification extends OrderSpecification {

	private final Order parentOrder;

	public ChildOrderSpecification(Order parentOrder, Side side, Tradable tradable, TraderAccount traderAccount,
			OrderType orderType, Price price, Price price2, int lots, int openClose, Date gtd, String userReference) {
		// Always active, since the inactive flag passed up is false; the parent is stored as
		// given, null included.
		super(side, tradable, traderAccount, orderType, price, price2, lots, false, openClose, gtd, userReference);
		this.parentOrder = parentOrder;
	}

	public Order getParentOrder() {
		return parentOrder;
	}
}
