/*
 * Holds the immutable request data shared by cancels and other order actions. Subclasses choose
 * which values are filled, and the copy constructor lets one reason be carried over to another
 * action.
 */
package com.peltalor.api;

import com.peltalor.util.BooleanFlag;

/**
 * Who asked for an action on an order (cancel, activate, deactivate) and the MiFID II data that
 * goes with the request. Values not given are null.
 */
public class OrderActionReason implements OrderCancel {

	private final String clientOrderId;
	private final PriceInjectionModel apim;
	private final String apimUser;
	private final String investmentDecision;
	private final BooleanFlag commodityDerInd;
	private final BooleanFlag ancillaryTrading;

	/**
	 * Protected, so only subclasses build reasons; any argument may be null.
	 */
	protected OrderActionReason(String clientOrderId, PriceInjectionModel apim, String apimUser,
			String investmentDecision, BooleanFlag commodityDerInd, BooleanFlag ancillaryTrading) {
		this.clientOrderId = clientOrderId;
		this.apim = apim;
		this.apimUser = apimUser;
		this.investmentDecision = investmentDecision;
		this.commodityDerInd = commodityDerInd;
		this.ancillaryTrading = ancillaryTrading;
	}

	/**
	 * A copy of another reason.
	 */
	protected OrderActionReason(OrderActionReason other) {
		// Copies field by field, so the BooleanFlag and PriceInjectionModel references are shared,
		// not duplicated.
		this(other.clientOrderId, other.apim, other.apimUser, other.investmentDecision, other.commodityDerInd,
				other.ancillaryTrading);
	}

	@Override
	public String getClientOrderId() {
		return clientOrderId;
	}

	@Override
	public PriceInjectionModel getApim() {
		return apim;
	}

	@Override
	public String getApimUser() {
		return apimUser;
	}

	/**
	 * These three are not part of OrderCancel, so code holding only that interface cannot reach
	 * them.
	 */
	public String getInvestmentDecision() {
		return investmentDecision;
	}

	public BooleanFlag getCommodityDerInd() {
		return commodityDerInd;
	}

	public BooleanFlag getAncillaryTrading() {
		return ancillaryTrading;
	}
}
