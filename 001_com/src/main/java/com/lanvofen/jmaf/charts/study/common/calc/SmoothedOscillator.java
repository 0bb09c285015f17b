/*
 * Subtracts two smoothed moving averages of one field, each advanced by SmoothMovingAverage.next
 * from the value it had on the previous bar. Every result stores the difference and both averages,
 * so each bar reads slots 1 and 2 of its predecessor.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

/**
 * Smoothed moving average over period1 minus smoothed moving average over period2, the smoothed
 * counterpart of Oscillator and ExponentialOscillator.
 *
 * The two averages are carried in slots 1 and 2 of the result, behind the oscillator value, so
 * that the next bar can smooth them; only slot 0 is an output field.
 */
public final class SmoothedOscillator extends SingleValueStudyCalculator
{
	private int period1;
	private int period2;

	public SmoothedOscillator(TimeSeriesField field, int period1, int period2)
	{
		super(field);
		this.period1 = period1;
		this.period2 = period2;
		// The longer period sets the history needed; the shorter average starts earlier, but the
		// difference stays NaN until both exist.
		setSourceSeriesRequiredBars(Math.max(period1, period2));
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		StudyCalcResult prevResult = context.getCalcResult(-1);
		double prev1 = Double.NaN;
		double prev2 = Double.NaN;
		// With no earlier result both previous values stay NaN, so each average seeds from its
		// simple average.
		if (prevResult != null)
		{
			prev1 = prevResult.getDouble(1);
			prev2 = prevResult.getDouble(2);
		}
		double smma1 = SmoothMovingAverage.next(context, field, period1, prev1);
		double smma2 = SmoothMovingAverage.next(context, field, period2, prev2);
		// NaN until both averages have their bars.
		return new StudyCalcResult(smma1 - smma2, smma1, smma2);
	}
}
