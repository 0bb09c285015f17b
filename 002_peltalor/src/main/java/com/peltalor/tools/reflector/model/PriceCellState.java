/*
 * Holds what the ladder knows about one price, fixed at construction, plus one switch that can
 * change later: the nariyuki market flag. The protected copy constructor rebuilds an equal state
 * from another one and carries that switch across, which the public constructor cannot, since it
 * leaves the switch false. PriceCell uses it to wrap an existing state.
 */
package com.peltalor.tools.reflector.model;

import com.peltalor.api.Price;

/**
 * What a ladder shows about one price: whether it is the best bid or offer, the nariyuki over or
 * under price, the reference price, outside the day's high/low or the limits, between the start
 * prices, where own orders work, the volume last traded there and whether the user marked it as
 * moving.
 */
public class PriceCellState {

	/**
	 * The price may be null, and the ladder renderer then shows an empty cell.
	 */
	private final Price price;
	private final boolean priceMovementIndicator;
	private final boolean bidPrice;
	private final boolean offerPrice;
	private final boolean overPrice;
	private final boolean underPrice;
	private final boolean referencePrice;
	private final boolean aboveHigh;
	private final boolean belowLow;
	/**
	 * The ladder renderer shows this in brackets after the price when it is above 0.
	 */
	private final int lastVolume;
	private final boolean betweenStartPrices;
	private final boolean aboveUpperLimit;
	private final boolean belowLowerLimit;
	private final boolean workingOrderPrice;
	private final boolean workingBidPrice;
	private final boolean workingOfferPrice;
	/**
	 * This is the only field that can change after construction, and it is false until set.
	 */
	private boolean nariyukiMarket;

	/**
	 * The sixteen parameters are mostly booleans in a fixed order. A swapped pair still compiles
	 * but mislabels the cell, so callers must follow this order exactly, as the copy constructor
	 * does.
	 */
	public PriceCellState(Price price, boolean priceMovementIndicator, boolean bidPrice, boolean offerPrice, boolean overPrice,
			boolean underPrice, boolean referencePrice, boolean aboveHigh, boolean belowLow, int lastVolume,
			boolean betweenStartPrices, boolean aboveUpperLimit, boolean belowLowerLimit, boolean workingOrderPrice,
			boolean workingBidPrice, boolean workingOfferPrice) {
		this.price = price;
		this.priceMovementIndicator = priceMovementIndicator;
		this.bidPrice = bidPrice;
		this.offerPrice = offerPrice;
		this.overPrice = overPrice;
		this.underPrice = underPrice;
		this.referencePrice = referencePrice;
		this.aboveHigh = aboveHigh;
		this.belowLow = belowLow;
		this.lastVolume = lastVolume;
		this.betweenStartPrices = betweenStartPrices;
		this.aboveUpperLimit = aboveUpperLimit;
		this.belowLowerLimit = belowLowerLimit;
		this.workingOrderPrice = workingOrderPrice;
		this.workingBidPrice = workingBidPrice;
		this.workingOfferPrice = workingOfferPrice;
	}

	protected PriceCellState(PriceCellState s) {
		// This delegates to the main constructor in its parameter order. A field added to the
		// class must also be added here, or copies lose it.
		this(s.price, s.priceMovementIndicator, s.bidPrice, s.offerPrice, s.overPrice, s.underPrice, s.referencePrice,
				s.aboveHigh, s.belowLow, s.lastVolume, s.betweenStartPrices, s.aboveUpperLimit, s.belowLowerLimit,
				s.workingOrderPrice, s.workingBidPrice, s.workingOfferPrice);
		// It is set after the delegation because the main constructor takes no parameter for it.
		nariyukiMarket = s.nariyukiMarket;
	}

	public Price getPrice() {
		return price;
	}

	public boolean isPriceMovementIndicator() {
		return priceMovementIndicator;
	}

	public boolean isBidPrice() {
		return bidPrice;
	}

	public boolean isOfferPrice() {
		return offerPrice;
	}

	public boolean isOverPrice() {
		return overPrice;
	}

	public boolean isUnderPrice() {
		return underPrice;
	}

	public boolean isReferencePrice() {
		return referencePrice;
	}

	public boolean isAboveHigh() {
		return aboveHigh;
	}

	public boolean isBelowLow() {
		return belowLow;
	}

	/** Lots last traded at this price; 0 where the last trade was not. */
	public int getLastVolume() {
		return lastVolume;
	}

	public boolean isBetweenStartPrices() {
		return betweenStartPrices;
	}

	public boolean isAboveUpperLimit() {
		return aboveUpperLimit;
	}

	public boolean isBelowLowerLimit() {
		return belowLowerLimit;
	}

	public boolean isWorkingOrderPrice() {
		return workingOrderPrice;
	}

	public boolean isWorkingBidPrice() {
		return workingBidPrice;
	}

	public boolean isWorkingOfferPrice() {
		return workingOfferPrice;
	}

	public boolean isNariyukiMarket() {
		return nariyukiMarket;
	}

	public void setNariyukiMarket(boolean nariyukiMarket) {
		this.nariyukiMarket = nariyukiMarket;
	}
}
