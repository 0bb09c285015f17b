package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.Price;

public final class MoneyFlowIndex extends StudyCalculator
{
	private int period;

	public MoneyFlowIndex(int period)
	{
		this.period = period;
		setSourceSeriesRequiredBars(period + 1);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		// Needs more than period bars before producing a value.
		if (context.getCurrentBarCount() <= period)
		{
			return new StudyCalcResult(Double.NaN);
		}

		double positive = 0.0;
		double negative = 0.0;
		double prevTypical = Double.NaN;

		// Walks from oldest to newest so that prevTypical is always the prior bar. The oldest bar
		// only seeds it, giving period comparisons. Equal typical prices count toward neither
		// side.
		for (int i = period; i >= 0; --i)
		{
			double high = context.getDouble(StandardFields.high, -i);
			double low = context.getDouble(StandardFields.low, -i);
			double close = context.getDouble(StandardFields.close, -i);
			double volume = context.getDouble(StandardFields.volume, -i);

			double typical = (high + low + close) / 3.0;
			double moneyFlow = typical * volume;

			if (Price.isValid(prevTypical))
			{
				if (typical > prevTypical)
				{
					positive += moneyFlow;
				}
				else if (typical < prevTypical)
				{
					negative += moneyFlow;
				}
			}
			prevTypical = typical;
		}

		// With positive but no negative flow the ratio is infinite, so the index is 100; with no flow
		// at all it is 0. Positive 300 and negative 100 give ratio 3 and 75.
		double ratio = (negative == 0.0) ? ((positive > 0.0) ? Double.POSITIVE_INFINITY : 0.0) : positive / negative;
		double mfi = 100.0 - 100.0 / (1.0 + ratio);
		return new StudyCalcResult(mfi);
	}
}
