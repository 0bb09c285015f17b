/*
 * Formats a record's double field with exactly 2, 3 or 4 decimals when asked, or otherwise with up
 * to six decimals and trailing zeros dropped. NaN and infinite values give an empty string.
 */
package com.lanvofen.jmaf.tuple;

import java.text.DecimalFormat;

public final class DoubleFormatter {

    private static DecimalFormat plainFormat = new DecimalFormat("0.######");
    private static DecimalFormat twoPlaces = new DecimalFormat("0.00");
    private static DecimalFormat threePlaces = new DecimalFormat("0.000");
    private static DecimalFormat fourPlaces = new DecimalFormat("0.0000");

     DoubleFormatter() {}

    public static String format(ActiveRecord ar, ActiveField af) {
        // -1 is not one of the listed precisions, so it selects the plain format: 2.50 prints as
        // "2.5".
        return formatWithDecimals(ar, af, -1);
    }

    public static String formatWithDecimals(ActiveRecord ar, ActiveField af, int decimals) {
        double d;

        if (Double.isNaN(d = ar.readDoubleField(af)) || Double.isNaN(d) || Double.isInfinite(d)) {
            return "";
        }

        if (decimals == 2) {
            return twoPlaces.format(d);
        } else if (decimals == 3) {
            return threePlaces.format(d);
        } else if (decimals == 4) {
            return fourPlaces.format(d);
        }

        return plainFormat.format(d);
    }

}
