/*
 * Configures a rate-of-change study through the shared simple-study base class, which takes the
 * name, periods, color and plot type from the constructor. This subclass adds serialization
 * templates, a fixed output format and a calculator built from the study's aspect and period.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.RateOfChange;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;

import java.awt.Color;

public final class TestRateOfChangeFactory extends SimpleDataSourceBasedStudyFactory {
    public TestRateOfChangeFactory() {
        super("ROC", "comp.chart.study.roc", new int[] { 10 },
                true, Color.red, CommonStudyPlotType.line, 2);
        // The serialized form leads with aspect, which the defaults form leaves out.
        setSerializedDesc35Template("[aspect],[period],[color]");
        setDefaultsDesc35Template("[period],[color]");
    }

    @Override
    public LiveFormatDef getLiveFormatDef(ChartDataSource cds) {
        // Returns a new fixed format on every call and ignores the given source's format.
        return new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0);
    }

    @Override
    protected String getDefaultParamStringTemplate() {
        return "[period]";
    }

    @Override
    protected Object[] getDefaultParamStringValues() {
        return new Object[] {
                "10"
        };
    }

    @Override
    public StudyCalculator createCalculator(CommonStudy study) {
        // Aspect and period are read with fallbacks of the default-value field and 10.
        return new RateOfChange(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period", 10));
    }
}
