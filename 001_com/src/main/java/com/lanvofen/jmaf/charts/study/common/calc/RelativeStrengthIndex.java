/*
 * Calculator for the RSI of one field, run bar by bar with the previous bar's result available
 * through the context. Each call continues the smoothing from the averages stored in that previous
 * result. When those averages are missing, it rebuilds them from the last period price changes
 * instead. Both averages then go to rsi, and the three-slot result carries them on to the next
 * bar.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

/**
 * Wilder's relative strength index. The first average gain and loss are simple averages of the
 * first period changes; after that each is smoothed as (previous * (period - 1) + current) /
 * period. RSI = 100 - 100 / (1 + average gain / average loss).
 *
 * The result carries the average gain and loss in slots 1 and 2 behind the RSI, so the next bar
 * can smooth them; only slot 0 is an output field.
 */
public final class RelativeStrengthIndex extends SingleValueStudyCalculator
{
	private int period;

	public RelativeStrengthIndex(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		setSourceSeriesRequiredBars(period + 1);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		// period changes need period + 1 bars.
		if (context.getCurrentBarCount() <= period)
		{
			return new StudyCalcResult(Double.NaN, Double.NaN, Double.NaN);
		}

		double avgGain = Double.NaN;
		double avgLoss = Double.NaN;
		// The result of the bar before. A null result or NaN averages in it send the calculation
		// to the reseed branch.
		StudyCalcResult prevResult = context.getCalcResult(-1);
		if (prevResult != null)
		{
			avgGain = prevResult.getDouble(1);
			avgLoss = prevResult.getDouble(2);
		}

		// NaN when either price is missing; the smoothing branch turns that into zero.
		double change = context.getLast(field) - context.getDouble(field, -1);

		if (Price.isValid(avgGain) && Price.isValid(avgLoss))
		{
			// A missing price counts as no change.
			change = Price.validOrZero(change, 0.0);
			// Example with period 14: average gain 1.4 and a new rise of 2.8 give (1.4 * 13 + 2.8)
			// / 14 = 1.5, while the average loss decays by 13/14.
			avgGain = (avgGain * (period - 1) + Math.max(change, 0.0)) / period;
			avgLoss = (avgLoss * (period - 1) + Math.max(-change, 0.0)) / period;
		}
		else
		{
			// Seed (or reseed after missing state) from the simple averages of the last period
			// changes.
			double gains = 0.0;
			double losses = 0.0;
			// i runs from period - 1 down to 0 and pairs bar -i with bar -i - 1. Example: period 3
			// over closes 10, 11, 13, 12 gives changes 1, 2, -1, so the average gain is 1, the
			// average loss is 1/3 and rsi gives 75.
			for (int i = period - 1; i >= 0; i--)
			{
				double diff = Price.validOrZero(context.getDouble(field, -i) - context.getDouble(field, -i - 1), 0.0);
				gains += Math.max(diff, 0.0);
				losses += Math.max(-diff, 0.0);
			}
			avgGain = gains / period;
			avgLoss = losses / period;
		}

		return new StudyCalcResult(rsi(avgGain, avgLoss), avgGain, avgLoss);
	}

	/**
	 * Average gain 3 and loss 1 give 75. With no loss the index is 100, and 50 when nothing moved.
	 */
	static double rsi(double avgGain, double avgLoss)
	{
		// A zero loss would divide by zero, so the flat case and the gain-only case are answered
		// directly.
		if (avgLoss == 0.0)
		{
			return (avgGain == 0.0) ? 50.0 : 100.0;
		}
		return 100.0 - 100.0 / (1.0 + avgGain / avgLoss);
	}
}
