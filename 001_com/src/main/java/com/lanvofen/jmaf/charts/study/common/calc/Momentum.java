/*
 * Returns the change in one field over period bars, the latest value minus the value period bars
 * back: period 10 with 105 now and 100 then gives 5.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

public final class Momentum extends SingleValueStudyCalculator
{
	private int period;

	public Momentum(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		return new StudyCalcResult(context.getLast(field) - context.getDouble(field, -period));
	}
}
