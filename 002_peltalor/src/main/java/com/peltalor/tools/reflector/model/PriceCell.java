/*
 * Extends a price's state with three switches set after construction: locked, plus the bid and
 * offer flags. Both constructors leave all three false. The copying constructor takes every state
 * field from the given state, nariyuki market included.
 */
package com.peltalor.tools.reflector.model;

import com.peltalor.api.Price;

/**
 * The price column cell of a ladder: the state of the price plus whether the cell is locked
 * against trading and the nariyuki bid/offer flags.
 */
public class PriceCell extends PriceCellState {

	private boolean locked;
	private boolean bidFlag;
	private boolean offerFlag;

	public PriceCell(Price price, boolean priceMovementIndicator, boolean bidPrice, boolean offerPrice, boolean overPrice,
			boolean underPrice, boolean referencePrice, boolean aboveHigh, boolean belowLow, int lastVolume,
			boolean betweenStartPrices, boolean aboveUpperLimit, boolean belowLowerLimit, boolean workingOrderPrice,
			boolean workingBidPrice, boolean workingOfferPrice) {
		super(price, priceMovementIndicator, bidPrice, offerPrice, overPrice, underPrice, referencePrice, aboveHigh, belowLow,
				lastVolume, betweenStartPrices, aboveUpperLimit, belowLowerLimit, workingOrderPrice, workingBidPrice,
				workingOfferPrice);
	}

	/**
	 * This copies only the state, so a PriceCell passed in keeps its lock and flags to itself.
	 */
	public PriceCell(PriceCellState state) {
		super(state);
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public boolean isBidFlag() {
		return bidFlag;
	}

	public void setBidFlag(boolean bidFlag) {
		this.bidFlag = bidFlag;
	}

	public boolean isOfferFlag() {
		return offerFlag;
	}

	public void setOfferFlag(boolean offerFlag) {
		this.offerFlag = offerFlag;
	}
}
