/*
 * Builds an overlay study with two separate moving averages, one over a high-side field and one
 * over a low-side field, each with its own period, color and line style. The property keys come in
 * h and l pairs. The calculator factory passes both aspects and both periods to
 * HighLowMovingAverage, and the plot factory draws two outputs as separate lines.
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
import com.lanvofen.jmaf.charts.study.common.calc.HighLowMovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotFactory;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class TestHighLowMovingAverageFactory extends CommonStudyFactory {

  public TestHighLowMovingAverageFactory() {
    super("HLMA", "comp.chart.study.hlma", 1, true, false, false, StudyPlacement.OVERLAY);
  }

  @Override
  protected final String getDefaultParamStringTemplate() {
    // High period comes first, then low period, and both are filled with "10".
    return "[hperiod], [lperiod]";
  }

  @Override
  protected final Object[] getDefaultParamStringValues() {
    return new Object[] {"10", "10"};
  }

  public final boolean acceptsDataSources(ChartDataSource[] dataSources) {
    // Source acceptance is delegated to the base factory's hasStandardFields.
    return hasStandardFields(dataSources);
  }

  public final Study createStudyFromSources(final ChartDataSource[] dataSources, Session session, ChartProperties chartProperties, String params) {
    ChartDataSource dataSource = dataSources[0];
    // Only the first source is used; its format and time zone apply to both lines.
    final CommonStudy study = new CommonStudy(session, dataSource, dataSource.getFormatDef(), dataSource.getTimeZoneOffset(), chartProperties, params);

    // Saved descriptions include both aspects, while the defaults form keeps only periods and
    // colors.
    study.setSerializedDesc35Template("[haspect],[laspect],[hperiod],[lperiod],[hcolor],[lcolor]");
    study.setDefaultsDesc35Template("[hperiod],[lperiod],[hcolor],[lcolor]");
    study.setName(getName());
    study.setStudyDefinition(1);
    // The name shows each period tinted with its own line color, taken from hcolor and lcolor.
    study.setErgonomicNameTemplate("[n] ([in], <color:[intcolor.hcolor]>[p.hperiod]</color>, <color:[intcolor.lcolor]>[p.lperiod]</color>)");
    // The aspects default to the high and low fields, and each period is limited to 1 through 1000
    // with default 10.
    study.setPropertyInfos(new CommonStudyPropertyInfo[] {
        new CommonStudyPropertyInfo("hperiod", Integer.class, "High Period", 1.0, 1000.0, 10),        
        new CommonStudyPropertyInfo("hcolor", Color.class, "High Color", Color.red),
        new CommonStudyPropertyInfo("hplot", CommonStudyPlotType.class, "High Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("hline", LineStrokeDef.class, "High Line Style", LineStrokeDef.THIN),
        new CommonStudyPropertyInfo("haspect", TimeSeriesField.class, "High Aspect", StandardFields.high),
        new CommonStudyPropertyInfo("lperiod", Integer.class, "Low Period", 1.0, 1000.0, 10),        
        new CommonStudyPropertyInfo("lcolor", Color.class, "Low Color", Color.yellow),
        new CommonStudyPropertyInfo("lplot", CommonStudyPlotType.class, "Low Plot Type", CommonStudyPlotType.line),
        new CommonStudyPropertyInfo("lline", LineStrokeDef.class, "Low Line Style", LineStrokeDef.THIN),
        new CommonStudyPropertyInfo("laspect", TimeSeriesField.class, "Low Aspect", StandardFields.low),
    });
    // One layout row per side holds every control for that line.
    study.setPropertyInfoLayoutDesc(new String[] {
        "H:[c.hperiod][c.haspect][c.hcolor][c.hplot][c.hline]",
        "L:[c.lperiod][c.laspect][c.lcolor][c.lplot][c.lline]",
    });

    study.setStudyCalculatorFactory(new IStudyCalculatorFactory() {
      public StudyCalculator createCalculator() {
        // The fallbacks repeat the descriptor defaults, so a study with no stored values averages
        // highs and lows with period 10 each.
        return new HighLowMovingAverage(study.getFieldProperty("haspect", StandardFields.high), study.getFieldProperty("laspect", StandardFields.low),
            study.getIntProperty("hperiod", 10), study.getIntProperty("lperiod", 10));
      }
    });
    // The plots read the outputs under StandardFields.high and StandardFields.low, not the chosen
    // aspects. Changing an aspect changes the input but not which output fields are drawn.
    study.setPlotFactory(new CommonStudyPlotFactory(new CommonStudyPlotFactory.CommonStudyPlotInfo[] {
        new CommonStudyPlotFactory.CommonStudyPlotInfo("hplot", StandardFields.high, "hcolor", "hline"),
        new CommonStudyPlotFactory.CommonStudyPlotInfo("lplot", StandardFields.low, "lcolor", "lline")
    }));
    return study;
  }

  public final Study createStudy(Session session, ChartProperties chartProperties, String serializedDesc) {
    // Returns null; in the code shown, this study is built only through createStudyFromSources.
    return null;
  }

}
