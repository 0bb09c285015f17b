/*
 * Configures a smoothed oscillator study, drawn as a cyan histogram, through the simple-study base
 * class. It adds templates with two periods, a format that wraps the source's own, and a
 * calculator built from the aspect and both periods.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.OscillatorFormatDef;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.SmoothedOscillator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestSmoothedOscillatorFactory extends SimpleDataSourceBasedStudyFactory {
    public TestSmoothedOscillatorFactory() {
        super("SOSC", "comp.chart.study.sosc", new int[] { 5, 10 },
                true, Color.cyan, CommonStudyPlotType.histogram, 2);
        // Aspect is serialized first, then period1 and period2; the defaults form omits aspect.
        setSerializedDesc35Template("[aspect],[period1],[period2],[color]");
        setDefaultsDesc35Template("[period1],[period2],[color]");
    }

    @Override public LiveFormatDef getLiveFormatDef(ChartDataSource cds) {
        // Wraps the given source's format definition instead of a fixed one, so the source must
        // not be null.
        return new OscillatorFormatDef(cds.getFormatDef());
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[period1], [period2]";
    }

    @Override protected final Object[] getDefaultParamStringValues() {
        return new Object[] {
                "5",
                "10"
        };
    }

    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        // Reads aspect and both periods from the study each time a calculator is made.
        return new SmoothedOscillator(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period1", 5), study.getIntProperty("period2", 5));
    }
}
