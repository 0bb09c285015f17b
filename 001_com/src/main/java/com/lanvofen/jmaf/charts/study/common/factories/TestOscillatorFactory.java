package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.OscillatorFormatDef;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.Oscillator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

/**
 * Oscillator factory.
 */
public final class TestOscillatorFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     */
    public TestOscillatorFactory() {
        // The two periods, 5 and 10, map to period1 and period2 in that order in the templates and
        // in createCalculator. The default plot is a histogram.
        super("OSC", "comp.chart.study.osc", new int[]{5, 10}, true, Color.cyan, CommonStudyPlotType.histogram, 2);
        setSerializedDesc35Template("[aspect],[period1],[period2],[color]");
        setDefaultsDesc35Template("[period1],[period2],[color]");
    }

    /**
     * Gets the live format def for the given data source.
     *
     * @param source source
     * @return live format def
     */
    @Override
    public final LiveFormatDef getLiveFormatDef(ChartDataSource source) {
        // Wraps the source's own format def, so the study follows the source's formatting.
        return new OscillatorFormatDef(source.getFormatDef());
    }

    /**
     * Gets the default paremeter string template.
     *
     * @return the default paremeter string template
     */
    @Override
    protected final String getDefaultParamStringTemplate() {
        // The ", " separator here differs from the "," in the serialization templates.
        return "[period1], [period2]";
    }

    /**
     * Gets the default parameter string values.
     *
     * @return the default parameter string values
     */
    @Override
    protected final Object[] getDefaultParamStringValues() {
        // The defaults "5" and "10" must stay equal to the constructor array and the
        // createCalculator fallbacks.
        return new Object[] {"5", "10"};
    }

    /**
     * Creates a study calculator for the given study.
     *
     * @param study the study
     * @return a study calculator
     */
    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        // A missing aspect uses StandardFields.defaultValue, and missing periods use 5 and 10.
        return new Oscillator(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period1", 5),
                study.getIntProperty("period2", 10));
    }
}
