/*
 * Decimal price format with letter suffixes: zero prints as Level, positive values gain b, and
 * negative values lose the minus and gain c. parse strips these marks before handing the text to
 * the parent. Instances are shared per precision and tick through create.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.util.demo.DemoContext;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LevelSuffixPriceFormat extends DecimalPriceFormat {
	/**
	 * Multiton Map of instances
	 */
	private static Map<PriceFormatKey, LevelSuffixPriceFormat> cache = new ConcurrentHashMap<PriceFormatKey, LevelSuffixPriceFormat>();

	public LevelSuffixPriceFormat(int aPrecision, double aTickSize) {
		super(aPrecision, aTickSize);
	}

	public static LevelSuffixPriceFormat create(int aPrecision,
			double aTickSize) {
		PriceFormatKey priceFormatKey = new PriceFormatKey(aPrecision, aTickSize);
		LevelSuffixPriceFormat priceFormat = cache.get(priceFormatKey);
		if (priceFormat == null) {
			priceFormat = new LevelSuffixPriceFormat(aPrecision,
					aTickSize);
			cache.put(priceFormatKey, priceFormat);
		}
		return priceFormat;
	}

    @Override
    public String format(Price aPrice, Locale aLocale) {
		String rtn = super.format( aPrice, aLocale );
        // Values within 1e-7 of zero count as zero, so rounding noise still prints Level rather
        // than a suffixed zero.
        if( Math.abs(aPrice.getValue()) < .0000001 ) {
            return "Level";
        }

		// The sign is read from the formatted text and moved into the c suffix, e.g. -1.25 becomes
		// 1.25c.
		if( rtn.startsWith( "-" )) {
            rtn = rtn.substring( 1 );
            rtn +='c';
        } else {
            rtn += 'b';
        }
		return rtn;
	}

    @Override
    public BasicPrice parse(String aStr) {
        // Level matches case-insensitively and parses as zero; a c suffix turns back into a
        // leading minus and a b suffix is dropped, so 1.25c gives -1.25.
        if( aStr.equalsIgnoreCase( "level" )) {
            return parse( "0" );
        }
        if (aStr.endsWith("c") || aStr.endsWith("C")) {
            aStr = "-" + aStr.substring(0, aStr.length() - 1);
        } else if (aStr.endsWith("b") || aStr.endsWith("B")) {
            aStr = aStr.substring(0, aStr.length() - 1);
        }
		return super.parse(aStr);
	}

    @Override
    public BasicPrice fromCanonicalString(String aStr) {
        // In an active demo context, non-null text goes through the suffix-aware parse; otherwise
        // the parent's canonical parsing applies.
        if (DemoContext.INSTANCE.isActive() && aStr != null)
            return parse( aStr );
        return super.fromCanonicalString( aStr );
    }

    @Override
    public String toCanonicalString(Price price) {
        // Formatted with the English locale
        return super.format( price, Locale.ENGLISH );
    }

    /**
     * Check if the character is valid in a price string
     */
    @Override
    public boolean isValidChar(char c) {
        // Accepts the suffix letters and the letters of Level, plus the minus sign, on top of the
        // parent's characters.
        switch (c) {
            case 'b':
            case 'B':
            case 'c':
            case 'C':
            case 'e':
            case 'E':
            case 'l':
            case 'L':
            case 'v':
            case 'V':
            case '-': {
                return true;
           }
        }

        return super.isValidChar(c);
    }
}
