/*
 * Builds a parabolic SAR study that overlays the chart of its first data source. Nine string
 * constants name the study's properties. createStudyFromSources uses them to tie together the
 * property infos, layout rows, description templates, calculator factory and two plots, so sharing
 * the constants keeps every key spelled the same. The calculator is made on demand through
 * IStudyCalculatorFactory and reads start, increment and max from the study at that moment,
 * falling back to 0.02, 0.02 and 0.2. Whether sources are accepted is left to the inherited
 * hasStandardFields check.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.ParabolicSAR;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

/**
 * Parabolic SAR factory.
 */
public final class TestParabolicSARFactory extends CommonStudyFactory {
    /**
     * Keys for the three numeric parameters, reused by the templates, property infos, layout rows
     * and calculator lookups.
     */
    private static final String START_PROPERTY = "start";
    private static final String INCREMENT_PROPERTY = "increment";
    private static final String MAX_PROPERTY = "max";
    /**
     * Short and long each get their own color, plot type and line style key, so the two SAR
     * outputs can be styled apart.
     */
    private static final String SHORT_COLOR_PROPERTY = "shortcolor";
    private static final String LONG_COLOR_PROPERTY = "longcolor";
    private static final String SHORT_PLOT_TYPE_PROPERTY = "shortplot";
    private static final String LONG_PLOT_TYPE_PROPERTY = "longplot";
    private static final String SHORT_LINE_STYLE_PROPERTY = "shortline";
    private static final String LONG_LINE_STYLE_PROPERTY = "longline";

    /**
     * Constructs the study spec.
     */
    public TestParabolicSARFactory() {super("SAR", "comp.chart.study.sar", 1, true, false, false, StudyPlacement.OVERLAY);}

