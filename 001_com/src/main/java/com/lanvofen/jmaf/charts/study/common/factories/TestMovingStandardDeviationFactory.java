package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.MovingStandardDeviation;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

/**
 * Moving standard deviation factory.
 */
public final class TestMovingStandardDeviationFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     */
    public TestMovingStandardDeviationFactory() {
        // The default period 20 is repeated in getDefaultParamStringValues and the
        // createCalculator fallback, so keep all three equal.
        super("MSD", "comp.chart.study.msd", new int[]{20}, true, Color.orange, CommonStudyPlotType.line, 2);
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
        // Missing properties fall back to StandardFields.defaultValue and a period of 20, the same
        // defaults the constructor uses.
        return new MovingStandardDeviation(study.getFieldProperty("aspect", StandardFields.defaultValue),
                study.getIntProperty("period", 20));
    }
}
