package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.MovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

/**
 * Moving Average study.
 */
public final class TestMovingAverageFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     */
    public TestMovingAverageFactory() {
        // The default period 20 also appears in getDefaultParamStringValues and the
        // createCalculator fallback, so change all three together.
        super("MA", "comp.chart.study.ma", new int[]{20}, true, Color.red, CommonStudyPlotType.line, 1);
        // The aspect is serialized but left out of the defaults template.
        setSerializedDesc35Template("[aspect],[period],[color]");
        setDefaultsDesc35Template("[period],[color]");
    }

    /**
     * Gets the default paremeter string template.
     *
     * @return the default paremeter string template
     */
    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[period]";
    }

    /**
     * Gets the default parameter string values.
     *
     * @return the default parameter string values
     */
    @Override
    protected final Object[] getDefaultParamStringValues() {
        return new Object[] {"20"};
    }

    /**
     * Creates a study calculator for the given study.
     *
     * @param study the study
     * @return a study calculator
     */
    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        // Without an aspect property the average runs over StandardFields.defaultValue.
        return new MovingAverage(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period", 20));
    }
}
