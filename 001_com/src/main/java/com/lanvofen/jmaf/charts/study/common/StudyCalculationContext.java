package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.runtime.SymbolRecord;

/**
 * Represents calculation context
 * <p>
 * Calculation context gives access to time series bar values
 * relative to the current bar.
 */
public abstract class StudyCalculationContext {

    /**
     * @return source time series for calculation
     */
    public abstract TimeSeries getSourceTimeSeries();

    /**
     * @return time of current bar in this context
     */
    public abstract DateTime getDateTime();

    /**
     * The offset is relative to the current bar, and negative offsets reach back into earlier
     * bars.
     */
    public abstract Object getValue(TimeSeriesField field, int offset);

    /**
     * Gets double value from {@link TimeSeriesField} at given offset.
     *
     * @param field - field for which need to retrieve value
     * @param offset - initial offset from base bar.
     *
     * @return double value from field for current bar or
     * <code>Double.NaN</code> if value for given offset are not available
     */
    public abstract double getDouble(TimeSeriesField field, int offset);

    /**
     * Gets the last double value of field relative to current date and time.
     *
     * @param field - field for which to obtain value
     *
     * @return last value in field or <code>Double.NaN</code> if such value are not available
     */
    public abstract double getLast(TimeSeriesField field);

    /**
     * Gets numeric of value by {@link TimeSeriesField} at given offset.
     *
     * @param field - field value for which to obtain
     * @param offset - initial offset from base bar.
     *
     * @return numeric value of field for current bar
     */
    public abstract double getRawValue(TimeSeriesField field, int offset);

    public abstract BarState getBarState();

    public abstract int getBarCount();

    public abstract int getCurrentBarCount();

    public abstract SymbolRecord getSymbolRecord();

    public abstract Aggregation getAggregation();

    /**
     * @return array of {@link CanonicalSession} for current calculation context
     */
    public abstract CanonicalSession[] getSessions();

    public abstract int getIntradayMinutesAggregation();

    /**
     * Gets average for given field and specified number of bars back 
     * (translated to DateTimes according to current bar) 
     *
     * @param field - field for which to calculate average of double values.
     * @param count - amount of bars before current to perform average value calculation
     *
     * @return average of double values for specified field or <code>Double.NaN</code> 
     * if value could not be calculated.
     */
    public final double getAverage(TimeSeriesField field, int count) {
        // Values that fail Price.isValid are skipped and the sum is divided by the valid count
        // only. For example, 10, invalid, 20 gives 15. A count of zero or less gives NaN. Unlike
        // min and max, count is not capped by getCurrentBarCount.
        double sum = 0.0;
        int valid = 0;

        for (int i = 0; i < count; i++) {
            double val = getDouble(field, -i);

            if (Price.isValid(val)) {
                sum += val;
                valid++;
            }
        }

        return (valid > 0) ? (sum / valid) : Double.NaN;
    }

    /**
     * Gets the minimum value of {@link TimeSeriesField} over specified amount of bars
     *
     * @param field - bar field on which to find minimum value.
     * @param count - amount of bar on which to find minimum value
     *
     * @return minimum value of specified field over specified amount of bars or 
     *         <code>Double.NaN</code> if there is no available values in given range of bars.
     */
    public final double getMinimum(TimeSeriesField field, int count) {
        double result = Double.NaN;
        // The count is capped by getCurrentBarCount so no offset reaches before the first bar.
        int defCount = Math.min(count, getCurrentBarCount());

        for (int i = 0; i < defCount; i++) {
            final double val = getDouble(field, -i);

            // While result is NaN, any value read replaces it; after that only valid, lower values
            // do. For example, 5, 3, 7 gives 3.
            if (Double.isNaN(result) || (Price.isValid(val) && (val < result))) {
                result = val;
            }
        }

        return result;
    }

    /**
     * Gets the maximum value of {@link TimeSeriesField} over specified amount of bars
     *
     * @param field - bar field on which to find maximum value.
     * @param count - amount of bar on which to find maximum value
     *
     * @return maximum value of specified field over specified amount of bars or
     * <code>Double.NaN</code> if there is no available values in given range of bars.
     */
    public final double getMaximum(TimeSeriesField field, int count) {
        double result = Double.NaN;
        int defCount = Math.min(count, getCurrentBarCount());

        for (int i = 0; i < defCount; i++) {
            final double val = getDouble(field, -i);

            // This mirrors getMinimum: 5, 3, 7 gives 7.
            if (Double.isNaN(result) || (Price.isValid(val) && (val > result))) {
                result = val;
            }
        }

        return result;
    }
    
    /**
     * Gets result of study calculation at specified index.
     *
     * @param seriesIndex - index for which result should be got
     *
     * @return result of study calculation for specified index
     */
    public abstract StudyCalcResult getCalcResult(int seriesIndex);
}
