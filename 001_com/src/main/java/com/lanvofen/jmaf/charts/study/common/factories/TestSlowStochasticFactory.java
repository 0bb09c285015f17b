/*
 * Builds a slow stochastic study in its own pane that plots two lines, K and D, from the first
 * chart data source. createStudyFromSources sets up templates, properties for a smoothing period
 * and for each line's length, color, plot type and line style, a calculator factory and a plot
 * factory keyed by the same property names. The SlowStochastic calculator is created with K, D and
 * smoothing period read from the study at that moment, and the plot factory draws its percentK and
 * percentD fields. The source-less createStudy path yields null.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.SlowStochastic;
import com.lanvofen.jmaf.charts.study.common.calc.Stochastic;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory.CommonStudyPlotInfo;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestSlowStochasticFactory extends CommonStudyFactory {
    public TestSlowStochasticFactory() {
        super("SSTOC", "comp.chart.study.sstoc", 1, true, false, false, StudyPlacement.SEPARATE_PANE);
    }

    public boolean acceptsDataSources(ChartDataSource[] chartDataSources) {
        // Delegates to the base-class check for standard fields.
        return hasStandardFields(chartDataSources);
    }

    public Study createStudyFromSources(ChartDataSource[] chartDataSources, Session session, ChartProperties cp, String desc) {
        // Only chartDataSources[0] is used, so the array must hold a source; a fixed format
        // definition replaces the source's.
        final CommonStudy study = new CommonStudy(session, chartDataSources[0], new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0), chartDataSources[0].getTimeZoneOffset(), cp, desc);
        // Field order is k, d, period, then the two colors; reordering changes the stored text.
        study.setSerializedDesc35Template("[k],[d],[period],[kcolor],[dcolor]");
        study.setName(getName());
        study.setStudyDefinition(2);
        // K and D values each appear inside a color tag built from that line's color property.
        study.setErgonomicNameTemplate("[n] ([in], <color:[intcolor.kcolor]>[p.k]</color>, <color:[intcolor.dcolor]>[p.d]</color>, [p.period])");
        // K defaults to 14, D and the smoothing period to 3, each limited to 1 through 1000.
        study.setPropertyInfos(new CommonStudyPropertyInfo[] {
            new CommonStudyPropertyInfo("period", Integer.class, "Smoothing Period", 1.0, 1000.0, Integer.valueOf(3)),

            new CommonStudyPropertyInfo("k", Integer.class, "K", 1.0, 1000.0, Integer.valueOf(14)),
            new CommonStudyPropertyInfo("kcolor", Color.class, "K Color", Color.magenta),
            new CommonStudyPropertyInfo("kplot", CommonStudyPlotType.class, "K Plot Type", CommonStudyPlotType.line),
            new CommonStudyPropertyInfo("kline", LineStrokeDef.class, "K Line Style", LineStrokeDef.THIN),

            new CommonStudyPropertyInfo("d", Integer.class, "D", 1.0, 1000.0, Integer.valueOf(3)),
            new CommonStudyPropertyInfo("dcolor", Color.class, "D Color", Color.cyan),
            new CommonStudyPropertyInfo("dplot", CommonStudyPlotType.class, "D Plot Type", CommonStudyPlotType.line),
            new CommonStudyPropertyInfo("dline", LineStrokeDef.class, "D Line Style", LineStrokeDef.THIN),
        });
        study.setPropertyInfoLayoutDesc(new String[] {
            "[n.period][c.period]",
            "K:[c.k][c.kcolor][c.kplot][c.kline]",
            "D:[c.d][c.dcolor][c.dplot][c.dline]"
        });
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public StudyCalculator createCalculator() {
                // Arguments go in the order k, d, period, with fallbacks equal to the property
                // defaults.
                return new SlowStochastic(study.getIntProperty("k", 14), study.getIntProperty("d", 3), study.getIntProperty("period", 3));
            }
        });
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotInfo[] {
            new CommonStudyPlotInfo("kplot", Stochastic.percentK, "kcolor", "kline"),
            new CommonStudyPlotInfo("dplot", Stochastic.percentD, "dcolor", "dline")
        }));
        return study;
    }

    public final Study createStudy(Session session, ChartProperties cp, String desc) {
        // Returns null instead of throwing, unlike the other factories here; callers must use
        // createStudyFromSources.
        return null;
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        // Placeholders pair by position with "14", "3" and "3", the same as the property defaults.
        return "[k], [d], [period]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues() {
        return new Object[] {
                "14",
                "3",
                "3"
        };
    }
}
