/*
 * Computes three independent moving averages of one field in one pass. Each line has its own type
 * code and period and is advanced from its own slot of the previous result. The simple type
 * recomputes the full average on every bar. The exponential and smoothed types share one update
 * rule and differ only in the weight K.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Three moving averages of one field, each of its own type and period. The type codes are "MA"
 * (simple), "EMA" (exponential, K = 2 / (period + 1)) and "SMA" (smoothed, K = 1 / period); an
 * unknown or missing code is taken as "MA". The exponential and smoothed lines are seeded with
 * the simple average on bar period and then built on their own previous value.
 */
public final class VariableMovingAverage extends SingleValueStudyCalculator
{
	public static final TimeSeriesField vma1Field = new TimeSeriesField("VMA1", double.class, 0);
	public static final TimeSeriesField vma2Field = new TimeSeriesField("VMA2", double.class, 1);
	public static final TimeSeriesField vma3Field = new TimeSeriesField("VMA3", double.class, 2);
	private static final TimeSeriesField[] fields = { vma1Field, vma2Field, vma3Field };

	private String[] types;
	private int[] periods;

	public VariableMovingAverage(TimeSeriesField field, String type1, int period1, String type2, int period2,
	                             String type3, int period3)
	{
		super(field);
		this.types = new String[] { type1, type2, type3 };
		this.periods = new int[] { period1, period2, period3 };
		// The longest of the three periods sets the history the series must supply.
		setSourceSeriesRequiredBars(Math.max(period1, Math.max(period2, period3)));
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		StudyCalcResult prevResult = context.getCalcResult(-1);
		double[] values = new double[3];
		for (int i = 0; i < 3; i++)
		{
			// Slot i of the previous result is line i's own prior value; on the first bar it is
			// NaN.
			double prevValue = (prevResult != null) ? prevResult.getDouble(i) : Double.NaN;
			values[i] = average(context, types[i], periods[i], prevValue);
		}
		return new StudyCalcResult(values[0], values[1], values[2]);
	}

	private double average(StudyCalculationContext context, String type, int period, double prevValue)
	{
		int barCount = context.getCurrentBarCount();
		if (barCount < period)
		{
			return Double.NaN;
		}
		double k;
		if ("EMA".equals(type))
		{
			k = 2.0 / (period + 1);
		}
		else if ("SMA".equals(type))
		{
			k = 1.0 / period;
		}
		else
		{
			// Any code other than "EMA" or "SMA" ends here, null included, since
			// "EMA".equals(null) is false.
			return context.getAverage(field, period);
		}
		// Seeding on bar period, or when the prior value is invalid, starts each recursive line
		// from the simple average.
		if (barCount == period || !Price.isValid(prevValue))
		{
			return context.getAverage(field, period);
		}
		double value = context.getLast(field);
		// With K = 1 / period this equals (prev * (period - 1) + value) / period, the
		// SmoothMovingAverage step. For an EMA of period 3, K is 0.5, so prev 10 and value 14 give
		// 12. An invalid value carries prev forward.
		return Price.isValid(value) ? prevValue + k * (value - prevValue) : prevValue;
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return fields;
	}
}
