/*
 * Builds an overlay study that draws two bands, a fixed percentage above and below a moving
 * average of a chosen price field. The calculator factory creates an EnvelopeCalc from the current
 * aspect, period and percent properties. EnvelopeCalc creates a MovingAverage series once in
 * initialize. Then, for each bar, calculate reads that average at the bar's time and scales it
 * into high and low values, which the plot factory maps to the Hi and Low lines.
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
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.study.common.calc.MovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestEnvelopeFactory extends CommonStudyFactory {

  public TestEnvelopeFactory() {
    // OVERLAY draws the bands on the same pane as the source data.
    super("ENV", "comp.chart.study.env", 1, true, false, false, StudyPlacement.OVERLAY);
  }

  @Override
  protected final String getDefaultParamStringTemplate() {
    // The two placeholders are filled in order by "10" and "1.0"; the percent sign is literal
    // text.
    return "[period], [percent]%";
  }

  @Override
  protected final Object[] getDefaultParamStringValues() {
    return new Object[] {"10", "1.0"};
  }

  public final boolean acceptsDataSources(ChartDataSource[] dataSources) {    
    // Needs at least one source with a non-null default field. An empty array returns false before
    // any indexing, so createStudyFromSources can safely read element zero.
    return (dataSources.length > 0 && dataSources[0].getDefaultField() != null);
  }

  public final Study createStudyFromSources(final ChartDataSource[] dataSources, Session session, ChartProperties chartProperties, String params) {
    ChartDataSource dataSource = dataSources[0];
    // The format comes from the source, so band values are formatted like the underlying data.
    final CommonStudy study = new CommonStudy(session, dataSource, dataSource.getFormatDef(), dataSource.getTimeZoneOffset(), chartProperties, params);

    // The serialized form includes the aspect, but the defaults form leaves it out, so saved
    // defaults keep period, percent and colors but not the chosen field.
    study.setSerializedDesc35Template("[aspect],[period],[percent],[hicolor],[lowcolor]");
    study.setDefaultsDesc35Template("[period],[percent],[hicolor],[lowcolor]");
    study.setName(getName());
    study.setStudyDefinition(2);
    study.setErgonomicNameTemplate("[n] ([in].[p.aspect], [p.period], [p.percent]%)");
    // Percent is a Double limited to 0 through 100 with default 1.0, and the aspect defaults to
    // StandardFields.defaultValue.
    study.setPropertyInfos(new CommonStudyPropertyInfo[] {
        new CommonStudyPropertyInfo("period", Integer.class, "Period", 1.0, 1000.0, 10),        
        new CommonStudyPropertyInfo("aspect", TimeSeriesField.class, "Aspect", StandardFields.defaultValue),
        new CommonStudyPropertyInfo("percent", Double.class, "Percent", 0.0, 100.0, 1.0),        
        new CommonStudyPropertyInfo("hicolor", Color.class, "Hi Color", Color.red),
        new CommonStudyPropertyInfo("hiplot", CommonStudyPlotType.class, "Hi Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("hiline", LineStrokeDef.class, "Hi Line Style", LineStrokeDef.THIN),        
        new CommonStudyPropertyInfo("lowcolor", Color.class, "Low Color", Color.red),
        new CommonStudyPropertyInfo("lowplot", CommonStudyPlotType.class, "Low Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("lowline", LineStrokeDef.class, "Low Line Style", LineStrokeDef.THIN),       
    });
    study.setPropertyInfoLayoutDesc(new String[] {
        "[n.period][c.period]",
        "[n.percent][c.percent]",
        "[n.aspect][c.aspect]",
        "Hi:[c.hicolor][c.hiplot][c.hiline]",
        "Low:[c.lowcolor][c.lowplot][c.lowline]",
    });

    study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
      public StudyCalculator createCalculator() {
        // The fallback values here repeat the descriptor defaults.
        return new EnvelopeCalc(study.getFieldProperty("aspect", StandardFields.defaultValue), 
            study.getIntProperty("period", 10), study.getDoubleProperty("percent", 1.0));
      }
    });
    study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[] {
        new CommonStudyPlotFactory.CommonStudyPlotInfo("hiplot", EnvelopeCalc.highField, "hicolor", "hiline"),
        new CommonStudyPlotFactory.CommonStudyPlotInfo("lowplot", EnvelopeCalc.lowField, "lowcolor", "lowline")
    }));
    return study;
  }

  public final Study createStudy(Session session, ChartProperties chartProperties, String serializedDesc) {
    return null;
  }
  
  /**
   * This is an inner calculator; its private constructor is called only from the enclosing
   * factory's calculator factory.
   */
  final class EnvelopeCalc extends StudyCalculator {
    /**
     * Stays null until initialize runs, so calculate relies on initialize being called first.
     */
    private CommonStudySeries average;    
    private TimeSeriesField aspect;
    private int period;
    private double percent;
    
    private EnvelopeCalc(TimeSeriesField aspect, int period, double percent) {
      this.aspect = aspect;
      this.period = period;
      this.percent = percent;
    }
    
    @Override
    public final void initialize(IStudyInitializationContext context) {
      // Creates the average series once per calculator, before any calculate call, so calculate
      // can look it up by bar time.
      average = context.createSeries(new MovingAverage(aspect, period));      
    }
    
    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
      DateTime dt = context.getDateTime();
      // Reads the average at this bar's time through priceField.
      double avgvalue = average.getNumericValue(priceField, dt);
      // Example: an average of 50.0 and a percent of 1.0 give 50.0 * 101 / 100 = 50.5 here and
      // 50.0 * 99 / 100 = 49.5 below. A percent of 0 makes both bands equal the average.
      double high = avgvalue * (100.0 + percent) / 100.0;
      double low = avgvalue * (100.0 - percent) / 100.0;
      // The result lists high then low, the same order getFields declares.
      return new StudyCalcResult(high, low);
    }
    
    @Override
    public final TimeSeriesField[] getFields() {      
      // The plot factory refers to these same highField and lowField constants through
      // EnvelopeCalc.
      return new TimeSeriesField[] {highField, lowField};
    }
  }

}
