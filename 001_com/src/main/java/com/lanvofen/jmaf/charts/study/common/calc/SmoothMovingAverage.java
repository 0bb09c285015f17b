/*
 * Computes a smoothed moving average of one field one bar at a time. calculate reads the previous
 * bar's result and passes it to the static next, which SmoothedOscillator also calls. The value is
 * NaN until period bars exist. The period-th bar, and any bar after an invalid previous value,
 * restarts from the simple average.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Smoothed moving average: seeded with the simple average of the first period values, then
 * SMMA = (previous SMMA * (period - 1) + value) / period.
 */
public final class SmoothMovingAverage extends SingleValueStudyCalculator
{
	private int period;

	public SmoothMovingAverage(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		// next returns NaN until the series has period source bars.
		setSourceSeriesRequiredBars(period);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		StudyCalcResult prevResult = context.getCalcResult(-1);
		// On the first bar there is no earlier result, so the NaN makes next seed from the simple
		// average.
		double prevValue = (prevResult != null) ? prevResult.getDouble() : Double.NaN;
		return new StudyCalcResult(next(context, field, period, prevValue));
	}

	/**
	 * One step of the smoothed average of field over period, given the value on the previous bar.
	 * Period 4, previous 10 and value 14 give 11.
	 */
	static double next(StudyCalculationContext context, TimeSeriesField field, int period, double prevValue)
	{
		int barCount = context.getCurrentBarCount();
		if (barCount < period)
		{
			return Double.NaN;
		}
		// Reseeding when prevValue is invalid lets the line recover after a NaN bar instead of
		// staying NaN for good.
		if (barCount == period || !Price.isValid(prevValue))
		{
			return context.getAverage(field, period);
		}
		double value = context.getLast(field);
		// An invalid current value carries the previous average forward, as the EMA does.
		if (!Price.isValid(value))
		{
			return prevValue;
		}
		return (prevValue * (period - 1) + value) / period;
	}
}
