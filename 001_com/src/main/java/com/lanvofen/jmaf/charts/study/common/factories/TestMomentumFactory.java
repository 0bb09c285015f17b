package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.Momentum;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

/**
 * Momentum factory.
 */
public final class TestMomentumFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     */
    public TestMomentumFactory() {
        // The default period 10 must agree with getDefaultParamStringValues and the fallback in
        // createCalculator.
        super("MOM", "comp.chart.study.mom", new int[]{10}, true, Color.cyan, CommonStudyPlotType.line, 2);
        // The serialized form carries the aspect, while the defaults form leaves it out.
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
        return new Object[] {"10"};
    }

    /**
     * Creates a study calculator for the given study.
     *
     * @param study the study
     * @return a study calculator
     */
    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        // A missing aspect falls back to StandardFields.defaultValue and a missing period to 10.
        return new Momentum(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period", 10));
    }
}
