/*
 * Builds a two-line stochastic study, K and D, that draws in its own pane. createStudyFromSources
 * wraps the first source in a CommonStudy and registers eight editable properties: a period, a
 * color, a plot type and a line style for each line. It then wires a calculator factory and a plot
 * factory that both look those properties up by key. The keys are the shared contract: "k" and "d"
 * size the Stochastic calculator, and the "kplot"/"kcolor"/"kline" keys and their D twins tell the
 * plot factory how to draw Stochastic.percentK and percentD. createStudy yields null, so a study
 * is only obtained through the source-based path.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.Stochastic;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestStochasticFactory extends CommonStudyFactory {
    /**
     * Passes the identifier "STOC", the label key and SEPARATE_PANE placement to
     * CommonStudyFactory; the numeric and boolean flags in between are interpreted by the
     * superclass.
     */
    public TestStochasticFactory() {
        super(
                "STOC",
                "comp.chart.study.stoc",
                1,
                true,
                false,
                false,
                StudyPlacement.SEPARATE_PANE
        );
    }

    /**
     * Acceptance depends entirely on hasStandardFields for the whole array.
     */
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        return (this.hasStandardFields(sources));
    }

    public final Study createStudy(Session session, ChartProperties meta, String seriesName) {
        return null;
    }

    /**
     * The values "14" and "3" line up by position with [k] and [d] in the template below, so
     * adding or reordering a parameter means changing both methods together.
     */
    @Override
    protected final Object[] getDefaultParamStringValues() {
        return (new Object[]{"14", "3"});
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return ("[k], [d]");
    }

    public final Study createStudyFromSources(
            ChartDataSource[] sources,
            Session session,
            ChartProperties meta,
            String seriesName)
    {
        // Only the first source is used; an empty array throws ArrayIndexOutOfBoundsException
        // here, so callers should pass sources that acceptsDataSources has approved.
        ChartDataSource s0 = sources[0];
        // Uses a fixed FormatDefinition instead of the source's format, unlike the VMA factory,
        // which reuses s0.getFormatDef().
        CommonStudy study = new CommonStudy(
                session,
                s0,
                new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0),
                s0.getTimeZoneOffset(), // Use the source's time zone
                meta,
                seriesName
        );
        // Only the two periods and the two colors go into this template, so plot type and line
        // style are not part of it.
        study.setSerializedDesc35Template("[k],[d],[kcolor],[dcolor]");
        study.setName(this.getName());
        study.setStudyDefinition(2);

        // The [p.k] and [p.d] values are wrapped in color tags taken from kcolor and dcolor, so
        // each number in the study name shows in the color of its line.
        study.setErgonomicNameTemplate("[n] ([in], <color:[intcolor.kcolor]>[p.k]</color>, <color:[intcolor.dcolor]>[p.d]</color>)");

        // Both periods are bounded 1 to 1000 with defaults 14 and 3, the same numbers used as
        // getIntProperty fallbacks and as default parameter strings; the keys must stay in sync
        // with the calculator and plot factory below.
        study.setPropertyInfos(new CommonStudyPropertyInfo[]{
                new CommonStudyPropertyInfo("k", Integer.class, "K", new Double(1), new Double(1000), Integer.valueOf(14)),
                new CommonStudyPropertyInfo("kcolor", Color.class, "K Color", Color.magenta),
                new CommonStudyPropertyInfo("kplot", CommonStudyPlotType.class, "K Plot Type", CommonStudyPlotType.line),
                new CommonStudyPropertyInfo("kline", LineStrokeDef.class, "K Line Style", LineStrokeDef.THIN),
                new CommonStudyPropertyInfo("d", Integer.class, "D", new Double(1), new Double(1000), Integer.valueOf(3)),
                new CommonStudyPropertyInfo("dcolor", Color.class, "D Color", Color.cyan),
                new CommonStudyPropertyInfo("dplot", CommonStudyPlotType.class, "D Plot Type", CommonStudyPlotType.line),
                new CommonStudyPropertyInfo("dline", LineStrokeDef.class, "D Line Style", LineStrokeDef.THIN),
        });

        // One row per line; each [c.key] places the editor control for the property with that key.
        study.setPropertyInfoLayoutDesc(new String[]{
                "K:[c.k][c.kcolor][c.kplot][c.kline]",
                "D:[c.d][c.dcolor][c.dplot][c.dline]"
        });

        // The anonymous factory captures the local study and reads k and d only when
        // createCalculator runs, so edited periods apply to calculators created after the edit; 14
        // and 3 are the fallbacks when a value is absent.
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                return new Stochastic(
                        study.getIntProperty("k", 14),
                        study.getIntProperty("d", 3)
                );
            }
        });

        // Each plot info binds a plot-type key, a Stochastic output field, a color key and a line
        // key, in that argument order; K is listed before D.
        study.setPlotFactory(new CommonStudyPlotFactory(
                new CommonStudyPlotFactory.CommonStudyPlotInfo[]{
                        new CommonStudyPlotFactory.CommonStudyPlotInfo(
                                "kplot",
                                Stochastic.percentK,
                                "kcolor",
                                "kline"
                        ),
                        new CommonStudyPlotFactory.CommonStudyPlotInfo(
                                "dplot",
                                Stochastic.percentD,
                                "dcolor",
                                "dline"
                        ),
                }
        ));

        return study;
    }
}
