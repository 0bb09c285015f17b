/*
 * Copies an order's data field by field from its previous state and changes only the state code,
 * to cancel pending or amend pending. It keeps the previous data object and the amendment, so
 * callers can return to the first or carry out the second once the host answers.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;

/**
 * The state of an order while a cancel (state 9) or an amendment (state 10) is on its way to the
 * host: the order's previous data, shown as pending, kept to go back to if the host refuses.
 */
public class PendingOrderState extends OrderData {

	private final OrderData previousState;
	private final OrderAmendment amendment;

	/**
	 * A cancel on its way.
	 */
	public PendingOrderState(OrderData previous) {
		this(previous, null);
	}

	/**
	 * An amendment on its way (a cancel when the amendment is null).
	 */
	public PendingOrderState(OrderData previous, OrderAmendment amendment) {
		this.previousState = previous;
		this.amendment = amendment;
		// Only the fields listed here are copied; any other OrderData field keeps its default.
		this.patsId = previous.getPATSId();
		this.exchangeOrderId = previous.getExchangeOrderId();
		this.clientOrderId = previous.getClientOrderId();
		this.user = previous.getUser();
		this.traderAccount = previous.getTraderAccount();
		this.orderType = previous.getOrderType();
		this.price = previous.getPrice();
		this.price2 = previous.getPrice2();
		this.lots = previous.getLots();
		this.actualLots = previous.getActualLots();
		this.filledLots = previous.getFilledLots();
		this.openClose = previous.getOpenClose();
		this.reference = previous.getReference();
		this.bigReference = previous.getBigReference();
		this.reason = previous.getReason();
		this.timeInForce = previous.getTimeInForce();
		this.gtd = previous.getGTD();
		this.startTime = previous.getStartTime();
		this.timeHostReceived = previous.getTimeHostReceived();
		this.timeExchangeReceived = previous.getTimeExchangeReceived();
		this.timeExchangeAck = previous.getTimeExchangeAck();
		// The amendment alone picks the code: null means a cancel is on its way.
		this.orderState = amendment == null ? CANCEL_PENDING_STATE : AMEND_PENDING_STATE;
	}

	public OrderData getPreviousState() {
		return previousState;
	}

	public OrderAmendment getAmendment() {
		return amendment;
	}
}
