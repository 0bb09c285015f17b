/*
 * The aggregate position of a tradable over all accounts, passing null as the account. It converts
 * price differences to money and fires a values change on each update.
 */
package com.peltalor.api.common;

import com.peltalor.api.Tradable;

/**
 * The position of a tradable taken over all trader accounts (the tradable's tag).
 */
public class TagPosition extends AbstractTraderPosition {

	public static final String VALUES_PROPERTY = "values";

	public TagPosition(Tradable tradable) {
		super(tradable, null);
	}

	/**
	 * A price difference times the lots is worth the tick value for each tick.
	 */
	@Override
	protected double adjustValue(double value) {
		double tickSize = tradable.getTickSize();
		// Example: with tick 0.25 and tick value 12.5, a difference of 1.0 gives 1.0 * 12.5 / 0.25
		// = 50. A zero or negative tick size leaves the value unchanged.
		return tickSize > 0 ? value * tradable.getTickValue() / tickSize : value;
	}

	@Override
	public void onValuesChanged() {
		// The new value is the position itself, so listeners read the values from it.
		firePropertyChange(VALUES_PROPERTY, null, this);
	}
}
