/*
 * Places the last close within the range from the highest high to the lowest low over period bars,
 * from 0 at the high to -100 at the low. It is NaN until more than period bars exist and whenever
 * the range is zero.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

public final class PercentR extends StudyCalculator
{
	private int period;

	public PercentR(int period)
	{
		this.period = period;
		setSourceSeriesRequiredBars(period);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		if (context.getCurrentBarCount() <= period)
		{
			return new StudyCalcResult(Double.NaN);
		}

		double hh = context.getMaximum(highField, period);
		double ll = context.getMinimum(lowField, period);
		double last = context.getLast(closeField);

		// A highest high of 110, lowest low of 100 and close of 104 give -(6 / 10) * 100 = -60.
		return new StudyCalcResult((hh != ll) ? -(hh - last) / (hh - ll) * 100 : Double.NaN);
	}
}
