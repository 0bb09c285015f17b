package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.SessionChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.ExponentialMovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

/**
 * McClellan Oscillator
 */
public final class TestMcClellanOscillatorFactory extends CommonStudyFactory {
    /**
     * Computes the oscillator as the 19-period minus the 39-period exponential moving average of
     * the "$ADD" series. As an inner class, each instance belongs to a factory instance.
     */
    final class NYMOCalc extends StudyCalculator {
        private CommonStudySeries fastAverage;
        private CommonStudySeries slowAverage;

        /**
         * Private, so instances come only from the calculator factory that createStudy sets up.
         */
        private NYMOCalc() {}

        /**
         * Initializes the calculator with the given context and any series that are needed.
         *
         * @param context context
         */
        @Override
        public final void initialize(IStudyInitializationContext context) {
            // Both averages are built from this one series, so their values line up at the same
            // date in calculate.
            TimeSeries addSeries = context.getTimeSeries("$ADD");
            // The average series are set only here, so calculate must not run before initialize.
            fastAverage = context.createSeriesFrom(addSeries, new ExponentialMovingAverage(priceField, 19));
            slowAverage = context.createSeriesFrom(addSeries, new ExponentialMovingAverage(priceField, 39));
        }

        /**
         * @param context context
         * @return the calculation result at the clock in the provided context
         */
        @Override
        public final StudyCalcResult calculate(StudyCalculationContext context) {
            DateTime d = context.getDateTime();
            // Example: a fast average of 12.5 and a slow average of 10.0 give 2.5. The result is
            // positive only while the faster average is above the slower one.
            return new StudyCalcResult(fastAverage.getNumericValue(priceField, d) - slowAverage.getNumericValue(priceField, d));
        }
    }

    /**
     * Constructs the study spec.
     */
    public TestMcClellanOscillatorFactory() {super("NYMO", "comp.chart.study.nymo", 0, true, true, false, StudyPlacement.SEPARATE_PANE);}

    /**
     * Whether the factory creates studies from data sources.
     *
     * @param sources sources
     * @return true if this factory's createStudyFromSources method could ever return a study
     *         for the given sources
     */
    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        // Always false, so studies of this kind come from createStudy, never from a source check.
        return false;
    }

    /**
     * Creates a new study.
     *
     * @param currentSession the current session
     * @param chartProps the chart properties object
     * @param name name
     * @return new study
     */
    public final Study createStudy(Session currentSession, ChartProperties chartProps, String name) {
        // No data source is attached. The time zone offset comes from a session source for "$ADD",
        // the same symbol the calculator reads.
        final CommonStudy newStudy = new CommonStudy(currentSession, null, new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0), new SessionChartDataSource(
                new RawSymbolName("$ADD"), currentSession, chartProps).getTimeZoneOffset(), chartProps, name);

        newStudy.setName(getName());
        newStudy.setStudyDefinition(2);
        // The keys "color", "plot" and "line" are reused in the layout string and the plot info
        // below, so rename them in every place together.
        newStudy.setPropertyInfos(new CommonStudyPropertyInfo[]{
                new CommonStudyPropertyInfo("color", Color.class, "Color", Color.red),
                new CommonStudyPropertyInfo("plot", CommonStudyPlotType.class, "Plot Type", CommonStudyPlotType.line),
                new CommonStudyPropertyInfo("line", LineStrokeDef.class, "Line Style", LineStrokeDef.THIN),
        });
        newStudy.setErgonomicNameTemplate("[n]");
        newStudy.setPropertyInfoLayoutDesc(new String[]{
                "[k.common.style][c.color][c.plot][c.line]",
        });
        // Each call returns a new calculator, so each one gets its own average series in
        // initialize.
        newStudy.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                return new NYMOCalc();
            }
        });
        newStudy.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[]{
                new CommonStudyPlotFactory.CommonStudyPlotInfo("plot", StandardFields.defaultValue, "color", "line"),
        }));
        return newStudy;
    }

    /**
     * Creates a new study.
     *
     * @param currentSession the current session
     * @param sources sources
     * @param chartProps the chart properties object
     * @param name name
     * @return new study
     */
    public final Study createStudyFromSources(ChartDataSource[] sources, Session currentSession, ChartProperties chartProps, String name) {
        // Always throws, which agrees with acceptsDataSources returning false.
        throw new IllegalArgumentException();
    }

}
