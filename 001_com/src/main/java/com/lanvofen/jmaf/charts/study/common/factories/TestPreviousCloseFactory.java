/*
 * Builds a previous-close overlay study whose value is read from the live symbol record in the
 * calculation context rather than computed from bar history. createStudyFromSources configures a
 * CommonStudy with only a color and a line style and supplies an inline calculator. Each
 * calculation also stores the value it found in the study's dynamic property "value", so the study
 * object carries the latest figure alongside the returned result.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory.CommonStudyPlotInfo;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.common.LineStrokeDef;
import com.lanvofen.livecharts.runtime.SymbolRecord;

import java.awt.Color;

public final class TestPreviousCloseFactory extends CommonStudyFactory {
    public TestPreviousCloseFactory() {
        super("PC", "comp.chart.study.pc", 1, true, false, false, StudyPlacement.OVERLAY);
    }

    public final Study createStudy(Session session, ChartProperties cp, String desc) {
        // Only the data-source path can build this study; this entry point always throws.
        throw new IllegalArgumentException();
    }

    @SuppressWarnings({"RedundantCast"})
    public final Study createStudyFromSources(ChartDataSource[] dataSources, Session session, ChartProperties cp, String desc) {
        // Reuses the first source's own format definition and time zone offset; the array must
        // hold at least one source.
        final CommonStudy study = new CommonStudy(session, dataSources[0], dataSources[0].getFormatDef(), dataSources[0].getTimeZoneOffset(), cp, desc);
        // Only [color] is substituted; the other two fields are fixed text in every serialized
        // description.
        study.setSerializedDesc35Template("1,DOTTED_LINE,[color]");
        study.setName(getName());
        study.setStudyDefinition(1);
        study.setPropertyInfos(new CommonStudyPropertyInfo[] {
                new CommonStudyPropertyInfo("color", Color.class, "Color", Color.RED),
                new CommonStudyPropertyInfo("line", LineStrokeDef.class, "Line Style", LineStrokeDef.THIN)
        });
        study.setErgonomicNameTemplate("[n] ([in])");
        study.setPropertyInfoLayoutDesc(new String[] {
                "[k.common.style][c.color][c.line]"
        });
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public StudyCalculator createCalculator() {
                return new StudyCalculator() {
                    @Override
                    public StudyCalcResult calculate(StudyCalculationContext scc) {
                        // The symbol record comes from the context on each call, so the result
                        // follows whatever record the context currently holds.
                        final SymbolRecord record = scc.getSymbolRecord();
                        // NaN stays the result when the context holds no symbol record.
                        double value = Double.NaN;
                        if (record != null) {
                            value = record.getDoubleValue(StandardActiveFields.prevPrice);
                        }
                        // Side effect on the shared study: each call replaces "value", with NaN
                        // too when no record was found.
                        study.setDynamicProperty("value", Double.valueOf(value));
                        return new StudyCalcResult(value);
                    }
                };
            }
        });
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotInfo[] {
                new CommonStudyPlotInfo((CommonStudyPlotType) null, StudyCalculator.priceField, new String[] { "color", "line"})
        }));
        return study;
    }

    public boolean acceptsDataSources(ChartDataSource[] dataSources) {
        // A null or empty array is rejected before indexing, and only the first source is checked:
        // it must be a RawDataLayerObject.
        if (dataSources == null || dataSources.length <= 0) {
            return false;
        }
        return dataSources[0] instanceof RawDataLayerObject;
    }
}
