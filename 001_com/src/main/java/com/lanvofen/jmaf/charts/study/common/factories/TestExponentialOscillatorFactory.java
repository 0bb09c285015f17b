/*
 * Supplies an oscillator study computed from one price field with two periods, 5 and 10 by
 * default, drawn as a cyan histogram. Built on SimpleDataSourceBasedStudyFactory, it overrides
 * only the value format, the parameter defaults and calculator creation. It passes the study's
 * aspect and both periods to ExponentialOscillator.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.OscillatorFormatDef;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.ExponentialOscillator;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestExponentialOscillatorFactory extends SimpleDataSourceBasedStudyFactory {

  public TestExponentialOscillatorFactory() {
    super("EOSC", "comp.chart.study.eosc", new int[] {5, 10}, true, Color.cyan, CommonStudyPlotType.histogram, 2);
    setSerializedDesc35Template("[aspect],[period1],[period2],[color]");
    setDefaultsDesc35Template("[period1],[period2],[color]");
  }

  @Override
  public final LiveFormatDef getLiveFormatDef(ChartDataSource dataSource) {
    // Wraps the source's own format in an OscillatorFormatDef instead of using it directly.
    return new OscillatorFormatDef(dataSource.getFormatDef());
  }

  @Override
  protected final String getDefaultParamStringTemplate() {
    return "[period1], [period2]";
  }

  @Override
  protected final Object[] getDefaultParamStringValues() {
    return new Object[] {"5", "10"};
  }

  @Override
  public final StudyCalculator createCalculator(final CommonStudy study) {
    // period1 and period2 fall back to 5 and 10, the same values as the default parameter string.
    return new ExponentialOscillator(study.getFieldProperty("aspect", StandardFields.defaultValue), 
        study.getIntProperty("period1", 5), study.getIntProperty("period2", 10));
  }
}
