/*
 * Shared logic of the price formats. Subclasses supply the locale-aware format and parse; the base
 * routes the no-locale calls to the default locale and canonical text to Locale.ENGLISH. It also
 * builds BasicPrice values through createPrice. Rounding onto the increment happens in
 * createPrice(double, RoundingMode2), which BasicTickTable and PriceFormatter call.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Tradable;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Base of the price formats. A format has a scale, the number of price units in one whole (100 for
 * two decimals, 32 for 32nds), and an increment, the tick size its prices move by.
 */
public abstract class BasePriceFormat implements PriceFormat {

	/**
	 * Read directly by subclasses and by BasicTickTable's cache key.
	 */
	protected int scale;
	protected double increment;

	protected BasePriceFormat(int aScale, double anIncrement) {
		this.scale = aScale;
		this.increment = anIncrement;
	}

	/**
	 * The format that writes a tradable's prices in canonical form as a count of 1/ticks units:
	 * with 3200 ticks, 101 17.25/32 is "101.1725".
	 */
	public static BasePriceFormat forTradable(int ticks, double tickSize, Tradable aTradable) {
		return ScaledPriceFormat.create(ticks, tickSize);
	}

	/**
	 * The number of digits needed to write the units of a scale: 8 and 10 need 1, 32 and 100
	 * need 2, 320 needs 3, a scale of 1 none.
	 */
	public static int decimalDigits(int aScale) {
		if (aScale <= 1) {
			return 0;
		}
		// Counts the digits of scale - 1: 32 gives 31, two digits; 100 gives 99, two digits; 10
		// gives 9, one digit.
		return String.valueOf(aScale - 1).length();
	}

	protected static DecimalFormatSymbols symbolsFor(Locale locale) {
		// A null locale falls back to the default locale.
		return new DecimalFormatSymbols(locale == null ? Locale.getDefault() : locale);
	}

	@Override
	public String format(Price price) {
		return format(price, Locale.getDefault());
	}

	public abstract String format(Price price, Locale locale);

	/**
	 * Formats formats without a fraction display write the plain text.
	 */
	public String formatFraction(Price price, boolean showMixedNumber, boolean reduced) {
		return format(price);
	}

	@Override
	public BasicPrice parse(String text) {
		return parse(text, Locale.getDefault());
	}

	public abstract BasicPrice parse(String text, Locale locale);

	/**
	 * A price of the given value; steps -1 means the tick count is not known, price is the price
	 * type.
	 */
	BasicPrice createPrice(int steps, int price, double value) {
		return createPrice(steps, price, scale, value);
	}

	BasicPrice createPrice(int steps, int price, int denom, double decimalPart) {
		// The denominator becomes the price's precision, and side -1 marks a plain price rather
		// than a market level.
		BasicPrice p = new BasicPrice(this, decimalPart, denom, -1);
		p.priceType = price;
		return p;
	}

	BasicPrice createPrice(int steps, int price, int denom, double decimalPart, String text) {
		return createPrice(steps, price, denom, decimalPart);
	}

	public Price toPrice(double value) {
		// Price type 0 and the value as given, with no rounding onto the increment.
		return createPrice(-1, 0, value);
	}

	/**
	 * The price on the increment nearest to, above or below the value.
	 */
	@Override
	public Price createPrice(double value, RoundingMode2 rounding) {
		double tick = getTickSize();
		// With no positive tick size there is no grid to round to, so the value is used as it is.
		if (tick <= 0) {
			return toPrice(value);
		}
		double ticks = value / tick;
		long n;
		// A null rounding mode means round to nearest.
		switch (rounding == null ? RoundingMode2.ROUND_NEAREST : rounding) {
		case ROUND_UP:
			// The 1e-9 slack keeps float noise just above a whole tick count from pushing an
			// on-tick value up to the next tick.
			n = (long) Math.ceil(ticks - 1e-9);
			break;
		case ROUND_DOWN:
			// 0.3 / 0.1 is 2.9999999999999996 in double; without the slack, floor would give 2
			// ticks instead of 3.
			n = (long) Math.floor(ticks + 1e-9);
			break;
		default:
			// Halves go toward positive infinity: 2.5 ticks give 3, and -2.5 ticks give -2.
			n = Math.round(ticks);
			break;
		}
		// Example: value 10.13 with tick 0.25 gives 40.52 ticks, which rounds to 41 and is written
		// as 41 * 0.25 = 10.25.
		return toPrice(n * tick);
	}

	public String toCanonicalString(Price price) {
		// English is fixed, so decimal formats always write "." as the separator, whatever the
		// user's locale.
		return format(price, Locale.ENGLISH);
	}

	public BasicPrice fromCanonicalString(String s) {
		// Null text gives null instead of reaching the parser.
		return s == null ? null : parse(s, Locale.ENGLISH);
	}

	@Override
	public PriceFormat simplify() {
		return this;
	}

	public boolean supportsFractionDisplay() {
		return false;
	}

	public boolean isValidChar(char c) {
		// New symbols are built on each call. Only digits, the minus sign and the default locale's
		// decimal separator are accepted, so a grouping separator is rejected.
		return Character.isDigit(c) || c == '-' || c == symbolsFor(Locale.getDefault()).getDecimalSeparator();
	}

	@Override
	public double getTickSize() {
		return increment;
	}
}
