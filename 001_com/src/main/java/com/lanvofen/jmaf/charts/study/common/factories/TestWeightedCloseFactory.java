/*
 * Plots a weighted close line: for each evaluation it takes the last high, low and close and
 * returns (high + low + 2 × close) / 4.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestWeightedCloseFactory extends SimpleDataSourceBasedStudyFactory {
    public TestWeightedCloseFactory() {
        super(
                "WTCL",
                "comp.chart.study.wtcl",
                new int[0],
                false,
                Color.yellow,
                CommonStudyPlotType.line,
                1
        );

        // Only the line color is serialized.
        this.setSerializedDesc35Template("[color]");
    }

    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        return new StudyCalculator() {
            @Override
            public final StudyCalcResult calculate(final StudyCalculationContext calculationContext) {

                final double high = calculationContext.getLast(highField);
                final double low = calculationContext.getLast(lowField);
                final double close = calculationContext.getLast(closeField);

                if (Double.isNaN(close)) {
                    return new StudyCalcResult(Double.NaN);
                }

                if (Double.isNaN(high) || Double.isNaN(low)) {
                    return new StudyCalcResult(close);
                }

                return new StudyCalcResult((high + low + (2 * close)) / 4.0);
            }
        };
    }

    @Override
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        return (this.hasStandardFields(sources));
    }
}
