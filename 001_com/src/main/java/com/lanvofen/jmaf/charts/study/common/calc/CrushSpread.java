package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

/**
 * Crush spread calculator.
 */
public final class CrushSpread extends StudyCalculator {
    private final static ConstDateTime cutoffDate = new ConstDateTime(1992, 10, 1);

    private double weightBeforeCutoff;
    private double weightAfterCutoff;
    private double secondWeight;
    private double thirdWeight;
    private double secondWeightBeforeCutoff;
    private double thirdWeightBeforeCutoff;
    private double divisor;
    private String firstSymbol;
    private String secondSymbol;
    private String thirdSymbol;

    private CommonStudySeries firstSeries;
    private CommonStudySeries secondSeries;
    private CommonStudySeries thirdSeries;

    /**
     * Creates crush spread calculator.
     *
     * @param firstSymbol - first symbol to include into spread calculation
     * @param firstContracts - number of contracts of first symbol
     *                         that should be used in spread calculation
     * @param secondSymbol - second symbol to include into spread calculation
     * @param secondContracts - number of contracts of second symbol
     *                          that should be used in spread calculation
     * @param thirdSymbol - third symbol to include into spread calculation
     * @param thirdContracts - number of contracts of third symbol
     *                         that should be used in spread calculation
     */
    public CrushSpread(String firstSymbol, int firstContracts,
                       String secondSymbol, int secondContracts,
                       String thirdSymbol, int thirdContracts) {

        // The spread is given per contract of the first symbol; firstContracts of 0 makes the
        // result infinite or NaN.
        this.divisor = firstContracts;

        this.firstSymbol = firstSymbol;
        this.secondSymbol = secondSymbol;
        this.thirdSymbol = thirdSymbol;

        // Each symbol has two weights, one before and one after the cutoff.
        weightBeforeCutoff = getContractMultiplier(firstSymbol, true) * firstContracts;
        weightAfterCutoff = getContractMultiplier(firstSymbol, false) * firstContracts;

        secondWeight = getContractMultiplier(secondSymbol, false) * secondContracts;
        thirdWeight = getContractMultiplier(thirdSymbol, false) * thirdContracts;
        secondWeightBeforeCutoff = getContractMultiplier(secondSymbol, true) * secondContracts;
        thirdWeightBeforeCutoff = getContractMultiplier(thirdSymbol, true) * thirdContracts;
    }

    @Override
    public final void initialize(IStudyInitializationContext initContext) {
        firstSeries = initContext.createSeriesFrom(initContext.getTimeSeries(firstSymbol), new SimpleFieldsCalculator(closeField));
        secondSeries = initContext.createSeriesFrom(initContext.getTimeSeries(secondSymbol), new SimpleFieldsCalculator(closeField));
        thirdSeries = initContext.createSeriesFrom(initContext.getTimeSeries(thirdSymbol), new SimpleFieldsCalculator(closeField));
    }

    private static double getContractMultiplier(String symbol, boolean beforeCutoff) {
        // A leading "%" is dropped and case is ignored, so "%nsm" matches "NSM".
        if (symbol.startsWith("%")) {
            symbol = symbol.substring(1);
        }

        symbol = symbol.toUpperCase();

        // Symbols that match no prefix get a multiplier of 1.0.
        if (symbol.startsWith("BO") || symbol.startsWith("NBO")) {
            return 11.0;
        } else if (symbol.startsWith("SM") || symbol.startsWith("NSM")) {
            if (beforeCutoff) {
                return 2.4;
            } else {
                return 2.2;
            }
        } else {
            return 1.0;
        }
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        final DateTime currentDate = context.getDateTime();

        final double closeA = firstSeries.getNumericValue(closeField, currentDate);
        final double closeB = secondSeries.getNumericValue(closeField, currentDate);
        final double closeC = thirdSeries.getNumericValue(closeField, currentDate);

        // A bar exactly at cutoffDate takes the after-cutoff weight; only strictly earlier bars
        // use the other.
        final boolean beforeCutoff = currentDate.millis < cutoffDate.millis;
        final double weightA = beforeCutoff ? weightBeforeCutoff : weightAfterCutoff;
        final double weightB = beforeCutoff ? secondWeightBeforeCutoff : secondWeight;
        final double weightC = beforeCutoff ? thirdWeightBeforeCutoff : thirdWeight;

        // For example, take one contract each, a first symbol with multiplier 1.0, second "BO"
        // (11.0) and third "SM" after the cutoff (2.2), and closes 10, 0.5, 300. The result is −10
        // + 5.5 + 660 = 655.5.
        final double value = (- closeA * weightA + closeB * weightB + closeC * weightC) / divisor;
        return new StudyCalcResult(value);
    }
}
