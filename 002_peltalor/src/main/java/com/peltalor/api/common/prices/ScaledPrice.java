/*
 * Keeps the tick count a scaled price was made with, so getTicks need not derive it again; a count
 * of -1 falls back to the base calculation.
 */
package com.peltalor.api.common.prices;

/**
 * A price of a {@link ScaledPriceFormat}, whose units are 1/denom of a whole.
 */
public class ScaledPrice extends BasicPrice {

	private final int steps;

	public ScaledPrice(ScaledPriceFormat format, double value, int denom, int steps) {
		super(format, value, denom, -1);
		this.steps = steps;
	}

	/**
	 * The tick count it was made with, when known (not -1).
	 */
	@Override
	public int getTicks() {
		return steps >= 0 ? steps : super.getTicks();
	}
}
