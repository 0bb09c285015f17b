/*
 * Configures a smoothed moving average study through the simple-study base class, adding
 * serialization templates, default parameter text and a calculator built from the study's aspect
 * and period.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.SmoothMovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestSmoothedMovingAverageFactory extends SimpleDataSourceBasedStudyFactory {
    public TestSmoothedMovingAverageFactory() {
        // The single 9 here matches "9" from getDefaultParamStringValues.
        super("SMA", "comp.chart.study.sma", new int[] { 9 },
              true, Color.yellow, CommonStudyPlotType.line, 1);
        setSerializedDesc35Template("[aspect],[period],[color]");
        setDefaultsDesc35Template("[period],[color]");
    }

    @Override
    protected String getDefaultParamStringTemplate() {
        return "[period]";
    }

    @Override protected Object[] getDefaultParamStringValues() {
        return new Object[] {
                "9"
        };
    }

    @Override
    public StudyCalculator createCalculator(CommonStudy study) {
        // Aspect and period are read with fallbacks of the default-value field and 9; with no
        // format override here, the base class supplies the format.
        return new SmoothMovingAverage(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period", 9));
    }
}
