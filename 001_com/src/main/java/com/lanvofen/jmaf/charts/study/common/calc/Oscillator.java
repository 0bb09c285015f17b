/*
 * Difference of two simple moving averages of the same field, fast minus slow, computed by calling
 * two MovingAverage calculators directly on the context. It is NaN while either average still
 * lacks its period of bars.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

public final class Oscillator extends SingleValueStudyCalculator
{
	private MovingAverage fastAverage;
	private MovingAverage slowAverage;

	public Oscillator(TimeSeriesField field, int fastPeriod, int slowPeriod)
	{
		super(field);
		fastAverage = new MovingAverage(field, fastPeriod);
		slowAverage = new MovingAverage(field, slowPeriod);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		// A fast average of 12.0 and a slow one of 10.5 give 1.5.
		return new StudyCalcResult(fastAverage.calculate(context).getDouble() - slowAverage.calculate(context).getDouble());
	}

}
