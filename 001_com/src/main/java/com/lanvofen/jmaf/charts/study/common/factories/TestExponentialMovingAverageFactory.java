/*
 * Supplies an exponential moving average study over one chosen price field with a single period,
 * and relies on SimpleDataSourceBasedStudyFactory for properties and plotting. The constructor
 * passes a default period of 9, yellow line plotting and the description templates.
 * createCalculator turns the study's current aspect and period into an ExponentialMovingAverage.
 */
package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.calc.ExponentialMovingAverage;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.study.common.plots.CommonStudyPlotType;

import java.awt.Color;

public final class TestExponentialMovingAverageFactory extends SimpleDataSourceBasedStudyFactory {

  public TestExponentialMovingAverageFactory() {
    super("EMA", "comp.chart.study.ema", new int[] {9}, true, Color.yellow, CommonStudyPlotType.line, 1);
    setSerializedDesc35Template("[aspect],[period],[color]");
    // The defaults form leaves out the aspect, so only period and color are kept as defaults.
    setDefaultsDesc35Template("[period],[color]");
  }

  @Override
  protected final String getDefaultParamStringTemplate() {
    return "[period]";
  }

  @Override
  protected final Object[] getDefaultParamStringValues() {
    return new Object[] {"9"};
  }

  @Override
  public final StudyCalculator createCalculator(final CommonStudy study) {
    // Falls back to the default field and period 9, matching the default parameter value.
    return new ExponentialMovingAverage(study.getFieldProperty("aspect", StandardFields.defaultValue), 
        study.getIntProperty("period", 9));
  }

}