    /**
     * Whether the factory creates studies from data sources.
     *
     * @param sources sources
     * @return true if this factory's createStudyFromSources method could ever return a study
     *         for the given sources
     */
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        return hasStandardFields(sources);
    }

    /**
     * Creates a new study from sources.
     *
     * @param currentSession the current session
     * @param sources sources
     * @param chartProps the chart properties object
     * @param currentSource current source
     * @return new study
     */
    public final Study createStudyFromSources(final ChartDataSource[] sources, final Session currentSession, final ChartProperties chartProps, final String currentSource) {
        // Precondition: sources holds at least one element, since an empty array throws
        // ArrayIndexOutOfBoundsException here. Only the first source is used, both as the study's
        // data and for its format and time zone offset.
        final ChartDataSource rawSource = sources[0];
        final CommonStudy newStudy = new CommonStudy(currentSession, sources[0],
                rawSource.getFormatDef(), rawSource.getTimeZoneOffset(), chartProps, currentSource);

        // The serialized form begins with the fixed field names Close, Low and High, then
        // placeholders for start, increment, max and the two colors. Plot types and line styles
        // are left out of it.
        newStudy.setSerializedDesc35Template(
                "Close,Low,High,[" + START_PROPERTY + "],["
                        + INCREMENT_PROPERTY + "],[" + MAX_PROPERTY + "],[" + SHORT_COLOR_PROPERTY + "],[" + LONG_COLOR_PROPERTY + "]");
        // Same property list as the serialized template, without the three leading field names.
        newStudy.setDefaultsDesc35Template("[" + START_PROPERTY + "],[" + INCREMENT_PROPERTY + "],[" + MAX_PROPERTY
                + "],[" + SHORT_COLOR_PROPERTY + "],[" + LONG_COLOR_PROPERTY + "]");
        newStudy.setName(getName());
        newStudy.setStudyDefinition(1);
        // Combines the name token with the current start, increment and max values.
        newStudy.setErgonomicNameTemplate("[n] ([in], [p." + START_PROPERTY + "], [p." + INCREMENT_PROPERTY + "], [p." + MAX_PROPERTY + "])");
        // Each double property is given 0 and 100 plus a value equal to the calculator's fallback
        // below. Each style property is given its default color, a square plot or a thin line.
        newStudy.setPropertyInfos(new CommonStudyPropertyInfo[]{
                new CommonStudyPropertyInfo(START_PROPERTY, Double.class, "Start", 0d, 100d, .02d),
                new CommonStudyPropertyInfo(INCREMENT_PROPERTY, Double.class, "Increment", 0d, 100d, .02d),
                new CommonStudyPropertyInfo(MAX_PROPERTY, Double.class, "Max", 0d, 100d, .2d),
                new CommonStudyPropertyInfo(SHORT_COLOR_PROPERTY, Color.class, "Short Color", Color.red),
                new CommonStudyPropertyInfo(SHORT_PLOT_TYPE_PROPERTY, CommonStudyPlotType.class, "Short Plot Type", CommonStudyPlotType.square),
                new CommonStudyPropertyInfo(SHORT_LINE_STYLE_PROPERTY, LineStrokeDef.class, "Short Line Style", LineStrokeDef.THIN),
                new CommonStudyPropertyInfo(LONG_COLOR_PROPERTY, Color.class, "Long Color", Color.cyan),
                new CommonStudyPropertyInfo(LONG_PLOT_TYPE_PROPERTY, CommonStudyPlotType.class, "Long Plot Type", CommonStudyPlotType.square),
                new CommonStudyPropertyInfo(LONG_LINE_STYLE_PROPERTY, LineStrokeDef.class, "Long Line Style", LineStrokeDef.THIN),
        });
        // Five rows: one per numeric parameter with its name and control, then a Short row and a
        // Long row grouping the color, plot type and line style controls.
        newStudy.setPropertyInfoLayoutDesc(new String[]{
                "[n." + START_PROPERTY + "][c." + START_PROPERTY + "]",
                "[n." + INCREMENT_PROPERTY + "][c." + INCREMENT_PROPERTY + "]",
                "[n." + MAX_PROPERTY + "][c." + MAX_PROPERTY + "]",
                "Short:[c." + SHORT_COLOR_PROPERTY + "][c." + SHORT_PLOT_TYPE_PROPERTY + "][c." + SHORT_LINE_STYLE_PROPERTY + "]",
                "Long:[c." + LONG_COLOR_PROPERTY + "][c." + LONG_PLOT_TYPE_PROPERTY + "][c." + LONG_LINE_STYLE_PROPERTY + "]",
        });
        // The anonymous factory captures newStudy, so property edits made after this method
        // returns are seen by each calculator created later.
        newStudy.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                // The fallbacks .02, .02 and .2 match the values in the property infos and in
                // getDefaultParamStringValues, so change all three places together.
                return new ParabolicSAR(newStudy.getDoubleProperty(START_PROPERTY, .02d),
                        newStudy.getDoubleProperty(INCREMENT_PROPERTY, .02d), newStudy.getDoubleProperty(MAX_PROPERTY, .2d));
            }
        });
        // Each entry links a plot-type key, an output field of ParabolicSAR, a color key and a
        // line key, so the short and long SAR fields are drawn as separate plots.
        newStudy.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[]{
                new CommonStudyPlotFactory.CommonStudyPlotInfo(SHORT_PLOT_TYPE_PROPERTY, ParabolicSAR.shortSarField, SHORT_COLOR_PROPERTY, SHORT_LINE_STYLE_PROPERTY),
                new CommonStudyPlotFactory.CommonStudyPlotInfo(LONG_PLOT_TYPE_PROPERTY, ParabolicSAR.longSarField, LONG_COLOR_PROPERTY, LONG_LINE_STYLE_PROPERTY),
        }));
        return newStudy;
    }

    /**
     * Creates a new study.
     *
     * @param currentSession the current session
     * @param chartProps the chart properties object
     * @param currentSource current source
     * @return new study
     */
    public final Study createStudy(Session currentSession, ChartProperties chartProps, String currentSource) {
        return null;
    }

    /**
     * Gets the default paremeter string template.
     *
     * @return the default paremeter string template
     */
    @Override
    protected final String getDefaultParamStringTemplate() {
        // Yields "[start], [increment], [max]", whose order must match
        // getDefaultParamStringValues.
        return "[" + START_PROPERTY + "], [" + INCREMENT_PROPERTY + "], [" + MAX_PROPERTY + "]";
    }

    /**
     * Gets the default parameter string values.
     *
     * @return the default parameter string values
     */
    @Override
    protected final Object[] getDefaultParamStringValues() {
        // Strings rather than doubles, in the same order as the template above.
        return new Object[] {"0.02", "0.02", "0.2"};
    }

}
