/*
 * Builds a MACD study in its own pane from one field of the source, plotting the three fields the
 * MACD calculator produces: DIF, EMA and OSC. createStudyFromSources configures a CommonStudy with
 * an oscillator number format, editable periods, a field and per-line styles. Its calculator
 * factory makes a new MACD from the current property values on each request. A plot factory maps
 * each MACD field to its style properties.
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
import com.lanvofen.jmaf.charts.study.common.calc.MACD;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestMACDFactory extends CommonStudyFactory {
    public TestMACDFactory() {
        super("MACD", "comp.chart.study.macd", 1, true, false, false, StudyPlacement.SEPARATE_PANE);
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
        final TestMACDFactory factory = this;
        final CommonStudy study = new CommonStudy(session, source, new OscillatorFormatDef(source.getFormatDef()), source.getTimeZoneOffset(), properties, description);
        // Saves the aspect, the three periods and the three colors. The defaults form omits the
        // aspect, and neither form holds plot types or line styles.
        study.setSerializedDesc35Template("[aspect],[period1],[period2],[period3],[difcolor],[emacolor],[osccolor]");
        study.setDefaultsDesc35Template("[period1],[period2],[period3],[difcolor],[emacolor],[osccolor]");
        study.setName(factory.getName());
        study.setStudyDefinition(2);
        study.setErgonomicNameTemplate("[n] ([in].[p.aspect], [p.period1], [p.period2], [p.period3])");
        // Periods are limited to 1 through 1000 with defaults 12, 26 and 9. DIF defaults to a
        // thick histogram, while EMA and OSC default to thin lines.
        study.setPropertyInfos(new CommonStudyPropertyInfo[]{new CommonStudyPropertyInfo("period1", Integer.class, "Period 1", 1.0D, 1000.0D, 12), new CommonStudyPropertyInfo("period2", Integer.class, "Period 2", 1.0D, 1000.0D, 26), new CommonStudyPropertyInfo("period3", Integer.class, "Smoothing Period", 1.0D, 1000.0D, 9), new CommonStudyPropertyInfo("aspect", TimeSeriesField.class, "Aspect", StandardFields.defaultValue), new CommonStudyPropertyInfo("osccolor", Color.class, "OSC Color", Color.magenta), new CommonStudyPropertyInfo("oscplot", CommonStudyPlotType.class, "OSC Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("oscline", LineStrokeDef.class, "OSC Line Style", LineStrokeDef.THIN), new CommonStudyPropertyInfo("emacolor", Color.class, "EMA Color", Color.red), new CommonStudyPropertyInfo("emaplot", CommonStudyPlotType.class, "EMA Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("emaline", LineStrokeDef.class, "EMA Line Style", LineStrokeDef.THIN), new CommonStudyPropertyInfo("difcolor", Color.class, "DIF Color", Color.cyan), new CommonStudyPropertyInfo("difplot", CommonStudyPlotType.class, "DIF Plot Type", CommonStudyPlotType.histogram), new CommonStudyPropertyInfo("difline", LineStrokeDef.class, "DIF Line Style", LineStrokeDef.THICK)});
        study.setPropertyInfoLayoutDesc(new String[]{"[n.period1][c.period1]", "[n.period2][c.period2]", "[n.period3][c.period3]", "[n.aspect][c.aspect]", "DIF:[c.difcolor][c.difplot][c.difline]", "EMA:[c.emacolor][c.emaplot][c.emaline]", "OSC:[c.osccolor][c.oscplot][c.oscline]"});
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                // MACD takes the three periods first and the aspect last, the reverse of
                // LineOscillator. Each value falls back to its property default when absent.
                return new MACD(study.getIntProperty("period1", 12), study.getIntProperty("period2", 26), study.getIntProperty("period3", 9), study.getFieldProperty("aspect", StandardFields.defaultValue));
            }
        });
        // Each entry pairs one MACD field with its plot-type, color and line-style keys, which
        // must match the property infos above.
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[]{new CommonStudyPlotFactory.CommonStudyPlotInfo("difplot", MACD.difField, "difcolor", "difline"), new CommonStudyPlotFactory.CommonStudyPlotInfo("emaplot", MACD.emaField, "emacolor", "emaline"), new CommonStudyPlotFactory.CommonStudyPlotInfo("oscplot", MACD.oscField, "osccolor", "oscline")}));
        return study;
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[period1], [period2], [period3]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues() {
        // Gives one value per placeholder in the template above, matching the period defaults 12,
        // 26 and 9.
        return new Object[]{"12", "26", "9"};
    }
}
