/*
 * Population standard deviation of one field over the last period bars, computed in two passes:
 * the mean of the non-NaN values, then the mean squared deviation from it. NaN values are skipped,
 * and the divisor is the count of values used, not period.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

public final class MovingStandardDeviation extends SingleValueStudyCalculator
{
	private int period;

	public MovingStandardDeviation(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		setSourceSeriesRequiredBars(period);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		int barCount = context.getCurrentBarCount();
		if (barCount < period)
		{
			return new StudyCalcResult(Double.NaN);
		}

		// First calculate the simple moving average
		double sum = 0;
		int count = 0;
		for (int i = 0; i < period; ++i)
		{
			double value = context.getDouble(field, -i);
			if (!Double.isNaN(value))
			{
				sum += value;
				++count;
			}
		}
		// All values NaN would give 0/0, so NaN is returned directly.
		if (count == 0)
		{
			return new StudyCalcResult(Double.NaN);
		}
		double sma = sum / count;

		// Now add up the squared differences from the mean
		double summation = 0;
		for (int i = 0; i < period; ++i)
		{
			double value = context.getDouble(field, -i);
			if (!Double.isNaN(value))
			{
				summation += (value - sma) * (value - sma);
			}
		}
		// Values 2, 4 and 6 give mean 4, squared deviations 4, 0 and 4, and sqrt(8 / 3) ≈ 1.63.
		return new StudyCalcResult(Math.sqrt(summation / count));
	}
}
