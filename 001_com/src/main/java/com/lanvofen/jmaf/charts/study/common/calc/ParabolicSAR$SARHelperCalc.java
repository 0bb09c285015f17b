package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.MinMaxHelper;

/**
 * Carries state from bar to bar through the previous result: position (true = long), SAR, extreme
 * point and acceleration.
 */
final class ParabolicSAR$SARHelperCalc extends StudyCalculator
{
	private final TimeSeriesField[] fields = new TimeSeriesField[] {
			ParabolicSAR.positionField,	// 0
			ParabolicSAR.sarField,		// 1
			ParabolicSAR.extremePointField,	// 2
			ParabolicSAR.accelerationField,	// 3
	};
	private ParabolicSAR sar;

	ParabolicSAR$SARHelperCalc(ParabolicSAR sar)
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
		// Start when there is no prior state. Direction comes from whether the price rose. SAR
		// seeds at the prior low (long) or high (short), and the extreme point comes from the last
		// two bars. If either is invalid, a null position makes the next bar try again.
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

		// The step is AF times the gap. AF 0.02 with EP 110 and SAR 100 gives 0.2. Long holds
		// while the raised SAR stays at or below the low. Short holds while the high stays at or
		// below the lowered SAR.
		double diff = acceleration * Math.abs(extremePoint - prevSar);
		boolean position = prevPosition ? (prevSar + diff <= low) : (prevSar - diff < high);

		// On reversal, the new SAR is the old extreme point.
		double curSar;
		if (prevPosition == position)
		{
			// SAR has not reversed
			if (position)
			{
				curSar = prevSar + diff;
				// A long SAR may not rise above the lows of the two prior bars, and a short SAR
				// may not fall below their highs.
				curSar = MinMaxHelper.minValid(curSar, MinMaxHelper.minValid(low2, low1));
			}
			else
			{
				curSar = prevSar - diff;
				curSar = MinMaxHelper.maxValid(curSar, MinMaxHelper.maxValid(high2, high1));
			}
		}
		else
		{
			// Need to swap long and short positions
			curSar = extremePoint;
		}

		// The extreme point tracks the highest high (long) or lowest low (short). On reversal it
		// resets to the current bar's high or low.
		double curExtremePoint;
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

		// AF grows by one step only when a new extreme is made, and is capped at maxAcceleration.
		// A reversal resets it to the initial value, also capped.
		double curAcceleration;
		if (prevPosition == position)
		{
			// SAR has not reversed
			if (position)
			{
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

		return new StudyCalcResult(position, curSar, curExtremePoint, curAcceleration);
	}
}
