/*
 * Builds a study in its own pane that draws two lines from one field of the source: a
 * moving-average line and an oscillator line, both computed by LineOscillator.
 * createStudyFromSources sets up a CommonStudy with an oscillator number format, the editable
 * properties and a calculator factory. That factory builds a LineOscillator from the current
 * property values each time one is needed. A plot factory maps the calculator's two fields to the
 * two plots.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.OscillatorFormatDef;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.LineOscillator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestLineOscillatorFactory extends CommonStudyFactory {
    public TestLineOscillatorFactory() {
        super("LOSC", "comp.chart.study.losc", 1, true, false, false, StudyPlacement.SEPARATE_PANE);
    }

    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        // Checks the length first, so an empty array is rejected without indexing; the first
        // source must also have a default field.
        return sources.length > 0 && sources[0].getDefaultField() != null;
    }

    public final Study createStudy(Session session, ChartProperties properties, String description) {
        return null;
    }

    public final Study createStudyFromSources(ChartDataSource[] sources, Session session, ChartProperties properties, String description) {
        // Only the first source is used, so the array must not be empty.
        ChartDataSource source = sources[0];
        final TestLineOscillatorFactory factory = this;
        final CommonStudy study = new CommonStudy(session, source, new OscillatorFormatDef(source.getFormatDef()), source.getTimeZoneOffset(), properties, description);
        // The serialized form begins with the aspect, but the defaults form omits it. Saved
        // defaults therefore keep the periods, the difference and the colors, but not the field.
        study.setSerializedDesc35Template("[aspect],[period1],[period2],[diff],[color1],[color2]");
        study.setDefaultsDesc35Template("[period1],[period2],[diff],[color1],[color2]");
        study.setName(factory.getName());
        study.setStudyDefinition(2);
        // Shows each period in the color of its own line, such as period1 in color1, by turning
        // the color property into an integer color tag.
        study.setErgonomicNameTemplate("[n] ([in].[p.aspect], <color:[intcolor.color1]>[p.period1]</color>, <color:[intcolor.color2]>[p.period2]</color>, [p.diff])");
        // All three integers are limited to 1 through 1000, with defaults 6, 21 and 6 that match
        // the default parameter values below.
        study.setPropertyInfos(new CommonStudyPropertyInfo[]{new CommonStudyPropertyInfo("period1", Integer.class, "Period 1", 1.0D, 1000.0D, 6), new CommonStudyPropertyInfo("period2", Integer.class, "Period 2", 1.0D, 1000.0D, 21), new CommonStudyPropertyInfo("diff", Integer.class, "Difference", 1.0D, 1000.0D, 6), new CommonStudyPropertyInfo("aspect", TimeSeriesField.class, "Aspect", StandardFields.defaultValue), new CommonStudyPropertyInfo("color1", Color.class, "Color 1", Color.magenta), new CommonStudyPropertyInfo("plot1", CommonStudyPlotType.class, "Plot Type 1", CommonStudyPlotType.line), new CommonStudyPropertyInfo("line1", LineStrokeDef.class, "Line Style 1", LineStrokeDef.THIN), new CommonStudyPropertyInfo("color2", Color.class, "Color 2", Color.cyan), new CommonStudyPropertyInfo("plot2", CommonStudyPlotType.class, "Plot Type 2", CommonStudyPlotType.line), new CommonStudyPropertyInfo("line2", LineStrokeDef.class, "Line Style 2", LineStrokeDef.THIN)});
        study.setPropertyInfoLayoutDesc(new String[]{"[n.period1][c.period1]", "[n.period2][c.period2]", "[n.diff][c.diff]", "[n.aspect][c.aspect]", "MA:[c.color1][c.plot1][c.line1]", "OSC:[c.color2][c.plot2][c.line2]"});
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                // The argument order is aspect, period1, period2, diff, and each falls back to the
                // same default as its property info when absent.
                return new LineOscillator(study.getFieldProperty("aspect", StandardFields.defaultValue), study.getIntProperty("period1", 6), study.getIntProperty("period2", 21), study.getIntProperty("diff", 6));
            }
        });
        // plot1 draws maField with color1 and line1, the row the layout labels MA; plot2 draws
        // oscField with color2 and line2, labelled OSC.
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[]{new CommonStudyPlotFactory.CommonStudyPlotInfo("plot1", LineOscillator.maField, "color1", "line1"), new CommonStudyPlotFactory.CommonStudyPlotInfo("plot2", LineOscillator.oscField, "color2", "line2")}));
        return study;
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[period1], [period2], [diff]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues() {
        // Gives one value per placeholder in the template above, matching the property defaults.
        return new Object[]{"6", "21", "6"};
    }
}
