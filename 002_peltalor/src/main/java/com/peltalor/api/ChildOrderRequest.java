/*
 * Describes a child order for a strategy leg, with three extra settings the caller sets after
 * construction. Each starts as false or zero until it is set.
 */
package com.peltalor.api;

import java.util.Date;

/**
 * A child order asked for by the owner of a strategy leg, which then handles the events of the
 * child. A principal child trades for the strategy's principal account.
 */
public class ChildOrderRequest extends OrderSpecification {

	private boolean principal;
	private boolean flag;
	/**
	 * Zero until set, which is none of the state codes defined in OrderData.
	 */
	private int stateCode;

	public ChildOrderRequest(OrderEventHandler eventHandler, Side side, Tradable tradable,
			TraderAccount traderAccount, OrderType orderType, Price price, Price price2, int lots, int openClose,
			Date gtd, String userReference) {
		// Children are always built active: the inactive argument passed to the superclass is
		// fixed at false.
		super(side, tradable, traderAccount, orderType, price, price2, lots, false, openClose, gtd, userReference);
	}

	public boolean isPrincipal() {
		return principal;
	}

	public void setPrincipal(boolean principal) {
		this.principal = principal;
	}

	public boolean getFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * The order state the child starts in (see {@link OrderData}).
	 */
	public int getStateCode() {
		return stateCode;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
}
