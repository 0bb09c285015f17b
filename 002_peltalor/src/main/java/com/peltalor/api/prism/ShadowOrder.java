/*
 * ChildState for a shadow leg. The constructor passes the request's open/close, dates, sender and
 * parent id up, then replaces the price fields with the given limit and stop prices. copy and
 * amend narrow the return type to ShadowOrder. The setters let the shadow leg change state, lots,
 * price, references and account on its own instance.
 */
package com.peltalor.api.prism;

import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderRequest2;
import com.peltalor.api.Price;
import com.peltalor.api.Tradable;
import com.peltalor.api.TraderAccount;

/**
 * The data of a shadow leg: the lots the leg is to trade at its shadow price (the limit price of
 * the leg's request, the stop price as second price). Its children are placed at that price when
 * the lead fills.
 */
class ShadowOrder extends ChildState {

	/**
	 * The lot bounds, algo options and display price stay with the request.
	 */
	ShadowOrder(OrderRequest2 request, String patsId, int minLots, int maxLots, Price limitPrice,
			String algoOptions, Price displayPrice, Price stopPrice, String user) {
		super(request, patsId, request.getOpenClose(), request.getGoodTillDate(), request.getTriggerDate(),
				request.getSenderLocation(), request.getSenderId(), request.getParentOrderId(), user);
		// Overwrites the prices the super constructor copied from the request. A null limitPrice
		// therefore makes isTriggerFailed true even when the request had a price.
		this.price = limitPrice;
		this.price2 = stopPrice;
	}

	@Override
	ShadowOrder copy() {
		return (ShadowOrder) super.copy();
	}

	@Override
	ShadowOrder amend(OrderAmendment amendment) {
		return (ShadowOrder) super.amend(amendment);
	}

	void setState(int state) {
		setOrderState(state);
	}

	void setLots(int lots) {
		this.lots = lots;
	}

	void setPrice(Price price) {
		this.price = price;
	}

	void setReference(String reference) {
		this.reference = reference;
	}

	void setBigReference(String bigReference) {
		this.bigReference = bigReference;
	}

	void setTraderAccount(TraderAccount traderAccount) {
		this.traderAccount = traderAccount;
	}

	/**
	 * A shadow without a price has nothing to place its children at.
	 */
	boolean isTriggerFailed() {
		return price == null;
	}

	/**
	 * The leg's offset in ticks of the tradable; none when there is no tradable or no price to
	 * move.
	 */
	int ticksFor(Tradable tradable, int offsetTicks) {
		if (tradable == null || price == null) {
			return 0;
		}
		// Example: with a tradable and a price, ticksFor(t, 3) returns 3; otherwise it returns 0.
		return offsetTicks;
	}
}
