/*
 * Rate-of-change calculator over one field, run per bar. The constructor asks the source series
 * for enough bars. calculate compares the current value with the value period bars back. The
 * result is NaN until enough bars exist, and also when either value is missing or the base is
 * zero.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Rate of change: the percentage by which the latest value differs from the value period bars
 * back.
 */
public final class RateOfChange extends SingleValueStudyCalculator
{
	private int period;

	public RateOfChange(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		// period + 1 bars cover the current bar and the bar period bars before it; period 10 needs
		// 11.
		setSourceSeriesRequiredBars(period + 1);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		// The bar period bars back must exist, so more than period bars are needed.
		if (context.getCurrentBarCount() <= period)
		{
			return new StudyCalcResult(Double.NaN);
		}

		double last = context.getLast(field);
		double back = context.getDouble(field, -period);

		// For example, 110 now against 100 ten bars back gives 10. A zero or missing base gives
		// NaN.
		if (!Price.isValid(last) || !Price.isValid(back) || back == 0.0)
		{
			return new StudyCalcResult(Double.NaN);
		}
		return new StudyCalcResult((last - back) / back * 100.0);
	}
}
