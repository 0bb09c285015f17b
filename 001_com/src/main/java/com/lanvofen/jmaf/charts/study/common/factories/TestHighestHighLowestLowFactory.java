/*
 * Builds an overlay study that draws two lines: the highest value of highField over one period and
 * the lowest value of lowField over another. createStudyFromSources sets up a CommonStudy with its
 * editable properties, a calculator factory and a plot factory. Each time a calculator is
 * requested, a new HHLLCalc is made from the current "hiperiod" and "lowperiod" values. The two
 * results reach the two plots through highField and lowField, so the order in calculate, getFields
 * and the plot list must stay aligned.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.Study;
import com.lanvofen.jmaf.charts.study.StudyPlacement;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.CommonStudyPropertyInfo;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestHighestHighLowestLowFactory extends CommonStudyFactory {
    /**
     * Keeps both periods fixed for its lifetime, so a changed period takes effect only through a
     * new calculator from the study's calculator factory.
     */
    final class HHLLCalc extends StudyCalculator {
        private int hiPeriod;
        private int lowPeriod;

        private HHLLCalc(int hiPeriod, int lowPeriod) {
            this.hiPeriod = hiPeriod;
            this.lowPeriod = lowPeriod;
            // Asks the source series for enough bars to cover the longer window; periods 10 and 20
            // request 20.
            setSourceSeriesRequiredBars(Math.max(hiPeriod, lowPeriod));
        }

        @Override
        public final StudyCalcResult calculate(StudyCalculationContext context) {
            int currentBarCount;
            int maxPeriod = Math.max(this.hiPeriod, this.lowPeriod);
            // Values appear only when the bar count is strictly above the longer period. With both
            // periods at 10, bar 10 still yields NaN and bar 11 yields the first pair.
            if ((currentBarCount = context.getCurrentBarCount()) > maxPeriod) {
                // The first value is the maximum of highField over hiPeriod bars and the second is
                // the minimum of lowField over lowPeriod bars, in the same order as getFields.
                return new StudyCalcResult(context.getMaximum(highField, this.hiPeriod), context.getMinimum(lowField, this.lowPeriod));
            } else {
                return new StudyCalcResult(Double.NaN, Double.NaN);
            }
        }

        @Override
        public final TimeSeriesField[] getFields() {
            // Entry i names the field that receives value i of each StudyCalcResult, so this order
            // must match calculate.
            return new TimeSeriesField[]{highField, lowField};
        }
    }

    public TestHighestHighLowestLowFactory() {
        super("HHLL", "comp.chart.study.hhll", 1, true, false, false, StudyPlacement.OVERLAY);
    }

    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        return hasStandardFields(sources);
    }

    public final Study createStudy(Session session, ChartProperties properties, String description) {
        return null;
    }

    public final Study createStudyFromSources(ChartDataSource[] sources, Session session, ChartProperties properties, String description) {
        // Only the first source is used, and sources[0] is read without a check, so the array must
        // not be empty.
        ChartDataSource source = sources[0];
        // Held in a local so the anonymous calculator factory can create the inner HHLLCalc;
        // inside that anonymous class, this would mean the anonymous object.
        final TestHighestHighLowestLowFactory factory = this;
        final CommonStudy study = new CommonStudy(session, source, source.getFormatDef(), source.getTimeZoneOffset(), properties, description);
        // Saves only the two periods and the two colors, in this order; plot types and line styles
        // are not part of the serialized form.
        study.setSerializedDesc35Template("[hiperiod],[lowperiod],[hicolor],[lowcolor]");
        study.setName(factory.getName());
        study.setStudyDefinition(2);
        study.setErgonomicNameTemplate("[n] ([in], [p.hiperiod], [p.lowperiod])");
        // Both periods are limited to 1 through 1000 and default to 10. These keys must match the
        // ones used by the templates, the calculator factory and the plot factory.
        study.setPropertyInfos(new CommonStudyPropertyInfo[]{new CommonStudyPropertyInfo("hiperiod", Integer.class, "Hi Period", 1.0D, 1000.0D, 10), new CommonStudyPropertyInfo("hicolor", Color.class, "Hi Color", Color.red), new CommonStudyPropertyInfo("hiplot", CommonStudyPlotType.class, "Hi Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("hiline", LineStrokeDef.class, "Hi Line Style", LineStrokeDef.THIN), new CommonStudyPropertyInfo("lowperiod", Integer.class, "Low Period", 1.0D, 1000.0D, 10), new CommonStudyPropertyInfo("lowcolor", Color.class, "Low Color", Color.red), new CommonStudyPropertyInfo("lowplot", CommonStudyPlotType.class, "Low Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("lowline", LineStrokeDef.class, "Low Line Style", LineStrokeDef.THIN)});
        study.setPropertyInfoLayoutDesc(new String[]{"Hi:[c.hiperiod][c.hicolor][c.hiplot][c.hiline]", "Low:[c.lowperiod][c.lowcolor][c.lowplot][c.lowline]"});
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                // Reads the properties when the calculator is created and falls back to 10 when
                // one is absent.
                return factory.new HHLLCalc(study.getIntProperty("hiperiod", 10), study.getIntProperty("lowperiod", 10));
            }
        });
        // Each entry ties a plot-type key, a result field, a color key and a line-style key
        // together, so the high line uses hicolor and hiline.
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[]{new CommonStudyPlotFactory.CommonStudyPlotInfo("hiplot", HHLLCalc.highField, "hicolor", "hiline"), new CommonStudyPlotFactory.CommonStudyPlotInfo("lowplot", HHLLCalc.lowField, "lowcolor", "lowline")}));
        return study;
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[hiperiod], [lowperiod]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues() {
        // Gives one value per placeholder in the template above, matching the property defaults.
        return new Object[]{"10", "10"};
    }
}
