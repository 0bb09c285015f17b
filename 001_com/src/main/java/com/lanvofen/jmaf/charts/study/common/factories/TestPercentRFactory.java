/*
 * Builds a %R study shown in its own pane from the first chart data source. createStudyFromSources
 * creates a CommonStudy and configures it in one pass: templates, ten editable properties, a
 * layout, a calculator factory and a plot factory, all linked by the same property keys. The
 * calculator factory reads the period from the study each time it makes a PercentR calculator, so
 * an edited period reaches later calculators. The source-less createStudy path throws.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.PercentR;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory.CommonStudyPlotInfo;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestPercentRFactory extends CommonStudyFactory {
    public TestPercentRFactory() {
        super("%R", "comp.chart.study.wpr", 1, true, false, false, StudyPlacement.SEPARATE_PANE);
    }

    public final Study createStudy(Session session, ChartProperties cp, String desc) {
        // Studies from this factory need a data source, so this entry point always throws.
        throw new IllegalArgumentException();
    }

    public final Study createStudyFromSources(ChartDataSource[] dataSources, Session session, ChartProperties cp, String desc) {
        // Only dataSources[0] is used, so the array must hold at least one source; output uses a
        // fixed format definition instead of the source's, but keeps the source's time zone
        // offset.
        final CommonStudy study = new CommonStudy(session, dataSources[0], new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0), dataSources[0].getTimeZoneOffset(), cp, desc);
        // Bracketed keys name properties declared below and their order sets the field order of
        // the serialized text; a renamed key must change here, in the layout and in the plot
        // infos.
        study.setSerializedDesc35Template("[period],[upcolor],[downcolor],[color]");
        study.setName(getName());
        study.setStudyDefinition(2);
        // Integer entries give a range and default: period 1 to 1000 defaulting to 10, and both
        // levels -10000 to 10000 defaulting to -20 overbought and -80 oversold.
        study.setPropertyInfos(new CommonStudyPropertyInfo[] {
            new CommonStudyPropertyInfo("period", Integer.class, "Period", 1.0, 1000.0, Integer.valueOf(10)),
            new CommonStudyPropertyInfo("color", Color.class, "Color", Color.orange),
            new CommonStudyPropertyInfo("plot", CommonStudyPlotType.class, "Plot Type", CommonStudyPlotType.line),
            new CommonStudyPropertyInfo("line", LineStrokeDef.class, "Line Style", LineStrokeDef.THIN),

            new CommonStudyPropertyInfo("up", Integer.class, "Overbought Level", -10000.0, 10000.0, Integer.valueOf(-20)),
            new CommonStudyPropertyInfo("upcolor", Color.class, "Overbought Color", Color.gray),
            new CommonStudyPropertyInfo("upline", LineStrokeDef.class, "Overbought Line Style", LineStrokeDef.THIN),

            new CommonStudyPropertyInfo("down", Integer.class, "Oversold Level", -10000.0, 10000.0, Integer.valueOf(-80)),
            new CommonStudyPropertyInfo("downcolor", Color.class, "Oversold Color", Color.gray),
            new CommonStudyPropertyInfo("downline", LineStrokeDef.class, "Oversold Line Style", LineStrokeDef.THIN)
        });
        study.setErgonomicNameTemplate("[n] ([in], [p.period])");
        study.setPropertyInfoLayoutDesc(new String[] {
            "[n.period][c.period]",
            "[k.common.style][c.color][c.plot][c.line]",
            "Overbought: [c.up][c.upcolor][c.upline]",
            "Oversold: [c.down][c.downcolor][c.downline]"
        });
        // The anonymous factory captures the final study and reads period only when a calculator
        // is created.
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public StudyCalculator createCalculator() {
                return new PercentR(study.getIntProperty("period", 14));
            }
        });
        // The first two entries tie each level to its color and line keys; the last draws the
        // calculator's default-value field with the plot, color and line properties.
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotInfo[] {
                new CommonStudyPlotInfo("upcolor", "upline", "up"),
                new CommonStudyPlotInfo("downcolor", "downline", "down"),
                new CommonStudyPlotInfo("plot", StandardFields.defaultValue, "color", "line")
        }));
        return study;
    }

    @Override
    protected String getDefaultParamStringTemplate() {
        // The placeholder pairs by position with "10" from getDefaultParamStringValues, matching
        // the period default.
        return "[period]";
    }

    @Override protected Object[] getDefaultParamStringValues() {
        return new Object[] {
                "10"
        };
    }

    public boolean acceptsDataSources(ChartDataSource[] dataSources) {
        // Accepts sources only when the base-class check finds the standard fields.
        return hasStandardFields(dataSources);
    }
}
