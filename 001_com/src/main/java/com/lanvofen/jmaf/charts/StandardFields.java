package com.lanvofen.jmaf.charts;

import java.util.ArrayList;

/**
 * Standard time series fields.
 */
public final class StandardFields {

    /** Open field. */
    public static final TimeSeriesField open = new TimeSeriesField("Open", double.class, 0);

    /** High field. */
    public static final TimeSeriesField high = new TimeSeriesField("High", double.class, 1);

    /** Low field. */
    public static final TimeSeriesField low = new TimeSeriesField("Low", double.class, 2);

    /** Close field. */
    public static final TimeSeriesField close = new TimeSeriesField("Close", double.class, 3);

    /** Bid field. */
    public static final TimeSeriesField bid = new TimeSeriesField("Bid", double.class, 11);

    /** Ask field. */
    public static final TimeSeriesField ask = new TimeSeriesField("Ask", double.class, 12);

    /** Volume field. */
    public static final TimeSeriesField volume = new TimeSeriesField("Volume", double.class, 4);

    /** Open interest field. */
    public static final TimeSeriesField openInterest = new TimeSeriesField("OpenInterest", int.class, 5);

    /** Midpoint field. */
    public static final TimeSeriesField midpoint = new TimeSeriesField("Midpoint", double.class, 6);

    /** Average field. */
    public static final TimeSeriesField average = new TimeSeriesField("Average", double.class, 7);

    /** Default value field. */
    public static final TimeSeriesField defaultValue = new TimeSeriesField("Default", double.class, 8);

    /** Last price field. */
    public static final TimeSeriesField last = new TimeSeriesField("Last", double.class, 9);

    /** Trade volume field. */
    public static final TimeSeriesField tradeVolume = new TimeSeriesField("TVol", int.class, 10);

    /** Split data availability. */
    public static final TimeSeriesField hasSplit = new TimeSeriesField("HasSplit", boolean.class, 13, false);

    /** Split value. */
    public static final TimeSeriesField split = new TimeSeriesField("Split", String.class, 14, false);

    /** Split direction. */
    public static final TimeSeriesField splitDirection = new TimeSeriesField("SplitDirection", int.class, 15, false);

    /** Opinion data availability. */
    public static final TimeSeriesField hasOpinion = new TimeSeriesField("HasOpinion", boolean.class, 16, false);

    /** Opinion. */
    public static final TimeSeriesField opinion = new TimeSeriesField("Opinion", String.class, 17, false);

    /** Dividend availability. */
    public static final TimeSeriesField hasDividend = new TimeSeriesField("HasDividend", boolean.class, 18, false);

    /** Dividend. */
    public static final TimeSeriesField dividend = new TimeSeriesField("Dividend", String.class, 19, false);

    /** Earnings availability. */
    public static final TimeSeriesField hasEarnings = new TimeSeriesField("HasEarnings", boolean.class, 20, false);

    /** Earnings. */
    public static final TimeSeriesField earnings = new TimeSeriesField("Earnings", String.class, 21, false);

    /** YearlyHigh availability. */
    public static final TimeSeriesField hasYearlyHigh = new TimeSeriesField("HasYearlyHigh", boolean.class, 22, false);

    /** YearlyHigh. */
    public static final TimeSeriesField yearlyHigh = new TimeSeriesField("YearlyHigh", String.class, 23, false);

    /** YearlyLow availability. */
    public static final TimeSeriesField hasYearlyLow = new TimeSeriesField("HasYearlyLow", boolean.class, 24, false);

    /** YearlyLow. */
    public static final TimeSeriesField yearlyLow = new TimeSeriesField("YearlyLow", String.class, 25, false);

    /**
     * Filters an array fields and returns only the fields available for being
     * used as input.
     *
     * @param allFields Array of all fields.
     * @return Subset of fields that are available for being used as input.
     */
    public static TimeSeriesField[] getInputFields(final TimeSeriesField[] allFields) {
        // Keeps the input order. An empty array gives an empty result.
        final ArrayList result = new ArrayList();
        int n = allFields.length;
        for (int i = 0; i < n; i++) {
            TimeSeriesField field = allFields[i];
            if (field.isAvailableAsInput()) {
                result.add(field);
            }
        }

        // The result array is sized exactly to the matching fields.
        return ((TimeSeriesField[]) result.toArray(new TimeSeriesField[result.size()]));
    }
}
