package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;

/**
 * Crack spread calculator.
 */
public final class CrackSpread extends StudyCalculator {
    private double firstWeight;
    private double secondWeight;
    private double thirdWeight;
    private double divisor;
    private String firstSymbol;
    private String secondSymbol;
    private String thirdSymbol;

    private CommonStudySeries firstSeries;
    private CommonStudySeries secondSeries;
    private CommonStudySeries thirdSeries;

    /**
     * Creates crack spread calculator.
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
    public CrackSpread(String firstSymbol, int firstContracts,
                       String secondSymbol, int secondContracts,
                       String thirdSymbol, int thirdContracts) {

        // The spread is given per contract of the first symbol; firstContracts of 0 makes the
        // result infinite or NaN.
        this.divisor = firstContracts;

        this.firstSymbol = firstSymbol;
        this.secondSymbol = secondSymbol;
        this.thirdSymbol = thirdSymbol;

        // The weights are fixed here from the symbol prefixes; changing a symbol later does not
        // update them.
        firstWeight = getContractMultiplier(firstSymbol) * firstContracts;
        secondWeight = getContractMultiplier(secondSymbol) * secondContracts;
        thirdWeight = getContractMultiplier(thirdSymbol) * thirdContracts;
    }

    @Override
    public final void initialize(IStudyInitializationContext initContext) {
        // Each leg reads its close from a child series built from that symbol's own time series.
        firstSeries = initContext.createSeriesFrom(initContext.getTimeSeries(firstSymbol), new SimpleFieldsCalculator(closeField));
        secondSeries = initContext.createSeriesFrom(initContext.getTimeSeries(secondSymbol), new SimpleFieldsCalculator(closeField));
        thirdSeries = initContext.createSeriesFrom(initContext.getTimeSeries(thirdSymbol), new SimpleFieldsCalculator(closeField));
    }

    private static double getContractMultiplier(String symbol) {
        // A leading "%" is dropped and case is ignored before matching prefixes, so "%ho" matches
        // "HO".
        if (symbol.startsWith("%")) {
            symbol = symbol.substring(1);
        }

        symbol = symbol.toUpperCase();

        // Prefixes are checked in this order, and any symbol that matches none gets a multiplier
        // of 1.0.
        if (symbol.startsWith("LGO")) {
            return 0.134336;
        } else if (symbol.startsWith("HU") ||
                symbol.startsWith("HO") ||
                symbol.startsWith("RHU") ||
                symbol.startsWith("RHO") ||
                symbol.startsWith("XRB")) {
            return 42.0;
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

        // The first leg is subtracted and the other two are added. For example, with contracts 3,
        // 2, 1, multipliers 1.0 and closes 80, 100, 90, the result is (−240 + 200 + 90) / 3 ≈
        // 16.67.
        final double value = (- closeA * firstWeight + closeB * secondWeight + closeC * thirdWeight) / divisor;
        return new StudyCalcResult(value);
    }
}
