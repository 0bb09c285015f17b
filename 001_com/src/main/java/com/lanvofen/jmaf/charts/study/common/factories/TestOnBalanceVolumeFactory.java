package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.OnBalanceVolume;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;

import java.awt.Color;

/**
 * On balance volume study.
 */
public final class TestOnBalanceVolumeFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     */
    public TestOnBalanceVolumeFactory() {
        // The empty period array means the study takes no period, and color is the only serialized
        // property.
        super("OBV", "comp.chart.study.obv", new int[]{}, false, Color.green, CommonStudyPlotType.line, 2);
        setSerializedDesc35Template("[color]");
    }

    /**
     * Gets the live format def for the given data source.
     *
     * @param source source
     * @return live format def
     */
    @Override
    public final LiveFormatDef getLiveFormatDef(ChartDataSource source) {
        // The source is ignored, so every source gets the same fixed format.
        return new SimpleLiveFormatDef(new FormatDefinition(0, 1, 1, true), 0);
    }

    /**
     * Creates a study calculator for the given study.
     *
     * @param study the study
     * @return a study calculator
     */
    @Override
    public final StudyCalculator createCalculator(CommonStudy study) {
        // The calculator takes no parameters from the study.
        return new OnBalanceVolume();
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
        // Every source must be a RawDataLayerObject. An empty array returns true, and a null array
        // throws NullPointerException in the loop.
        for (ChartDataSource source : sources) {
            if (!(source instanceof RawDataLayerObject)) {
                return false;
            }
        }
        return true;
    }

}
