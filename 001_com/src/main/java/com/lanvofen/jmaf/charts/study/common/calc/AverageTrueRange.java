package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.livecharts.applets.AverageTrueRangeMath;

/**
 * Average True Range study
 */
public final class AverageTrueRange extends StudyCalculator {
    private int period;

    public AverageTrueRange(int period) {
        super();
        
        this.period = period;
        // The study asks for period bars of source history. The value itself comes from
        // AverageTrueRangeMath.averageTrueRange.
        setSourceSeriesRequiredBars(period);
    }

    @Override
    public final StudyCalcResult calculate(StudyCalculationContext context) {
        return new StudyCalcResult(AverageTrueRangeMath.averageTrueRange(context, period));
    }
}
