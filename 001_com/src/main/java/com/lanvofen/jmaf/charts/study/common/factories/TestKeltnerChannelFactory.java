/*
 * Builds an overlay channel study that draws an upper and a lower line around the average typical
 * price of the last period bars. KCCalc averages (high + low + close) / 3 and the high-low range
 * over that window, then returns the average plus the range and the average minus the range.
 * createStudyFromSources wires KCCalc into a CommonStudy with its properties and two plots. It
 * creates a new calculator from the current "period" value each time one is requested.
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
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestKeltnerChannelFactory extends CommonStudyFactory {

    /**
     * Holds a fixed period, so a changed property takes effect only through a newly created
     * calculator.
     */
    final class KCCalc extends StudyCalculator {
        private int period;

        private KCCalc(int period) {
            this.period = period;
            this.setSourceSeriesRequiredBars(period);
        }

        @Override
        public final StudyCalcResult calculate(StudyCalculationContext context) {
            // A bar count equal to the period is enough here; with period 10, bar 10 yields the
            // first values.
            if (context.getCurrentBarCount() < this.period) {
                return new StudyCalcResult(Double.NaN, Double.NaN);
            } else {
                double typicalSum = 0.0D;
                double rangeSum = 0.0D;
                int count = 0;
                double typical = Double.NaN;

                // average the typical price and the high-low range over the period
                for (int offset = 0; offset < this.period; ++offset) {
                    double high = context.getDouble(StandardFields.high, -offset);
                    double low = context.getDouble(StandardFields.low, -offset);
                    typical = (high + low + context.getDouble(StandardFields.close, -offset)) / 3.0D;
                    double range = Math.abs(high - low);
                    // A NaN in high, low or close makes typical NaN, so that bar is left out along
                    // with its range, and count ends below period.
                    if (!Double.isNaN(typical)) {
                        typicalSum += typical;
                        rangeSum += range;
                        ++count;
                    }
                }

                // Every bar in the window was NaN, so no average can be formed.
                if (count == 0) {
                    return new StudyCalcResult(Double.NaN, Double.NaN);
                } else {
                    typicalSum /= (double) count;
                    rangeSum /= (double) count;
                    // Example with period 2: bars (12, 10, 11) and (14, 10, 12) give typical
                    // prices 11 and 12 and ranges 2 and 4. The averages 11.5 and 3 then give 14.5
                    // and 8.5.
                    return new StudyCalcResult(typicalSum + rangeSum, typicalSum - rangeSum);
                }
            }
        }

        @Override
        public final TimeSeriesField[] getFields() {
            // Entry i names the field for value i of the StudyCalcResult: the upper band first and
            // the lower band second.
            return new TimeSeriesField[]{highField, lowField};
        }
    }

    public TestKeltnerChannelFactory() {
        super("KC", "comp.chart.study.kc", 1, true, false, false, StudyPlacement.OVERLAY);
    }

    public final boolean acceptsDataSources(ChartDataSource[] sources) {
        return hasStandardFields(sources);
    }

    public final Study createStudy(Session session, ChartProperties properties, String description) {
        return null;
    }

    public final Study createStudyFromSources(ChartDataSource[] sources, Session session, ChartProperties properties, String description) {
        // Only the first source is used, so the array must not be empty.
        ChartDataSource source = sources[0];
        // Lets the anonymous calculator factory create the inner KCCalc; inside that anonymous
        // class, this would mean the anonymous object.
        final TestKeltnerChannelFactory factory = this;
        final CommonStudy study = new CommonStudy(session, source, source.getFormatDef(), source.getTimeZoneOffset(), properties, description);
        // Saves the period and both colors; plot types and line styles are left out.
        study.setSerializedDesc35Template("[period],[hcolor],[lcolor]");
        study.setName(factory.getName());
        study.setStudyDefinition(1);
        study.setErgonomicNameTemplate("[n] ([in], [p.period])");
        // The period is limited to 1 through 1000 and defaults to 10. The high line defaults to
        // red and the low line to yellow.
        study.setPropertyInfos(new CommonStudyPropertyInfo[]{new CommonStudyPropertyInfo("period", Integer.class, "Period", 1.0D, 1000.0D, 10), new CommonStudyPropertyInfo("hcolor", Color.class, "High Color", Color.red), new CommonStudyPropertyInfo("hplot", CommonStudyPlotType.class, "High Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("hline", LineStrokeDef.class, "High Line Style", LineStrokeDef.THIN), new CommonStudyPropertyInfo("lcolor", Color.class, "Low Color", Color.yellow), new CommonStudyPropertyInfo("lplot", CommonStudyPlotType.class, "Low Plot Type", CommonStudyPlotType.line), new CommonStudyPropertyInfo("lline", LineStrokeDef.class, "Low Line Style", LineStrokeDef.THIN)});
        study.setPropertyInfoLayoutDesc(new String[]{"[n.period][c.period]", "H:[c.hcolor][c.hplot][c.hline]", "L:[c.lcolor][c.lplot][c.lline]"});
        study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
            public final StudyCalculator createCalculator() {
                return factory.new KCCalc(study.getIntProperty("period", 10));
            }
        });
        // The upper line is drawn on StandardFields.high with hcolor and hline, and the lower line
        // on StandardFields.low with lcolor and lline.
        study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[]{new CommonStudyPlotFactory.CommonStudyPlotInfo("hplot", StandardFields.high, "hcolor", "hline"), new CommonStudyPlotFactory.CommonStudyPlotInfo("lplot", StandardFields.low, "lcolor", "lline")}));
        return study;
    }

    @Override
    protected final String getDefaultParamStringTemplate() {
        return "[period]";
    }

    @Override
    protected final Object[] getDefaultParamStringValues() {
        return new Object[]{"10"};
    }
}
