/*
 * Gives a study calculator, during initialization, a way to add child study series under its own
 * series and to look up other time series by name, all through the one wrapped CommonStudySeries.
 */
package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;

/**
 * Represents context where study should be initialized
 */
public class IStudyInitializationContext {
    final CommonStudySeries series;

    public CommonStudySeries createSeries(StudyCalculator calc) {
        return series.addChildStudy(calc);
    }

    public CommonStudySeries createSeriesFrom(TimeSeries s, StudyCalculator calc) {
        return series.addChildStudy(s, calc);
    }

    public TimeSeries getTimeSeries(String seriesName) {
        return series.getDependantSeries(seriesName);
    }

    /**
     * Package-private, so instances are only created from within this package.
     */
    IStudyInitializationContext(CommonStudySeries series) {
        this.series = series;
    }
}
