/*
 * Builds the reason attached to a cancel from whatever caused it. The cancel then carries the same
 * client id, price injection model and regulatory fields as its cause.
 */
package com.peltalor.api;

/**
 * Why an order is cancelled: the request's client order id, price injection model and MiFID II
 * data, taken from the amendment, action or order that caused the cancel.
 */
public class CancelReason extends OrderActionReason {

	/**
	 * A cancel caused by an amendment (e.g. an amend the exchange cannot do in place).
	 */
	public CancelReason(OrderAmendment amendment) {
		super(amendment.getClientOrderId(), amendment.getApim(), amendment.getAutomatedPriceInjectionModelUser(),
				amendment.getInvestmentDecision(), amendment.getCommodityDerInd(), amendment.getAncillaryTrading());
	}

	/**
	 * A cancel caused by another action on the order; its values are kept.
	 */
	public CancelReason(OrderActionReason reason) {
		super(reason);
	}

	/**
	 * A cancel of the order on its own account; the order's MiFID II data go with it.
	 */
	public CancelReason(Order order) {
		// No client id or price injection model of its own; the order and its strategy must not be
		// null.
		super(null, null, null, order.getStrategy().getInvestmentDecision(), order.getStrategy().getCommodityDerInd(),
				order.getStrategy().getAncillaryTrading());
	}

	/**
	 * Used by subclasses such as client requests; the three regulatory fields stay null.
	 */
	protected CancelReason(String clientOrderId, PriceInjectionModel apim, String apimUser) {
		super(clientOrderId, apim, apimUser, null, null, null);
	}
}
