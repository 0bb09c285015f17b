/*
 * Produces the difference between a fast and a slow exponential moving average of the same field.
 * initialize registers two ExponentialMovingAverage series with the context. calculate reads each
 * series' priceField at the current bar's date-time, so initialize must run before the first
 * calculate.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;

public final class ExponentialOscillator extends SingleValueStudyCalculator
{
	/**
	 * Assigned only in initialize and null until then.
	 */
	private CommonStudySeries fastSeries;
	private CommonStudySeries slowSeries;
	private int fastPeriod;
	private int slowPeriod;

	public ExponentialOscillator(TimeSeriesField field, int fastPeriod, int slowPeriod)
	{
		super(field);
		this.fastPeriod = fastPeriod;
		this.slowPeriod = slowPeriod;
	}

	@Override
	public final void initialize(IStudyInitializationContext context)
	{
		fastSeries = context.createSeries(new ExponentialMovingAverage(field, fastPeriod));
		slowSeries = context.createSeries(new ExponentialMovingAverage(field, slowPeriod));
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		DateTime dateTime = context.getDateTime();
		double fastEMA = fastSeries.getNumericValue(priceField, dateTime);
		double slowEMA = slowSeries.getNumericValue(priceField, dateTime);
		// A NaN from either average, as the EMA gives before its period is filled, makes the
		// difference NaN. A fast 12.5 and a slow 11.0 give 1.5.
		return new StudyCalcResult(fastEMA - slowEMA);
	}
}
