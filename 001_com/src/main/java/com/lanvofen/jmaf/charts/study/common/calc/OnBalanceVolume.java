/*
 * Keeps a running on-balance volume: each bar adds its volume when the close rose, subtracts it
 * when the close fell, and keeps the total when the close is unchanged. The previous total comes
 * from the context's prior result, and an invalid total or volume counts as 0.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

public final class OnBalanceVolume extends StudyCalculator
{
	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		double prevClose = context.getDouble(closeField, -1);
		double close = context.getLast(closeField);
		double volume = context.getLast(volumeField);

		double obv = Double.NaN;
		StudyCalcResult prevResult = context.getCalcResult(-1);
		if (prevResult != null)
		{
			obv = prevResult.getDouble();
		}

		if (close > prevClose)
		{
			obv = Price.validOrZero(obv, 0.0) + Price.validOrZero(volume, 0.0);
		}
		else if (close < prevClose)
		{
			obv = Price.validOrZero(obv, 0.0) - Price.validOrZero(volume, 0.0);
		}
		else
		{
			// A NaN previous close fails both comparisons, so the first bar lands here and starts
			// the total at its own volume.
			if (Double.isNaN(obv))
			{
				obv = Price.validOrZero(volume, 0.0);
			}
		}

		return new StudyCalcResult(obv);
	}
}
