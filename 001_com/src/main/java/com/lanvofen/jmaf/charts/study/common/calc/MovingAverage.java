/*
 * Simple moving average of one field over the last period bars, taken from the context's
 * getAverage; NaN until at least period bars exist.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

public final class MovingAverage extends SingleValueStudyCalculator
{
	private int period;

	public MovingAverage(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		setSourceSeriesRequiredBars(period);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		// With period 5, bar count 4 gives NaN and count 5 gives the first average.
		return new StudyCalcResult(context.getCurrentBarCount() >= period ? context.getAverage(field, period) : Double.NaN);
	}
}
