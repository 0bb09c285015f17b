/*
 * Formats and parses prices whose fraction is a count of 1/scale units, shown either as decimal
 * digits or, through formatFraction, as a mixed number such as 12 3/8. Instances are cached per
 * decimals and magnitude through create. The constructor parses the magnitude through this format
 * to set the tick value. parse accepts both the slash form and the locale's decimal form.
 * createPrice builds ScaledPrice objects bound to this format, and simplify strips common powers
 * of ten from scale and increment.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScaledPriceFormat extends BasePriceFormat {
    /**
     * The symbols come from the default locale when the class loads; isValidChar and the unreduced
     * fraction text use them whatever locale is passed elsewhere.
     */
    private static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());

    private double tickValue;
    /**
	 * Multiton Map of instances
	 */
	private static Map<PriceFormatKey, ScaledPriceFormat> cache = new ConcurrentHashMap<PriceFormatKey, ScaledPriceFormat>();


    ScaledPriceFormat(int aDecimals, double aMagnitude) {
        super(aDecimals, aMagnitude);
        // Reads the magnitude's text back through this format's own parse, with English so that a
        // dot is the separator, so the tick value is what this format would read for that text.
        BasicPrice a = parse("" + aMagnitude, Locale.ENGLISH);
        this.tickValue = a.getValue();
    }

    @Override
    public String format(Price price) {
        return format( price, Locale.getDefault() );
    }

    @Override
    public String format(Price price, Locale locale) {
        // The numerator in 1/scale units is divided by 10 to the digit count, so with scale 8 and
        // one digit, 12.375 (numerator 3) prints as 12.3, the digit counting eighths.
        int power = (int) Math.pow(10, decimalDigits(scale));

        double value = price.getValue();
        double result = Math.abs(wholePart(value)) + (double) fractionNumerator(value) / (double) power;

        // wholePart truncates toward zero and the numerator is unsigned, so the sign is reapplied
        // from the original value, which also covers values between -1 and 0.
        if (value < 0) {
            result = 0 - result;
        }

        return formatNumber(result, locale);
    }

    private String formatNumber(double value, Locale locale) {
        // A fresh NumberFormat per call, with grouping off and exactly the scale's digit count, so
        // 1234 never gets a thousands separator.
        NumberFormat nf = DecimalFormat.getInstance(locale);
        nf.setMinimumFractionDigits(decimalDigits(scale));
        nf.setMaximumFractionDigits(decimalDigits(scale));
        nf.setGroupingUsed(false);
        return nf.format(value);
    }

    /**
     * Formats the price as a mixed number when showMixedNumber is set, reducing
     * the fraction when reduced is set.
     */
    @Override
    public String formatFraction(Price price, boolean showMixedNumber, boolean reduced) {
        StringBuilder sb = new StringBuilder();
        int m, n;

        double value = price.getValue();
        if (showMixedNumber) {
            m = wholePart(value);
            n = fractionNumerator(value);
            // When the whole part is zero only the fraction is written, so its sign must be added
            // here; a zero fraction writes the whole part alone, 0 included.
            if (m == 0 && n != 0) {
                if (value < 0) {
                    sb.append("-");
                }
            } else {
                sb.append(m);
            }
            if (n != 0) {
                if (m != 0) {
                    sb.append(" ");
                }


                int denom = denominator(value);

                if (reduced) {
                    // n is non-zero here, so gcd is a true divisor; e.g. 6/8 reduces to 3/4.
                    int nReduce = gcd(n, denom);
                    sb.append(n / nReduce);
                    denom = denom / nReduce;
                } else {
                    int p = 1;

                    // Without reduction, trailing tens move from the denominator into decimal
                    // places of the numerator: with scale 100, numerator 5 prints 0.05/1.
                    while (denom % 10 == 0) {
                        denom = denom / 10;
                        p *= 10;
                    }

                    if (p != 1) {

                        sb.append(n / p);

                        if (n % p != 0) {
                            sb.append(symbols.getDecimalSeparator());
                            // Adding p before dropping the first character left-pads the remainder
                            // to p's width, e.g. p 100 and remainder 5 give 05.
                            sb.append(String.valueOf(p + n % p).substring(1));
                        }
                    } else {
                        sb.append(n);
                    }
                }

                sb.append("/");
                sb.append(denom);
            }

            return sb.toString();
        }
        return format( price, Locale.getDefault() );
    }

    @Override
    public BasicPrice parse(String price, Locale locale) {
        try {
            if (price == null || price.isEmpty()) {
                return null;
            }
            
            NumberFormat intNF = NumberFormat.getIntegerInstance();
            String[] parts;
            int p = price.indexOf('/');

            // Text with a slash after its first character is a fraction, optionally preceded by a
            // whole number and a space, as in 12 3/8 or 3/8.
            if (p > 0) {
                parts = price.split(" ");

                int num = 0;

                if (parts.length >= 2) {
                    //Extract the whole number
                    num = intNF.parse(parts[0]).intValue();
                    parts = parts[1].split("/");

                } else {
                    parts = price.split("/");
                }

                if (parts.length == 2) {
                    Number n = NumberFormat.getNumberInstance().parse(parts[0]);
                    Number d = intNF.parse(parts[1]);

                    double value = n.doubleValue();
                    // The numerator is unsigned in the mixed form, so a negative whole part
                    // negates it: -2 1/4 gives -2 - 0.25 = -2.25, while -1/4 keeps its own sign.
                    if (num < 0) {
                        value = 0 - value;
                    }

                    return createPrice(-1, 0, num + (value / (double)d.intValue()));
                }

                // Any other number of slash-separated pieces yields null, as does a ParseException
                // from either branch.
                return null;                
            }
            
            DecimalFormatSymbols dfs = symbolsFor(locale);
            char c = dfs.getDecimalSeparator();
            // The dot must be escaped because split takes a regular expression.
            if (c == '.')
                parts = price.split("\\" + c);
            else
                parts = price.split(c + "");
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            // NumberFormat.parse stops at the first character it cannot use; the whole part's sign
            // is dropped through abs and restored from the text below.
            Number value = nf.parse(parts[0]);
            double result = fractionalPart(parts, nf);
            result += Math.abs(value.intValue());

            // The sign comes from a minus anywhere in the text, which keeps -0.5 negative even
            // though its whole part parses as zero.
            if (price.indexOf(dfs.getMinusSign()) >= 0) {
                if (result > 0) {
                    result = result * -1;
                }
            }
            return createPrice(-1, 0, result);
        } catch (ParseException ex) {
            return null;
        }        
    }

    private double fractionalPart(String[] parts, NumberFormat nf) throws ParseException {
        Number value = 0;
        int v;

        if (parts.length > 1) {
            int decs = decimalDigits(scale);

            // The digits are cut or padded with zeros to exactly the display width before parsing,
            // so with three digits .5 and .500 read alike.
            if (parts[1].length() > decs) {
                parts[1] = parts[1].substring(0, decs);
            }

            while (parts[1].length() < decs) {
                parts[1] += "0";
            }

            value = nf.parse(parts[1]);
        }

        v = value.intValue();

        // The digits count 1/scale units, shortened by tens while above scale, so 12.3 with scale
        // 8 and one digit gives 12 + 3/8 = 12.375, matching format.
        while (v > scale) {
            v = v / 10;
        }

        double result = v / (double)scale;
        //Scale the result to be within fractional range (<1)
        return result;
    }

    public static BasePriceFormat create(int decimals,
        double magnitude) {
		PriceFormatKey priceFormatKey = new PriceFormatKey(decimals, magnitude);
		ScaledPriceFormat priceFormat = cache.get(priceFormatKey);
		if (priceFormat == null) {
			priceFormat = new ScaledPriceFormat(decimals, magnitude);
			cache.put(priceFormatKey, priceFormat);
		}
        return priceFormat;
    }

    @Override
    BasicPrice createPrice(int steps, int price, int denom, double decimalPart) {
        return new ScaledPrice( this, decimalPart, denom, steps );
    }

    @Override
    public PriceFormat simplify() {

        int p = scale;
        int power = decimalDigits(p);

        // Expresses the increment in units of the last displayed digit, rounded half up; common
        // tens are then stripped from it and the scale, and equality means the increment fills the
        // whole grid.
        int n = (int) (increment * (Math.pow(10, power)) + .5);

        while (n % 10 == 0 && p % 10 == 0) {
            n /= 10;
            p /= 10;
        }

        if (n == p) {
            return create(1, 1);
        } else if (p != scale) {
            return create(p, increment);
        }

        return this;
    }

    @Override
    public boolean supportsFractionDisplay() {
        return true;
    }

    @Override
    public boolean isValidChar(char c) {
        // Besides the default-locale separator and minus, space and slash are admitted for the
        // mixed-number form.
        if (symbols.getDecimalSeparator() == c) {
            return true;
        }
        if (symbols.getMinusSign() == c) {
            return true;
        }
        
        switch(c) {
            case ' ':
            case '-':
            case '/':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
        }

        return false;
    }


    public int wholePart(double value) {
        return (int) value;
    }

    public int fractionNumerator(double value) {
        // The fraction times scale, rounded to the nearest unit and unsigned, e.g. -2.375 with
        // scale 8 gives 3.
        return (int) Math.round(Math.abs(extractFraction(value) * scale));
    }

    private double extractFraction(double value) {
        if (value < 0) {
            return (double) ((int) value) - value;
        }

        return value - (double) ((int) value);
    }

    /**
     * Every value shares the same denominator, the scale.
     */
    public int denominator(double value) {
        return scale;
    }

    public int reducedNumerator(double value) {
        int n = fractionNumerator(value);

        return n / gcd(n, denominator(value));
    }

    public int reducedDenominator(double value) {
        int n = fractionNumerator(value);
        int d = denominator(value);

        return d / gcd(n, d);
    }

	/**
	 * Returns 1 when the smaller argument is 0 so callers can always divide by it; otherwise runs
	 * Euclid's remainder loop and makes the result non-negative, e.g. gcd(6, 8) is 2.
	 */
	public static int gcd(int a, int b) {

		/*
		 * Reduce like fractions
		 */
		int min;
		int max;
		if (a < b) {
			min = a;
			max = b;
		} else {
			min = b;
			max = a;
		}

		if (min == 0) {
			return 1;
		}

		int r = max % min;

		while (r != 0) {
			max = min;
			min = r;
			r = max % min;
		}
		return Math.abs(min);
	}

    @Override
    public double getTickSize() {
        return this.tickValue;
    }

    @Override
    BasicPrice createPrice(int steps, int price, int denom, double decimalPart, String text) {
        return null;
    }
}
