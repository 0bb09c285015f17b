package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RoundingMode2;

/**
 * A tradable's prices as the host writes them: the canonical text of its price format, whatever
 * the user's locale.
 */
public class PriceFormatter implements PriceFormat {

	final BasePriceFormat format;

	public PriceFormatter(BasePriceFormat format) {
		this.format = format;
	}

	@Override
	public String format(Price price) {
		return format.toCanonicalString(price);
	}

	/**
	 * A value (such as a stop distance) in the canonical text of a price.
	 */
	public String format(double value) {
		return format.toCanonicalString(format.toPrice(value));
	}

	@Override
	public Price parse(String text) {
		return format.fromCanonicalString(text);
	}

	@Override
	public double getTickSize() {
		return format.getTickSize();
	}

	@Override
	public PriceFormat simplify() {
		return this;
	}

	@Override
	public Price createPrice(double value, RoundingMode2 rounding) {
		return format.createPrice(value, rounding);
	}
}
