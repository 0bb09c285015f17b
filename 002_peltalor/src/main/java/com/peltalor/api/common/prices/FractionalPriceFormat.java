/*
 * Formats and parses prices whose digits after the decimal separator count 32nds, with an optional
 * third digit that adds 128ths. create picks 128th or 64th resolution from the precision and
 * reuses a cached instance per precision and resolution. When the tradable yields a tick format,
 * create returns a fresh instance instead. format first snaps the value with adjustForTick, then
 * splits it with fractionPart, and parse reverses that layout. The canonical string methods use
 * the attached tick format if there is one, and otherwise the parent's decimal layout.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Tradable;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Supports a price format with the whole units before the separator, 32nds as the
 * next 2 digits and an optional last digit of 2, + or 6 to represent 1, 2 or 3
 * 128ths.
 */
public class FractionalPriceFormat extends DecimalPriceFormat {
	/**
	 * Multiton Map of instances
	 */
	private static Map<PriceFormatKey, FractionalPriceFormat> cache = new ConcurrentHashMap<PriceFormatKey, FractionalPriceFormat>();

	/**
	 * These are powers of two, so each is exact in a double and the equality test against tickSize
	 * in adjustForTick holds.
	 */
	private static final double ONE_128TH = 0.0078125;
	private static final double ONE_64TH = 0.015625;
	private static final double ONE_32ND = 0.03125;

    private BasePriceFormat tickFormat = null;
	/**
	 * Holds ONE_128TH or ONE_64TH as chosen in create, not the tick size given to the parent
	 * constructor; getTickSize returns this value.
	 */
	private double tickSize;

	private FractionalPriceFormat(int aPrecision, double aTickSize, double aTickValue) {
		super(aPrecision, aTickSize);
		this.tickSize = aTickValue;
	}

	public static FractionalPriceFormat create(int aPrecision, double aTickSize,
			Tradable aTradable) {
		double tickSize;
		int ticks;
        // Precision 3280 selects 128th resolution with a 3200-tick format; every other precision
        // gets 64ths and 320 ticks.
        if (aPrecision == 3280) {
            tickSize = ONE_128TH;
            ticks = 3200;
        } else {
            tickSize = ONE_64TH;
            ticks = 320;
        }

		PriceFormatKey priceFormatKey = new PriceFormatKey(aPrecision,
				tickSize);
		FractionalPriceFormat priceFormat = cache.get(priceFormatKey);
		if (priceFormat == null) {
			priceFormat = new FractionalPriceFormat(aPrecision,
					aTickSize, tickSize);
			cache.put(priceFormatKey, priceFormat);
		}
        // A tradable's tick format goes on an instance of its own, so the shared cached instance
        // never holds the tick format of any caller's tradable.
        BasePriceFormat aTickFormat = BasePriceFormat.forTradable(ticks, aTickSize, aTradable);
        if (aTickFormat != null) {
            priceFormat = new FractionalPriceFormat(aPrecision, aTickSize, tickSize);
            priceFormat.tickFormat = aTickFormat;
        }
		return priceFormat;
	}

    @Override
    public String format(Price price) {
		double p = adjustForTick(price.getValue());

		// The whole part and the fraction both come from the tick-adjusted value.
		int integerPart = (int) p;
		double doublePart = fractionPart(p);
		boolean negative = p < 0.0;
        // Counts whole 32nds in the fraction, e.g. 0.515625 gives 16; a single digit is padded to
        // two below.
        int firstPart = (int)(doublePart * 32d);
        String dbuff = String.valueOf(firstPart);
		if (dbuff.length() == 0) {
			dbuff = "00";
		}
		if (dbuff.length() == 1) {
			dbuff = "0" + dbuff;
		}
        // The leftover 128ths are doubled, so 0, 1, 2 or 3 of them become 0, 2, 4 or 6; 4 shows as
        // + and 0 as nothing. Example: 99.515625 is 16 32nds plus 2 128ths, printed as 99.16+ with
        // a dot separator.
        String cbuff = String.valueOf((int)((doublePart - firstPart * ONE_32ND) * 128)*2);

		if (cbuff.equals("4")) {
			cbuff = "+";
		}
		if (cbuff.equals("0")) {
			cbuff = "";
		}

		StringBuffer result = new StringBuffer();
		// The integer part carries its own sign except when it truncates to zero, so without this
		// -0.5 would print as 0.16 instead of -0.16.
		String prefix = (integerPart == 0) && negative ? "-" : "";
		result.append(prefix);
		result.append(integerPart);
		result.append(symbols.getDecimalSeparator());
		result.append(dbuff);
		result.append(cbuff);

		String price2Str = result.toString();
		return price2Str;
	}

