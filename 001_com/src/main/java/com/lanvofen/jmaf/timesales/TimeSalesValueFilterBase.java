/*
 * Filters time-and-sales entries by a number that subclasses supply through getValue, already
 * multiplied by scale. setFilterValue parses text such as ">=100", "<5", "=7", "10-20" or a bare
 * number into inclusive scaled bounds, with Integer.MIN_VALUE standing for an open side. accepts
 * passes any non-null entry when both sides are open. Setting a FormatDefinition re-parses the
 * stored text, because parsing goes through it.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;

/**
 * Implementation of a filter for timesales messages. This filter applied to parts of timesales messages as set of values.
 */
public class TimeSalesValueFilterBase implements ITimeSalesFilter {

    private String filterValue;
    /**
     * Scaled inclusive bounds; Integer.MIN_VALUE marks an unset side.
     */
    private long minValue = Integer.MIN_VALUE;
    private long maxValue = Integer.MIN_VALUE;
    /**
     * Multiplier from parsed values to the longs compared in accepts; 1 / scale is the step used
     * for strict operators.
     */
    protected double scale = 1;
    protected FormatDefinition formatDefinition;

    /**
     * Order matters: each two-character operator comes before its one-character prefix, so ">=" is
     * not read as ">". Only the first operator in this list that appears in the text is used.
     */
    private static String[] operators = new String[]{">=", ">", "<=", "<", "=", "-"};

    /**
     * Get Value for filtration
     * @param timeSalesData a TimeSalesInfo instance
     * @return value for filtration
     */
    protected long getValue(TimeSalesInfo timeSalesData) {
        // Subclasses override this to supply the compared value; here every entry scores 0.
        return 0;
    }

    /**
     * Checks if filter accepts message with given id or not.
     * @param timeSalesData a TimeSalesInfo instance
     * @param timeSalesProvider TimeSalesProvider to apply filter to
     * @return true if this filter should be applied or not
     */
    public final boolean accepts(TimeSalesInfo timeSalesData, TimeSalesProvider timeSalesProvider) {
        if (timeSalesData == null) {
            return false;
        }

        if (minValue == Integer.MIN_VALUE && maxValue == Integer.MIN_VALUE) {
            // special case, no filter set
            return true;
        }

        long fromValue;
        long toValue;
        // Both bounds test the same value; e.g. minValue 100 and maxValue 200 accept 150 and
        // reject 250.
        fromValue = toValue = getValue(timeSalesData);
        boolean flag = true;
        if (minValue != Integer.MIN_VALUE) {
            flag &= minValue <= fromValue;
        }
        if (maxValue != Integer.MIN_VALUE) {
            flag &= maxValue >= toValue;
        }
        return flag;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
        // NaN means no bound. The finally block turns both values into scaled longs on every exit,
        // including the early return for blank text, which clears the filter.
        double minVal = Double.NaN;
        double maxVal = Double.NaN;
        try {
            if (filterValue == null || "".equals(filterValue.trim())) {
                return;
            }

            // search for equations
            boolean hasEquation = false;
            try {
                for (int i = 0; i < operators.length; i++) {
                    int index = filterValue.indexOf(operators[i]);
                    if (index >= 0) {
                        hasEquation = true;
                        switch (i) {
                            case 0:
                            case 1:
                                // Strict ">" adds one scale step so the inclusive test matches;
                                // e.g. with scale 1, ">5" gives minValue 6, and "<5" below gives
                                // maxValue 4.
                                minVal = parseValue(filterValue.substring(index + operators[i].length())) + (i == 1 ? 1 / scale : 0);
                                break;
                            case 2:
                            case 3:
                                maxVal = parseValue(filterValue.substring(index + operators[i].length())) - (i == 3 ? 1 / scale : 0);
                                break;
                            case 4:
                                minVal = maxVal = parseValue(filterValue.substring(index + operators[i].length()));
                                break;
                            case 5:
                                // A range keeps only the sides present: "10-" sets just the
                                // minimum and "-20" just the maximum.
                                if (index > 0) {
                                    minVal = parseValue(filterValue.substring(0, index));
                                }
                                if (index < filterValue.length() - 1) {
                                    maxVal = parseValue(filterValue.substring(index + operators[i].length()));
                                }
                                break;
                        }
                        // Stops at the first operator in list order, not text order.
                        break;
                    }
                }

                if (!hasEquation) {
                    minVal = maxVal = parseValue(filterValue);
                }
            } catch (Exception ex) {
                // Any parse error clears both bounds, leaving the filter open.
                minVal = maxVal = Double.NaN;
            }
        } finally {
            // The cast truncates toward zero; e.g. with scale 1, "2.7" gives 2.
            minValue = Price.isValid(minVal) ? (long)(minVal * scale) : Integer.MIN_VALUE;
            maxValue = Price.isValid(maxVal) ? (long)(maxVal * scale) : Integer.MIN_VALUE;
        }
    }

    private double parseValue(String str) {
        // Without a FormatDefinition the text is trimmed and read by Double.parseDouble.
        return formatDefinition != null ? formatDefinition.parse(str) : Double.parseDouble(str.trim());
    }

    public FormatDefinition getFormatDefinition() {
        return formatDefinition;
    }

    public void setFormatDefinition(FormatDefinition formatDefinition) {
        this.formatDefinition = formatDefinition;
        // Re-applies the saved text so the existing bounds follow the new format.
        setFilterValue(filterValue);
    }
}
