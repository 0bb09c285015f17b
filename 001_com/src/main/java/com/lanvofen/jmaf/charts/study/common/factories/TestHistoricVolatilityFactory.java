/*
 * Defines a single-line historic volatility study on top of SimpleDataSourceBasedStudyFactory,
 * which supplies the shared property and plot setup. Only the name, the defaults, the number
 * format and the calculator are chosen here.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.HistoricVolatility;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;

import java.awt.Color;

public final class TestHistoricVolatilityFactory extends SimpleDataSourceBasedStudyFactory {


    public TestHistoricVolatilityFactory() {
        super("HV", "comp.chart.study.hv", new int[]{20}, true, Color.red, CommonStudyPlotType.line, 2);
        // The serialized form starts with the aspect, but the defaults form leaves it out, so
        // saved defaults carry only the period and the color.
        this.setSerializedDesc35Template("[aspect],[period],[color]");
        this.setDefaultsDesc35Template("[period],[color]");
    }

    @Override
    public final LiveFormatDef getLiveFormatDef(ChartDataSource source) {
        // The number format is fixed and does not depend on the source passed in.
        return new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0);
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[period]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues() {
        return new Object[]{"20"};
    }

    @Override
    public final StudyCalculator createCalculator(CommonStudy commonStudy) {
        // Falls back to the default field and a period of 20 when the properties are absent,
        // matching the period given to the constructor.
        return new HistoricVolatility(commonStudy.getFieldProperty("aspect", StandardFields.defaultValue), commonStudy.getIntProperty("period", 20));
    }

}
