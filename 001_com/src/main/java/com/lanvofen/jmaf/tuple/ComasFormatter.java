/*
 * Formats a variable-precision field's numeric value as a whole number with thousands separators.
 * It returns null when the field, the value type or the value does not qualify.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.baml.common.TradeIndicators;

import java.text.DecimalFormat;

public final class ComasFormatter {

    private static DecimalFormat commaFormat = new DecimalFormat("#,###");

    ComasFormatter() {}

    public static String formatWithCommas(ActiveRecord ar, ActiveField af) {
        if (! StandardActiveFields.isVariablePrecision(af)) {
            return null;
        }
        Object o = ar.readField(af);
        long l;

        if (o == null) {
            return null;
        }

        if (o instanceof Double) {
            // Doubles are truncated toward zero, so 1234.9 becomes "1,234".
            l = ((Double)o).longValue();
        } else if (o instanceof Integer) {
            l = ((Integer)o).longValue();
        } else if (o instanceof Long) {
            l = (Long)o;
        } else {
            return null;
        }

        // Values that TradeIndicators flags, and Integer.MIN_VALUE, return null instead of a
        // number.
        if (TradeIndicators.isUnboundLong(l) || TradeIndicators.isClearLong(l) ||
                l == Integer.MIN_VALUE) {
            return null;
        }

        return commaFormat.format(l);

    }

}
