/*
 * Order data for a prism-worked order, filled by copying fields from an OrderSpecification.
 * Afterwards it changes only by copies: copy clones the state, and amend clones it and overlays
 * the fields the amendment gives. The caller applies the returned state. The package-private
 * setters let the owning order change state, filled lots, reason and amendable fields on its own
 * copy.
 */
package com.peltalor.api.prism;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;

import java.util.Date;

/**
 * The data of an order that a prism works for the user (a virtual order or its lead), made from
 * the request it was placed with. It changes on copies: {@link #copy()} and {@link #amend} give a
 * new state, which the order then applies. State 21 means the order is being stopped.
 */
class ChildState extends OrderData {

	/**
	 * isFinished treats this state like completion, so an order that is stopping counts as no
	 * longer worked before it reaches a completed state.
	 */
	static final int STOPPING_STATE = 21;

	/**
	 * The trigger date, sender and parent order stay with the request; the state takes its
	 * lots, prices, account, type and references, and starts queued.
	 */
	ChildState(OrderSpecification request, String patsId, int openClose, Date gtd, Date triggerDate,
			String senderLocation, String senderId, String parentOrderId, String user) {
		this.patsId = patsId;
		this.openClose = openClose;
		this.gtd = gtd;
		this.user = user;
		this.orderState = QUEUED_STATE;
		this.traderAccount = request.getTraderAccount();
		this.orderType = request.getOrderType();
		this.price = request.getPrice();
		this.price2 = request.getPrice2();
		this.lots = request.getLots();
		// actualLots starts equal to lots. amend later changes lots only, so actualLots keeps the
		// size first requested.
		this.actualLots = request.getLots();
		this.reference = request.getReference();
		this.bigReference = request.getBigReference();
		// The start time is the moment the state is built, not a time taken from the request.
		this.startTime = new Date();
	}

	ChildState copy() {
		// The cast assumes clone keeps the runtime class; ShadowOrder.copy relies on the same
		// assumption when it casts again.
		return (ChildState) clone();
	}

	/**
	 * A copy with the fields the amendment changes: lots unless unchanged (-1), prices, account,
	 * references and open/close when given.
	 */
	ChildState amend(OrderAmendment amendment) {
		ChildState state = copy();
		// Example: an amendment with lots 5, a null price and open/close unchanged yields a copy
		// with lots 5, the old price and the old open/close. The original state stays untouched
		// until the order applies the copy.
		if (amendment.getLots() != OrderAmendment.LOTS_UNCHANGED) {
			state.lots = amendment.getLots();
		}
		if (amendment.getPrice() != null) {
			state.price = amendment.getPrice();
		}
		if (amendment.getPrice2() != null) {
			state.price2 = amendment.getPrice2();
		}
		if (amendment.getTraderAccount() != null) {
			state.traderAccount = amendment.getTraderAccount();
		}
		if (amendment.getReference() != null) {
			state.reference = amendment.getReference();
		}
		if (amendment.getBigReference() != null) {
			state.bigReference = amendment.getBigReference();
		}
		if (amendment.getOpenClose() != OrderAmendment.OPEN_CLOSE_UNCHANGED) {
			state.openClose = amendment.getOpenClose();
		}
		return state;
	}

	/**
	 * No longer worked: completed, or being stopped.
	 */
	boolean isFinished() {
		return isCompleted() || orderState == STOPPING_STATE;
	}

	void setOrderState(int orderState) {
		this.orderState = orderState;
	}

	void setFilledLots(int filledLots) {
		this.filledLots = filledLots;
	}

	void setReason(String reason) {
		this.reason = reason;
	}

	int getAmendableFields() {
		return amendableFields;
	}

	void setAmendableFields(int amendableFields) {
		this.amendableFields = amendableFields;
	}
}
