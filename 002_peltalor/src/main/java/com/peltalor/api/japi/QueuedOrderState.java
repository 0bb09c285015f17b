/*
 * Holds the order specification of an order not yet accepted by the host and exposes it as
 * OrderData. The state code is queued or local inactive, depending on the inactive flag. Local
 * changes stay on the client: amend and cancel return new states built from the stored
 * specification instead of sending anything.
 */
package com.peltalor.api.japi;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;

/**
 * The state of an order that the host has not taken yet: it holds the specification the order
 * will be sent with. It is queued (state 1) until sent, or local inactive (state 41) while held
 * back on the client.
 */
public class QueuedOrderState extends OrderData {

	private final OrderSpecification orderSpecification;

	/**
	 * A new order about to be sent with the given PATS id.
	 */
	public QueuedOrderState(OrderSpecification spec, String patsId) {
		this.orderSpecification = spec;
		this.patsId = patsId;
		copy(spec);
		this.orderState = spec.isInactive() ? LOCAL_INACTIVE_STATE : QUEUED_STATE;
	}

	/**
	 * The queued state of an order that already has data, local inactive or queued.
	 */
	public QueuedOrderState(OrderData data, JOrder order, boolean localInactive, String patsId) {
		this.orderSpecification = new OrderSpecification(order.getSide(), order.getTradable(),
				data.getTraderAccount(), data.getOrderType(), data.getPrice(), data.getPrice2(),
				data.getLots() - data.getFilledLots(), localInactive, data.getOpenClose(), data.getGTD(),
				data.getReference());
		this.patsId = patsId;
		this.exchangeOrderId = data.getExchangeOrderId();
		this.clientOrderId = data.getClientOrderId();
		// copy sets lots and actualLots from the specification, which is the open count, and also
		// sets the client order id when the specification has one. It runs before the lines below
		// so they can overwrite those values.
		copy(orderSpecification);
		this.bigReference = data.getBigReference();
		this.filledLots = data.getFilledLots();
		this.lots = data.getLots();
		this.actualLots = data.getLots();
		this.orderState = localInactive ? LOCAL_INACTIVE_STATE : QUEUED_STATE;
	}

	/**
	 * The client order id is overwritten only when the specification carries one; otherwise any id
	 * already set is kept.
	 */
	private void copy(OrderSpecification spec) {
		this.user = spec.getUser();
		this.traderAccount = spec.getTraderAccount();
		this.orderType = spec.getOrderType();
		this.price = spec.getPrice();
		this.price2 = spec.getPrice2();
		this.lots = spec.getLots();
		this.actualLots = spec.getLots();
		this.openClose = spec.getOpenClose();
		this.reference = spec.getReference();
		this.bigReference = spec.getBigReference();
		this.timeInForce = spec.getTimeInForce();
		this.gtd = spec.getGoodTillDate();
		this.startTime = spec.getStartTime();
		if (spec.getClientOrderId() != null) {
			this.clientOrderId = spec.getClientOrderId();
		}
	}

	public OrderSpecification getOrderSpecification() {
		return orderSpecification;
	}

	/**
	 * A cancel asked for before the order went to the host: it waits in state 9 until it can be
	 * sent.
	 */
	public void setOrderStateToCancelPending() {
		this.orderState = CANCEL_PENDING_STATE;
	}

	/**
	 * The held order with the amendment applied (the lots, prices, account and dates it changes).
	 */
	public OrderData amend(OrderAmendment amendment) {
		OrderSpecification spec = orderSpecification;
		// LOTS_UNCHANGED keeps the held lot count.
		int newLots = amendment.getLots() != OrderAmendment.LOTS_UNCHANGED ? amendment.getLots() : spec.getLots();
		// Each null field of the amendment keeps the held value. Side, tradable, order type,
		// open/close, reference and the inactive flag always come from the held specification.
		OrderSpecification amended = new OrderSpecification(spec.getSide(), spec.getTradable(),
				amendment.getTraderAccount() != null ? amendment.getTraderAccount() : spec.getTraderAccount(),
				spec.getOrderType(), amendment.getPrice() != null ? amendment.getPrice() : spec.getPrice(),
				amendment.getPrice2() != null ? amendment.getPrice2() : spec.getPrice2(), newLots,
				spec.isInactive(), spec.getOpenClose(),
				amendment.getGoodTillDate() != null ? amendment.getGoodTillDate() : spec.getGoodTillDate(),
				spec.getReference());
		// The user is set separately because the constructor takes no user.
		amended.setUser(spec.getUser());
		QueuedOrderState state = new QueuedOrderState(amended, patsId);
		state.exchangeOrderId = exchangeOrderId;
		state.clientOrderId = clientOrderId;
		state.bigReference = bigReference;
		state.filledLots = filledLots;
		// Lots are the new open lots plus what has already filled. Example: held spec 6 lots with
		// 4 filled, amended to 8, gives lots and actualLots 12, with 4 filled.
		state.lots = newLots + filledLots;
		state.actualLots = newLots + filledLots;
		// The current code is kept, so a queued, local inactive or cancel pending order stays in
		// the same state after an amendment.
		state.orderState = orderState;
		return state;
	}

	/**
	 * The held order cancelled: it never reached the host.
	 */
	public OrderData cancel() {
		// Rebuilt from the held specification under the same id, then only the state code is
		// changed.
		QueuedOrderState state = new QueuedOrderState(orderSpecification, patsId);
		state.orderState = CANCELLED_STATE;
		return state;
	}
}
