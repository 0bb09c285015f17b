/*
 * Computes annualised historic volatility. It takes the sample standard deviation of log returns
 * between consecutive bars over the last period changes, turns it into a percentage, and scales it
 * by the square root of bars per year. The bars-per-year factor lives in a field. That field is
 * recomputed only on a call whose context reports BarState.allbars, and later calls reuse the
 * value set then.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.BarState;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.util.Price;

import java.util.ArrayList;
import java.util.List;

public final class HistoricVolatility extends SingleValueStudyCalculator
{
	private int period;
	/**
	 * Bars per year; 0 until an allbars pass sets it, and an aggregation matching no branch keeps
	 * the earlier value.
	 */
	private int annualFactor;

	public HistoricVolatility(TimeSeriesField field, int period)
	{
		super(field);
		this.period = period;
		setSourceSeriesRequiredBars(period);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		if (context.getBarState() == BarState.allbars)
		{
			Aggregation aggregation = context.getAggregation();
			if (aggregation == Aggregation.daily)
			{
				annualFactor = 262;
			}
			else if (aggregation == Aggregation.weekly)
			{
				annualFactor = 52;
			}
			else if (aggregation == Aggregation.monthly)
			{
				annualFactor = 12;
			}
			else if (aggregation == Aggregation.intraday)
			{
				CanonicalSession[] sessions = context.getSessions();
				int minutesAggr = context.getIntradayMinutesAggregation();
				int numAggrPeriods = 0;
				for (CanonicalSession session : sessions)
				{
					// Ceiling division counts a partial last bar: a 390-minute session with
					// 30-minute bars gives (390 + 29) / 30 = 13.
					numAggrPeriods += (session.getLength() + minutesAggr - 1) / minutesAggr;
				}
				// Integer arithmetic: 13 bars per day gives 262 * 13 / 5 = 3406 / 5 = 681.
				annualFactor = 262 * numAggrPeriods / 5;
			}
			else if (aggregation == Aggregation.tick)
			{
				annualFactor = 1;
			}
		}

		// period returns need period + 1 prices, so the count must exceed period.
		if (context.getCurrentBarCount() <= period)
		{
			return new StudyCalcResult(Double.NaN);
		}

		double sum = 0.0;
		double sumN = 0.0;
		List<Double> values = new ArrayList<Double>();
		// Walks from oldest to newest, pairing bar -i-1 with bar -i; period 3 gives pairs (-3,-2),
		// (-2,-1) and (-1,0).
		for (int i = period - 1; i >= 0; --i)
		{
			double value1 = context.getDouble(field, -i - 1);
			double value2 = context.getDouble(field, -i);
			// A positive product means both prices are nonzero with the same sign, so the ratio is
			// positive and its log is defined.
			if (Price.isValid(value1) && Price.isValid(value2) && value1 * value2 > 0.0)
			{
				double lnx = Math.log(value2 / value1);
				values.add(lnx);
				sum += lnx;
				++sumN;
			}
			else
			{
				// Double.NaN will be skipped when calculation std.dev
				values.add(Double.NaN);
			}
		}

		double hv;
		// The n - 1 divisor below needs at least two valid returns.
		if (sumN > 1)
		{
			sum /= sumN;
			double sum2 = 0.0;
			for (int i = 0; i < period; ++i)
			{
				double value = values.get(i);
				if (Price.isValid(value))
				{
					sum2 += (value - sum) * (value - sum);
				}
			}
			double stddev = Math.sqrt(sum2 / (sumN - 1));
			// A daily standard deviation of 0.01 with factor 262 gives 0.01 * 100 * 16.19 ≈ 16.2.
			hv = stddev * 100 * Math.sqrt(annualFactor);
		}
		else
		{
			hv = Double.NaN;
		}

		return new StudyCalcResult(hv);
	}
}
