/*
 * Computes the fast stochastic %K from the high, low and close of the last kPeriod bars. %D is the
 * plain mean of this %K and the %K held in slot 0 of the previous dPeriod - 1 results. No running
 * sum is kept; each bar rereads the earlier results through the context.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Fast stochastic: %K = 100 * (close - lowest low) / (highest high - lowest low) over kPeriod
 * bars, and %D = simple average of %K over dPeriod bars.
 */
public final class Stochastic extends StudyCalculator
{
	public static final TimeSeriesField percentK = new TimeSeriesField("%K", double.class, 0);
	public static final TimeSeriesField percentD = new TimeSeriesField("%D", double.class, 1);
	private static final TimeSeriesField[] fields = { percentK, percentD };

	private int kPeriod;
	private int dPeriod;

	public Stochastic(int kPeriod, int dPeriod)
	{
		this.kPeriod = kPeriod;
		this.dPeriod = dPeriod;
		// %D needs dPeriod values of %K, and the first %K appears on bar kPeriod, so the first %D
		// falls on bar kPeriod + dPeriod - 1; kPeriod 14 and dPeriod 3 give 16.
		setSourceSeriesRequiredBars(kPeriod + dPeriod - 1);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		double k = fastK(context, kPeriod);
		return new StudyCalcResult(k, averageWithPrevious(context, k, 0, dPeriod));
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return fields;
	}

	/**
	 * %K of the current bar. High 110, low 100 and close 105 give 50. NaN before period bars and
	 * on a flat range.
	 */
	static double fastK(StudyCalculationContext context, int period)
	{
		if (context.getCurrentBarCount() < period)
		{
			return Double.NaN;
		}
		double hh = context.getMaximum(highField, period);
		double ll = context.getMinimum(lowField, period);
		double close = context.getLast(closeField);
		// An equal highest high and lowest low would divide by zero, so a flat range gives NaN.
		return (hh != ll) ? (close - ll) / (hh - ll) * 100.0 : Double.NaN;
	}

	/**
	 * The average of current and of the values in slot of the previous count - 1 results. NaN
	 * unless all count values are valid.
	 */
	static double averageWithPrevious(StudyCalculationContext context, double current, int slot, int count)
	{
		if (!Price.isValid(current))
		{
			return Double.NaN;
		}
		double sum = current;
		// With count 1 the loop is skipped and current is returned as is; with count 3 the two
		// previous slot values are added and the sum is divided by 3. A missing result or a NaN
		// among them makes the whole average NaN.
		for (int i = 1; i < count; i++)
		{
			StudyCalcResult result = context.getCalcResult(-i);
			double value = (result != null) ? result.getDouble(slot) : Double.NaN;
			if (!Price.isValid(value))
			{
				return Double.NaN;
			}
			sum += value;
		}
		return sum / count;
	}
}
