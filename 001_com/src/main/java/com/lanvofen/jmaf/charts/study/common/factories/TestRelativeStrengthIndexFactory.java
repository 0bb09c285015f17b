/*
 * Builds a relative strength index study in its own pane from the first chart data source.
 * createStudyFromSources configures a CommonStudy with templates, editable properties for period,
 * aspect, the main line and three level lines, a layout, a calculator factory and a plot factory,
 * all tied together by the same property keys. The calculator is built from the aspect field and
 * period read when it is created, so edits reach later calculators. Building without sources
 * through createStudy is not supported.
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
import com.lanvofen.jmaf.charts.study.common.calc.RelativeStrengthIndex;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory.CommonStudyPlotInfo;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestRelativeStrengthIndexFactory extends CommonStudyFactory {
    public TestRelativeStrengthIndexFactory() {
        super("RSI", "comp.chart.study.rsi", 1, true, false, false, StudyPlacement.SEPARATE_PANE);
    }

    public final Study createStudy(Session session, ChartProperties cp, String desc) {
        // Always throws, since a study here needs its source.
        throw new IllegalArgumentException();
    }

    public final Study createStudyFromSources(ChartDataSource[] dataSources, Session session, ChartProperties cp, String desc) {
        // Only the first source is used and the array must not be empty; output uses a fixed
        // format definition instead of the source's.
        final CommonStudy study = new CommonStudy(session, dataSources[0], new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0), dataSources[0].getTimeZoneOffset(), cp, desc);
        // The serialized form also carries aspect, which the defaults form leaves out; both
        // substitute property keys declared below.
        study.setSerializedDesc35Template("[aspect],[period],[upcolor],[downcolor],[color]");
        study.setDefaultsDesc35Template("[period],[upcolor],[downcolor],[color]");
        study.setName(getName());
        study.setStudyDefinition(2);
        // Levels up, mid and down are limited to 1 through 100 with defaults 70, 50 and 30; period
        // runs 1 to 1000 with default 14, and aspect defaults to the default-value field.
        study.setPropertyInfos(new CommonStudyPropertyInfo[] {
            new CommonStudyPropertyInfo("period", Integer.class, "Period", 1.0, 1000.0, Integer.valueOf(14)),
            new CommonStudyPropertyInfo("aspect", TimeSeriesField.class, "Aspect", StandardFields.defaultValue),
            new CommonStudyPropertyInfo("color", Color.class, "Color", Color.red),
            new CommonStudyPropertyInfo("plot", CommonStudyPlotType.class, "Plot Type", CommonStudyPlotType.line),
            new CommonStudyPropertyInfo("line", LineStrokeDef.class, "Line Style", LineStrokeDef.THIN),

            new CommonStudyPropertyInfo("up", Integer.class, "Overbought Level", 1.0, 100.0, Integer.valueOf(70)),
            new CommonStudyPropertyInfo("upcolor", Color.class, "Overbought Color", Color.red),
            new CommonStudyPropertyInfo("upline", LineStrokeDef.class, "Overbought Line Style", LineStrokeDef.THIN),

            new CommonStudyPropertyInfo("mid", Integer.class, "Mid Level", 1.0, 100.0, Integer.valueOf(50)),
            new CommonStudyPropertyInfo("midcolor", Color.class, "Mid Color", Color.red),
            new CommonStudyPropertyInfo("midline", LineStrokeDef.class, "Mid Line Style", LineStrokeDef.THIN),

            new CommonStudyPropertyInfo("down", Integer.class, "Oversold Level", 1.0, 100.0, Integer.valueOf(30)),
            new CommonStudyPropertyInfo("downcolor", Color.class, "Oversold Color", Color.red),
            new CommonStudyPropertyInfo("downline", LineStrokeDef.class, "Oversold Line Style", LineStrokeDef.THIN)
        });
        // The display name includes the chosen aspect and period.
        study.setErgonomicNameTemplate("[n] ([in].[p.aspect], [p.period])");
        study.setPropertyInfoLayoutDesc(new String[] {
            "[n.period][c.period]",
            "[n.aspect][c.aspect]",
            "[k.common.style][c.color][c.plot][c.line]",
            "Overbought: [c.up][c.upcolor][c.upline]",
            "Mid: [c.mid][c.midcolor][c.midline]",
            "Oversold: [c.down][c.downcolor][c.downline]"
        });
        // The anonymous factory captures the final study; its fallbacks of the default-value field
        // and 14 match the property defaults.
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public StudyCalculator createCalculator() {
                return new RelativeStrengthIndex(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period", 14));
            }
        });
        // Three entries tie a level to its color and line keys; the remaining one draws the
        // calculator's default-value field with the plot, color and line properties. Mid is last
        // here though it sits between the others in the layout.
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotInfo[] {
                new CommonStudyPlotInfo("upcolor", "upline", "up"),
                new CommonStudyPlotInfo("downcolor", "downline", "down"),
                new CommonStudyPlotInfo("plot", StandardFields.defaultValue, "color", "line"),
                new CommonStudyPlotInfo("midcolor", "midline", "mid")
        }));
        return study;
    }

    @Override
    protected String getDefaultParamStringTemplate() {
        // Pairs by position with "14" from getDefaultParamStringValues.
        return "[period]";
    }

    @Override protected Object[] getDefaultParamStringValues() {
        return new Object[] {
                "14"
        };
    }

    public boolean acceptsDataSources(ChartDataSource[] dataSources) {
        // An empty array is rejected; otherwise only the first source decides, by having a default
        // field.
        if (dataSources.length <= 0) {
            return false;
        }
        return dataSources[0].getDefaultField() != null;
    }
}
