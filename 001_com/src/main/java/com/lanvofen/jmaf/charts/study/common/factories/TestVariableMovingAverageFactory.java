/*
 * Builds a price overlay of three moving averages, each taken on one chosen field of the first
 * source. For each slot the properties hold an average kind chosen from MA, EMA and SMA, a period,
 * a color, a plot type and a line style, plus one shared "aspect" field for all three. The
 * calculator factory feeds the aspect, kinds and periods into VariableMovingAverage, and the plot
 * factory draws its vma1Field to vma3Field with each slot's style keys. The study reuses the
 * source's format definition and time zone, so its values display like the prices they overlay.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.calc.VariableMovingAverage;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestVariableMovingAverageFactory extends CommonStudyFactory {
    public TestVariableMovingAverageFactory() {
        super(
                "VMA",
                "comp.chart.study.vma",
                1,
                true,
                false,
                false,
                StudyPlacement.OVERLAY
        );
    }

    /**
     * The length check runs first and short-circuits, so an empty array returns false instead of
     * failing on sources[0]; any source whose default field is null is rejected.
     */
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        return (sources.length > 0 && sources[0].getDefaultField() != null);
    }

    public final Study createStudy(Session session, ChartProperties meta, String seriesName) {
        return null;
    }

    /**
     * Values come in kind/period pairs matching the template by position: "MA" fills [vma1],
     * Integer 10 fills [period1], and so on for slots 2 and 3. Unlike the stochastic factory, the
     * periods here are Integers rather than strings.
     */
    @Override
    protected final Object[] getDefaultParamStringValues() {
        return (new Object[]{"MA", Integer.valueOf(10), "EMA", Integer.valueOf(10), "SMA", Integer.valueOf(10)});
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return ("[vma1]:[period1], [vma2]:[period2], [vma3]:[period3]");
    }

    public final Study createStudyFromSources(
            ChartDataSource[] sources,
            Session session,
            ChartProperties meta,
            String seriesName)
    {
        // Indexed without a bounds check, so this relies on acceptsDataSources having rejected an
        // empty array.
        final ChartDataSource s0 = sources[0];

        CommonStudy study = new CommonStudy(
                session,
                s0,
                s0.getFormatDef(),
                s0.getTimeZoneOffset(), // Use the source's time zone
                meta,
                seriesName
        );
        // The serialized form leads with aspect, while the defaults template below omits it, so
        // the chosen field is not part of the stored defaults; plot types and line styles appear
        // in neither template.
        study.setSerializedDesc35Template("[aspect],[vma1],[period1],[vma2],[period2],[vma3],[period3],[color1],[color2],[color3]");
        study.setDefaultsDesc35Template("[vma1],[period1],[vma2],[period2],[vma3],[period3],[color1],[color2],[color3]");

        study.setName(this.getName());
        study.setStudyDefinition(1);

        study.setErgonomicNameTemplate("[n] ([in], <color:[intcolor.color1]>[p.vma1]:[p.period1]</color>, <color:[intcolor.color2]>[p.vma2]:[p.period2]</color>, <color:[intcolor.color3]>[p.vma3]:[p.period3]</color>)");

        // One choice list is shared by all three kind selectors. The first string of each pair
        // ("MA", "EMA", "SMA") is the stored value handed to VariableMovingAverage, and the second
        // is a localized label looked up through languageManager.
        final CommonStudyPropertyInfo.ValueDescPair[] vmaChoices = new CommonStudyPropertyInfo.ValueDescPair[]{
            new CommonStudyPropertyInfo.ValueDescPair("MA", languageManager.getString("comp.chart.study.ma")),
            new CommonStudyPropertyInfo.ValueDescPair("EMA", languageManager.getString("comp.chart.study.ema")),
            new CommonStudyPropertyInfo.ValueDescPair("SMA", languageManager.getString("comp.chart.study.sma"))
        };

        // Five properties per slot, all with the same bounds (periods 1 to 1000, default 10), but
        // different default kinds and colors; aspect defaults to StandardFields.defaultValue, the
        // same value used as the calculator's fallback.
        study.setPropertyInfos(new CommonStudyPropertyInfo[]{
                new CommonStudyPropertyInfo("vma1", String.class, "VMA 1", vmaChoices, "MA"),
                new CommonStudyPropertyInfo("period1", Integer.class, "Period 1", new Double(1), new Double(1000), Integer.valueOf(10)),
                new CommonStudyPropertyInfo("color1", Color.class, "Color 1", Color.cyan),
                new CommonStudyPropertyInfo("plot1", CommonStudyPlotType.class, "Plot Type 1", CommonStudyPlotType.line),
                new CommonStudyPropertyInfo("line1", LineStrokeDef.class, "Line Style 1", LineStrokeDef.THIN),

                new CommonStudyPropertyInfo("vma2", String.class, "VMA 2", vmaChoices, "EMA"),
                new CommonStudyPropertyInfo("period2", Integer.class, "Period 2", new Double(1), new Double(1000), Integer.valueOf(10)),
                new CommonStudyPropertyInfo("color2", Color.class, "Color 2", Color.red),
                new CommonStudyPropertyInfo("plot2", CommonStudyPlotType.class, "Plot Type 2", CommonStudyPlotType.line),
                new CommonStudyPropertyInfo("line2", LineStrokeDef.class, "Line Style 2", LineStrokeDef.THIN),

                new CommonStudyPropertyInfo("vma3", String.class, "VMA 3", vmaChoices, "SMA"),
                new CommonStudyPropertyInfo("period3", Integer.class, "Period 3", new Double(1), new Double(1000), Integer.valueOf(10)),
                new CommonStudyPropertyInfo("color3", Color.class, "Color 3", Color.yellow),
                new CommonStudyPropertyInfo("plot3", CommonStudyPlotType.class, "Plot Type 3", CommonStudyPlotType.line),
                new CommonStudyPropertyInfo("line3", LineStrokeDef.class, "Line Style 3", LineStrokeDef.THIN),

                new CommonStudyPropertyInfo("aspect", TimeSeriesField.class, "Aspect", StandardFields.defaultValue),
        });

        // Rows one to three lay out one slot each; [n.key] places the property's display name and
        // [c.key] its control, and the last row holds the aspect selector.
        study.setPropertyInfoLayoutDesc(new String[]{
                "[n.vma1][c.vma1][c.period1][c.color1][c.plot1][c.line1]",
                "[n.vma2][c.vma2][c.period2][c.color2][c.plot2][c.line2]",
                "[n.vma3][c.vma3][c.period3][c.color3][c.plot3][c.line3]",
                "[n.aspect][c.aspect]"
        });

        // Reads all properties when createCalculator is invoked; the kinds are fetched without a
        // fallback argument, unlike the periods (10) and the aspect (StandardFields.defaultValue).
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                return new VariableMovingAverage(
                        study.getFieldProperty("aspect", StandardFields.defaultValue),
                        study.getStringProperty("vma1"),
                        study.getIntProperty("period1", 10),
                        study.getStringProperty("vma2"),
                        study.getIntProperty("period2", 10),
                        study.getStringProperty("vma3"),
                        study.getIntProperty("period3", 10)
                );
            }
        });

        // Slot n's plot, color and line keys are paired with vma<n>Field, so renaming a key here
        // or in the property infos breaks the link for that line.
        study.setPlotFactory(new CommonStudyPlotFactory(
                new CommonStudyPlotFactory.CommonStudyPlotInfo[]{
                        new CommonStudyPlotFactory.CommonStudyPlotInfo(
                                "plot1",
                                VariableMovingAverage.vma1Field,
                                "color1",
                                "line1"
                        ),
                        new CommonStudyPlotFactory.CommonStudyPlotInfo(
                                "plot2",
                                VariableMovingAverage.vma2Field,
                                "color2",
                                "line2"
                        ),
                        new CommonStudyPlotFactory.CommonStudyPlotInfo(
                                "plot3",
                                VariableMovingAverage.vma3Field,
                                "color3",
                                "line3"
                        ),
                }
        ));

        return study;
    }
}
