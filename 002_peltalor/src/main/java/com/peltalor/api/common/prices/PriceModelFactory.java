package com.peltalor.api.common.prices;

import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;

/**
 * Gives the price model (the format that makes and steps prices) of a tradable.
 */
public class PriceModelFactory {

	private PriceModelFactory() {
	}

	/**
	 * The tradable's format when it is a model itself; a formatter gives the model it writes with;
	 * any other format gets a decimal model on its tick size.
	 */
	public static BasePriceFormat create(int priceType, PriceFormat format, Tradable tradable) {
		if (format instanceof BasePriceFormat) {
			return (BasePriceFormat) format;
		}
		if (format instanceof PriceFormatter) {
			return ((PriceFormatter) format).format;
		}
		double tick = format != null ? format.getTickSize() : tradable.getTickSize();
		return DecimalPriceFormat.create(scaleOf(tick), tick);
	}

	/**
	 * The format of the given class (by simple name, as the host names it) for a tick size; an
	 * unknown name gives a decimal format.
	 */
	public static BasePriceFormat forName(String formatName, double tick, Tradable tradable) {
		if ("FractionalPriceFormat".equals(formatName)) {
			return FractionalPriceFormat.create(Math.abs(tick - 0.0078125) < 1e-12 ? 3280 : 320, tick, tradable);
		}
		if ("ScaledPriceFormat".equals(formatName)) {
			// the format reads its tick in its own digits, where one unit of 32 is 0.01
			int units = (int) Math.round(1 / tick);
			return ScaledPriceFormat.create(units, Math.pow(10, -BasePriceFormat.decimalDigits(units)));
		}
		if ("LevelSuffixPriceFormat".equals(formatName)) {
			return LevelSuffixPriceFormat.create(scaleOf(tick), tick);
		}
		return DecimalPriceFormat.create(scaleOf(tick), tick);
	}

	/**
	 * The power of ten holding the decimals of a tick size: 0.25 gives 100, 1 gives 1.
	 */
	static int scaleOf(double tick) {
		int scale = 1;
		while (scale < 1000000000 && Math.abs(tick * scale - Math.rint(tick * scale)) > 1e-9) {
			scale *= 10;
		}
		return scale;
	}
}
