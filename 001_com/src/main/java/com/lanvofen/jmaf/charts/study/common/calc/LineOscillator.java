/*
 * Produces two values per bar: a simple-average oscillator (fast minus slow moving average of the
 * field) and a moving average of that oscillator over smoothingPeriod. initialize registers an
 * Oscillator series with the context. calculate reads that series at the current date-time, and
 * averages its last smoothingPeriod values once enough bars exist.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;

public final class LineOscillator extends SingleValueStudyCalculator
{
	/**
	 * Indexes 0 and 1 match the MA-then-OSC order of the values in the StudyCalcResult.
	 */
	public static final TimeSeriesField maField = new TimeSeriesField("MA", double.class, 0);
	public static final TimeSeriesField oscField = new TimeSeriesField("OSC", double.class, 1);
	private static TimeSeriesField[] fields = new TimeSeriesField[] { maField, oscField };

	private int fastPeriod;
	private int slowPeriod;
	private int smoothingPeriod;

	private CommonStudySeries oscillator;

	public LineOscillator(TimeSeriesField field, int fastPeriod, int slowPeriod, int smoothingPeriod)
	{
		super(field);
		this.fastPeriod = fastPeriod;
		this.slowPeriod = slowPeriod;
		this.smoothingPeriod = smoothingPeriod;
	}

	@Override
	public final void initialize(IStudyInitializationContext context)
	{
		oscillator = context.createSeries(new Oscillator(field, fastPeriod, slowPeriod));
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		DateTime dateTime = context.getDateTime();
		double oscillatorValue = oscillator.getNumericValue(priceField, dateTime);
		double maValue = Double.NaN;
		// The oscillator's slow average first has a value at bar slowPeriod, so smoothingPeriod
		// oscillator values exist from bar slowPeriod + smoothingPeriod - 1. Slow 10 with
		// smoothing 3 first averages at bar 12.
		if (context.getCurrentBarCount() >= slowPeriod + smoothingPeriod - 1)
		{
			maValue = oscillator.getAverageValue(priceField, smoothingPeriod, dateTime);
		}
		return new StudyCalcResult(maValue, oscillatorValue);
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return fields;
	}
}
