package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.MultiLayerStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.util.ArrayUtil;

import java.awt.Color;

/**
 * Open interest study.
 */
public final class TestOpenInterestFactory extends SimpleDataSourceBasedStudyFactory {
    /**
     * Constructs a new factory.
     *
     * @param multiLayerStudy parent multi layer study
     */
    public TestOpenInterestFactory(MultiLayerStudy multiLayerStudy) {
        // No periods are taken, and color is the only serialized property.
        super("OI", "comp.chart.study.oi", new int[]{}, false, Color.yellow, CommonStudyPlotType.line, 2);
        // The field is assigned after super returns, so the superclass constructor cannot see it.
        this.multiLayerStudy = multiLayerStudy;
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
        // The source is ignored, so all sources share this fixed format.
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
        // The calculator holds no state, so each result depends only on the context passed in.
        return new StudyCalculator() {
            @Override
            public final StudyCalcResult calculate(StudyCalculationContext context) {
                return new StudyCalcResult(context.getLast(StandardFields.openInterest));
            }
        };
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
        // A null or empty array returns false. Only the first source's fields are searched for
        // StandardFields.openInterest, and any later sources are not checked.
        return sources != null && sources.length > 0 && ArrayUtil.indexOfIdentical(sources[0].getFields(), StandardFields.openInterest) != -1;
    }
}
