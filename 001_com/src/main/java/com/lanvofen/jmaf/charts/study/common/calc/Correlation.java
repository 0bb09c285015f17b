package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;

/**
 * Calculates statistical Pearson coefficient of correlation 
 * over period of <code>N</code> bars between two input series.
 *
 * Coefficient returned is a real number between -1.0 and +1.0.
 * Result of +1.0 indicates a strong positive correlation.
 * Result of zero indicates a lack of correlation.
 * Result of -1.0 indicates a strong negative correlation.
 */
public final class Correlation extends StudyCalculator {

    private String firstSymbol;
    private String secondSymbol;
    private TimeSeriesField firstField;
    private TimeSeriesField secondField;
    private int period;

    private CommonStudySeries firstSeries;
    private CommonStudySeries secondSeries;

    /**
     * Constructor for correlation calculation. 
     *
     * @param firstSymbol - first symbol for correlation calculation
     * @param firstField  - field of first symbol used in correlation calculation.
     * @param secondSymbol - second symbol for correlation calculation
     * @param secondField  - field of second symbol used in correlation calculation.
     * @param period - number of bars going back from current moment,
     *                 that represent sample for correlation calculation
     */
    public Correlation(String firstSymbol, TimeSeriesField firstField,
                       String secondSymbol, TimeSeriesField secondField,
                       int period) {

        this.firstSymbol = firstSymbol;
        this.secondSymbol = secondSymbol;
        this.firstField = firstField;
        this.secondField = secondField;
        this.period = period;

        setSourceSeriesRequiredBars(period);
    }

    @Override
    public final void initialize(IStudyInitializationContext initContext) {
        // Each symbol gets its own child series, built from that symbol's time series and holding
        // only the chosen field at index 0.
        firstSeries = initContext.createSeriesFrom(initContext.getTimeSeries(firstSymbol), new SimpleFieldsCalculator(firstField));
        secondSeries = initContext.createSeriesFrom(initContext.getTimeSeries(secondSymbol), new SimpleFieldsCalculator(secondField));
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        // The study needs strictly more than period bars of the source.
        if (context.getCurrentBarCount() <= period) {
            return new StudyCalcResult(Double.NaN);
        }

        final DateTime currentDate = context.getDateTime();

        double sumX = 0.0;
        double sumY = 0.0;
        double sumXY = 0.0;
        double sumXX = 0.0;
        double sumYY = 0.0;

        int countX = 0;
        int countY = 0;

        for (int i = 0; i < period; i++) {
            // The two series are aligned by the date of the current bar, not by their own bar
            // indices.
            final double x = firstSeries.getDoubleAt(0, currentDate, -i);
            final double y = secondSeries.getDoubleAt(0, currentDate, -i);

            // Only bars where both x and y are valid are included, so all sums cover the same bars.
            if (!Price.isValid(x) || !Price.isValid(y)) {
                continue;
            }

            if (Price.isValid(x)) {
                sumX += x;
                sumXX += x * x;
                countX++;
            }

            if (Price.isValid(y)) {
                sumY += y;
                sumYY += y * y;
                countY++;
            }

            if (Price.isValid(x) && Price.isValid(y)) {
                sumXY += x * y;
            }

        }

        final double avgX = (countX > 0) ? sumX / countX : Double.NaN;
        final double avgY = (countY > 0) ? sumY / countY : Double.NaN;

        // This equals Σ(x−avgX)(y−avgY) over the valid bars, using the valid count.
        // For example, x = 1,2,3 and y = 2,4,6 give 28 − 24 − 24 + 24 = 4.
        final double numerator = (sumXY - sumX * avgY - sumY * avgX + avgX * avgY * countX);
        // In the same example this is sqrt(2·8) = 4, giving 1.0. A series with no variation gives
        // 0/0, which is NaN.
        final double denumerator = Math.sqrt((sumXX - 2 * avgX * sumX + avgX * avgX * countX) *
                                             (sumYY - 2 * avgY * sumY + avgY * avgY * countY));

        return new StudyCalcResult(numerator / denumerator);
    }
}
