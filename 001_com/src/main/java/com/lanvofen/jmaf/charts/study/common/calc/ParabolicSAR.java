/*
 * Computes the Parabolic SAR in two layers. SARHelperCalc is registered as a series by initialize
 * and carries four values per bar: position (true meaning long), SAR, extreme point and
 * acceleration. Each bar it advances them from its own previous result. calculate reads the
 * helper's position and SAR at the current date-time and puts the SAR in the short slot when
 * position is false and in the long slot when it is true. The other slot is NaN, and a missing
 * position gives two NaNs.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.MinMaxHelper;

public final class ParabolicSAR extends StudyCalculator
{
	public static final TimeSeriesField positionField = new TimeSeriesField("POS", Boolean.class, 0);
	public static final TimeSeriesField sarField = new TimeSeriesField("SAR", double.class, 1);
	public static final TimeSeriesField extremePointField = new TimeSeriesField("EP", double.class, 2);
	public static final TimeSeriesField accelerationField = new TimeSeriesField("AF", double.class, 2);

	public static final TimeSeriesField shortSarField = new TimeSeriesField("SHORT", double.class, 0);
	public static final TimeSeriesField longSarField = new TimeSeriesField("LONG", double.class, 1);
	/**
	 * SHORT at index 0 and LONG at index 1 match the value order built in calculate.
	 */
	private static final TimeSeriesField[] fields = new TimeSeriesField[] { shortSarField, longSarField };
	
	private CommonStudySeries helperSeries;

	/**
	 * Package-private so SARHelperCalc can read them; the constructor replaces these defaults.
	 */
	double initialAcceleration = 0.02;
	double accelerationStep = 0.02;
	double maxAcceleration = 0.2;

	public ParabolicSAR(double initialAcceleration, double accelerationStep, double maxAcceleration)
	{
		this.initialAcceleration = initialAcceleration;
		this.accelerationStep = accelerationStep;
		this.maxAcceleration = maxAcceleration;
	}

	@Override
	public final void initialize(IStudyInitializationContext context)
	{
		helperSeries = context.createSeries(new SARHelperCalc(this));
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		DateTime dateTime = context.getDateTime();
		Object value = helperSeries.getValue(positionField, dateTime);
		if (value == null)
		{
			return new StudyCalcResult(Double.NaN, Double.NaN);
		}
		boolean position = (Boolean) value;
		double sarValue = helperSeries.getNumericValue(sarField, dateTime);
		return position ? new StudyCalcResult(Double.NaN, sarValue) : new StudyCalcResult(sarValue, Double.NaN);
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return fields;
	}

	/**
	 * Holds a reference to its owning ParabolicSAR for the acceleration settings. Its result
	 * values follow the order of fields, and the next bar reads them back by index.
	 */
	static final class SARHelperCalc extends StudyCalculator
	{
		private final TimeSeriesField[] fields = new TimeSeriesField[] {
				ParabolicSAR.positionField,	// 0
				ParabolicSAR.sarField,		// 1
				ParabolicSAR.extremePointField,	// 2
				ParabolicSAR.accelerationField,	// 3
		};
		private ParabolicSAR sar;

		SARHelperCalc(ParabolicSAR sar)
		{
			this.sar = sar;
		}

		@Override
		public final TimeSeriesField[] getFields()
		{
			return fields;
		}

		@Override
		public final StudyCalcResult calculate(StudyCalculationContext context)
		{
			double prevPrice = context.getDouble(priceField, -1);
			double price = context.getLast(priceField);
			double high2 = context.getDouble(highField, -2);
			double high1 = context.getDouble(highField, -1);
			double high = context.getLast(highField);
			double low2 = context.getDouble(lowField, -2);
			double low1 = context.getDouble(lowField, -1);
			double low = context.getLast(lowField);

			StudyCalcResult prevResult = context.getCalcResult(-1);
			// Starting state: the position begins long if price rose from the previous bar. The
			// SAR starts at the prior low when long and at the prior high when short. The extreme
			// point is the higher high or lower low of the last two bars. If either is invalid, a
			// null position is stored so the next bar starts again.
			if (prevResult == null || prevResult.get(0) == null)
			{
				boolean position = price > prevPrice;

				double sarValue = (position) ? low1 : high1;
				double extremePoint = position ? MinMaxHelper.maxValid(high, high1) : MinMaxHelper.minValid(low, low1);
				double acceleration = sar.initialAcceleration;

				return Price.isValid(sarValue) && Price.isValid(extremePoint) ?
					new StudyCalcResult(position, sarValue, extremePoint, acceleration) :
					new StudyCalcResult(null, Double.NaN, Double.NaN, Double.NaN);
			}

			boolean prevPosition = prevResult.getBoolean(0);
			double prevSar = prevResult.getDouble(1);
			double extremePoint = prevResult.getDouble(2);
			double acceleration = prevResult.getDouble(3);

			// Step toward the extreme point: SAR 100, EP 110 and AF 0.02 give diff 0.2, so a long
			// SAR moves to 100.2.
			double diff = acceleration * Math.abs(extremePoint - prevSar);
			// A long holds while the raised SAR stays at or below this low; a short holds while
			// the lowered SAR stays at or above this high.
			boolean position = prevPosition ? (prevSar + diff <= low) : (prevSar - diff < high);

			double curSar;
			// On a reversal the new SAR is the old extreme point: a long with EP 110 that breaks
			// turns short with SAR 110.
			if (prevPosition == position)
			{
				// SAR has not reversed
				if (position)
				{
					curSar = prevSar + diff;
					// The long SAR is capped at the lower of the two previous lows.
					curSar = MinMaxHelper.minValid(curSar, MinMaxHelper.minValid(low2, low1));
				}
				else
				{
					curSar = prevSar - diff;
					// The short SAR is floored at the higher of the two previous highs.
					curSar = MinMaxHelper.maxValid(curSar, MinMaxHelper.maxValid(high2, high1));
				}
			}
			else
			{
				// Need to swap long and short positions
				curSar = extremePoint;
			}

			double curExtremePoint;
			// On a reversal the extreme point restarts at this bar's high for a new long or this
			// bar's low for a new short.
			if (prevPosition == position)
			{
				// SAR has not reversed
				if (position)
				{
					curExtremePoint = MinMaxHelper.maxValid(high, extremePoint);
				}
				else
				{
					curExtremePoint = MinMaxHelper.minValid(low, extremePoint);
				}
			}
			else
			{
				// Need to swap long and short positions
				curExtremePoint = position ? high : low;
			}

			// On a reversal the acceleration resets to initialAcceleration, capped at
			// maxAcceleration.
			double curAcceleration;
			if (prevPosition == position)
			{
				// SAR has not reversed
				if (position)
				{
					// Acceleration rises by one step only when a new extreme was made: 0.02 with
					// step 0.02 reaches the 0.2 cap after 9 new extremes.
					if (curExtremePoint > extremePoint)
					{
						curAcceleration = MinMaxHelper.minValid(acceleration + sar.accelerationStep, sar.maxAcceleration);
					}
					else
					{
						curAcceleration = MinMaxHelper.minValid(acceleration, sar.maxAcceleration);
					}
				}
				else
				{
					if (curExtremePoint < extremePoint)
					{
						curAcceleration = MinMaxHelper.minValid(acceleration + sar.accelerationStep, sar.maxAcceleration);
					}
					else
					{
						curAcceleration = MinMaxHelper.minValid(acceleration, sar.maxAcceleration);
					}
				}
			}
			else
			{
				// Need to swap long and short positions
				curAcceleration = MinMaxHelper.minValid(sar.initialAcceleration, sar.maxAcceleration);
			}

			// The value order must match fields, because the next bar reads indexes 0 to 3 back
			// from this result.
			return new StudyCalcResult(position, curSar, curExtremePoint, curAcceleration);
		}
	}
}
