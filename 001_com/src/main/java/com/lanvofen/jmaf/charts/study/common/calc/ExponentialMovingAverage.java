/*
 * Computes an exponential moving average of one field bar by bar, carrying state only through the
 * context's previous calculation result. While fewer than period bars exist it yields NaN. At
 * exactly period bars it seeds the average with the simple average of those bars. After that it
 * blends the newest value into the previous average. An invalid newest value carries the previous
 * average forward unchanged.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

public class ExponentialMovingAverage extends SingleValueStudyCalculator
{
	private int period;

	public ExponentialMovingAverage(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		setSourceSeriesRequiredBars(period);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		double value = context.getLast(field);
		double prevValue = Double.NaN;
		StudyCalcResult prevResult = context.getCalcResult(-1);

		if (prevResult != null)
		{
			prevValue = prevResult.getDouble();
		}

		int barCount = context.getCurrentBarCount();

		// When the previous result is invalid past the seed bar, no branch applies and the raw
		// latest value is returned. Example of the blend: period 3 gives K = 0.5, so a previous
		// EMA of 10 and a close of 14 give 12.
		if (barCount < period)
		{
			value = Double.NaN;
		}
		else if (barCount == period)
		{
			value = context.getAverage(field, period);
		}
		else if (Price.isValid(value) && Price.isValid(prevValue))
		{
			// EMA = Closing price x K + (1 - K) x previous EMA (sum to obtain current EMA)
			// = previous EMA + K x (Closing price - previous EMA)
			// K = 2 / (period + 1)
			value = prevValue + 2.0 / (period + 1) * (value - prevValue);
		}
		else if (Price.isValid(prevValue))
		{
			value = prevValue;
		}

		return new StudyCalcResult(value);
	}
}
