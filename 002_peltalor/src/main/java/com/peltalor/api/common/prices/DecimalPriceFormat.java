/*
 * Decimal price formats cached per precision and tick size. format writes the value with exactly
 * the digits of the precision and no grouping, in the given locale. parse accepts only text that
 * is wholly one number.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Prices written as decimal numbers with the digits of the precision: 100 gives two decimals.
 */
public class DecimalPriceFormat extends BasePriceFormat {

	protected static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

	private static Map<PriceFormatKey, DecimalPriceFormat> cache = new ConcurrentHashMap<PriceFormatKey, DecimalPriceFormat>();

	protected DecimalPriceFormat(int aPrecision, double aTickSize) {
		super(aPrecision, aTickSize);
	}

	public static DecimalPriceFormat create(int aPrecision, double aTickSize) {
		PriceFormatKey key = new PriceFormatKey(aPrecision, aTickSize);
		DecimalPriceFormat format = cache.get(key);
		if (format == null) {
			format = new DecimalPriceFormat(aPrecision, aTickSize);
			cache.put(key, format);
		}
		return format;
	}

	@Override
	public String format(Price price, Locale locale) {
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		// Precision 100 gives 2 digits, so 12.5 is written as 12.50; values with more digits are
		// rounded by NumberFormat to that count.
		int decimals = decimalDigits(scale);
		nf.setMinimumFractionDigits(decimals);
		nf.setMaximumFractionDigits(decimals);
		// No grouping, so 1234.5 is written as 1234.50, which parse reads back.
		nf.setGroupingUsed(false);
		return nf.format(price.getValue());
	}

	/**
	 * Null for empty text or text that is not wholly a number.
	 */
	@Override
	public BasicPrice parse(String text, Locale locale) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String t = text.trim();
		NumberFormat nf = NumberFormat.getNumberInstance(locale);
		nf.setGroupingUsed(false);
		ParsePosition pos = new ParsePosition(0);
		Number n = nf.parse(t, pos);
		// pos stops at the first character not read, so leftover text such as "12.5x" gives null.
		if (n == null || pos.getIndex() != t.length()) {
			return null;
		}
		// There is no rounding onto the tick here, so off-grid values pass through;
		// BasicTickTable.parse is the one that rejects them.
		return createPrice(-1, 0, n.doubleValue());
	}
}
