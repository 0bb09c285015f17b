package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.MoneyFlowIndex;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

/**
 * Money flow index study.
 */
public final class TestMoneyFlowIndexFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     */
    public TestMoneyFlowIndexFactory() {
        // Period 14 is repeated in getDefaultParamStringValues and the createCalculator fallback,
        // so keep all three equal. There is no aspect property, so only period and color are
        // serialized.
        super("MFI", "comp.chart.study.mfi", new int[]{14}, false, Color.orange, CommonStudyPlotType.line, 2);
        setSerializedDesc35Template("[period],[color]");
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
        return new Object[] {"14"};
    }

    /**
     * Creates a study calculator for the given study.
     *
     * @param study the study
     * @return a study calculator
     */
    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        return new MoneyFlowIndex(study.getIntProperty("period", 14));
    }

    /**
     * Whether the factory accepts the given data sources.
     *
     * @param sources sources
     * @return true if this factory's createStudyFromSources method could ever return a study
     *         for the given sources
     */
    @Override
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        // Every source must be a RawDataLayerObject. An empty array passes and returns true, and a
        // null array throws NullPointerException in the loop.
        for (ChartDataSource source : sources) {
            if (!(source instanceof RawDataLayerObject)) {
                return false;
            }
        }
        return true;
    }

}
