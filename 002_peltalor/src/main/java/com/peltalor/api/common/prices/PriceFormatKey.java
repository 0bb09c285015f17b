/*
 * A value key for DecimalPriceFormat's cache, combining precision and tick size.
 */
package com.peltalor.api.common.prices;

/**
 * Key of the price format caches: a precision and a tick size.
 */
public final class PriceFormatKey {
	private final int precision;
	private final double tickSize;

	public PriceFormatKey(int precision, double tickSize) {
		this.precision = precision;
		this.tickSize = tickSize;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PriceFormatKey)) {
			return false;
		}
		PriceFormatKey k = (PriceFormatKey) o;
		// Double.compare keeps 0.0 and -0.0 apart and treats NaN as equal to itself, which agrees
		// with Double.hashCode.
		return precision == k.precision && Double.compare(tickSize, k.tickSize) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * precision + Double.hashCode(tickSize);
	}
}
