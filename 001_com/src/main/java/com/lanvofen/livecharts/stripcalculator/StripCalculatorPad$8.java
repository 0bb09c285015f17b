package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;

import java.text.DecimalFormat;

/**
 * Fixed-precision number formatting of a record field, shared with the applet's field formatter.
 */
public final class StripCalculatorPad$8 {

    private StripCalculatorPad$8() {
    }

    /**
     * The field's value grouped by thousands with exactly digits decimals, e.g. 1234567 with 0
     * gives "1,234,567" and 12.5 with 2 gives "12.50". A missing, NaN, infinite or undefined
     * (Integer.MIN_VALUE) value gives "".
     */
    public static String formatFixed(ActiveRecord tuple, ActiveField field, int digits) {
        Object value = tuple.readField(field);
        if (!(value instanceof Number))
            return "";
        double d = ((Number) value).doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d) || (value instanceof Integer && d == Integer.MIN_VALUE))
            return "";
        StringBuilder pattern = new StringBuilder("#,##0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++)
                pattern.append('0');
        }
        return new DecimalFormat(pattern.toString()).format(d);
    }
}