    @Override
    public String format(Price aPrice, Locale aLocale ) {
        return format( aPrice );
    }

	@Override
    public BasicPrice parse(String price1Str, Locale aLocale) {
		int comaInPrice1Str = price1Str.indexOf(symbols.getDecimalSeparator());
		String decimalPart1 = price1Str;
		String fractionalPart1 = "0";
        String c = "0";


        boolean negative = false;
        if( price1Str.startsWith( "-" )) {
            negative = true;
        }
		if (comaInPrice1Str != -1) {
			decimalPart1 = price1Str.substring(0, comaInPrice1Str);
            String mainpart = price1Str.substring(comaInPrice1Str + 1, price1Str.length());
            
            // Up to two characters are read as 32nds only; with more, the first two are 32nds and
            // the third is the 128th code, and anything after that is ignored.
            if( mainpart.length() < 3 ) {
                fractionalPart1 = mainpart;
            } else {
                fractionalPart1 = mainpart.substring( 0, 2 );
                c = mainpart.substring( 2, 3 );
            }
		}
		if (c.equals("+")) {
			c = "4";
		}

		
		double d = Double.parseDouble(decimalPart1);
		double f = ONE_32ND * Double.parseDouble(fractionalPart1);
		// Code 2, 4 or 6 adds 1, 2 or 3 128ths; e.g. 99.16+ gives 99 + 16/32 + 2/128 = 99.515625.
		double a = ONE_128TH * (Double.parseDouble(c) / 2d);

        double result = 0;
        // d already carries the minus, so the fractions are subtracted; the flag is read from the
        // text so that -0.16 still yields -0.5.
        if( !negative ) {
            result = d + f + a;
        } else {
            result = d - f - a;
        }
        
		return createPrice(-1, 0, result);
	}

	/**
	 * Adjust the fractional part of the price so that it doesn't fall outside
	 * the tick.
	 */
    private double adjustForTick(double value) {
        double fraction = fractionPart(value);
        double doublePart = (int)(fraction * 32d);
        double fractionalPart = fraction - (doublePart * ONE_32ND);
        int quarters = (int)(fractionalPart * 128d);
		// At 64th resolution an odd count of 128ths (1 or 3) gets one 128th added, e.g. 99.5078125
		// becomes 99.515625; at 128th resolution the value passes through unchanged.
		if (tickSize == ONE_64TH && quarters != 0 && quarters != 2) {
            return value + ONE_128TH;
        }
        return value;
    }
	
	/**
	 * Returns the distance between the value and its integer part truncated toward zero, so 2.25
	 * and -2.25 both give 0.25.
	 */
	private static double fractionPart(double value) {
		if( value < 0.0 ) {
			return (double)((int)value) - value;
		}
		return value - (double)((int)value);
	}

    @Override
    public String toCanonicalString(Price price) {
        if( tickFormat != null ) {
            return tickFormat.toCanonicalString( price );
        }
        // Formatted with the English locale
        return super.format( price, Locale.ENGLISH );
    }

    @Override
    public BasicPrice fromCanonicalString(String s) {
        if( tickFormat != null ) {
            // The tick format's parsed value is passed to toPrice so the result comes from this
            // format; a null parse stays null.
            BasicPrice tp = tickFormat.fromCanonicalString( s );
            return tp == null
                    ? null
                    : (BasicPrice) toPrice(tp.getValue() );
        }
        return parse(s);
    }

    @Override
	public boolean isValidChar(char c){
		// Admits the + code for two 128ths on top of the parent's characters.
		return c == '+' ? true : super.isValidChar( c );
	}

    @Override
    public PriceFormat simplify() {
        return this;
    }

    @Override
    public boolean supportsFractionDisplay() {
        return false;
    }

    @Override
    public double getTickSize() {
        return this.tickSize;
    }
}
