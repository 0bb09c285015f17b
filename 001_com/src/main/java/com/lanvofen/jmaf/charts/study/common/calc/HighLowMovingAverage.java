/*
 * Returns two simple moving averages in one result, one over a high field and one over a low
 * field, each with its own period. It calls the two MovingAverage calculators directly on the same
 * context instead of registering series.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

public final class HighLowMovingAverage extends StudyCalculator
{
	private MovingAverage highAverage;
	private MovingAverage lowAverage;
	
	public HighLowMovingAverage(TimeSeriesField highField, TimeSeriesField lowField, int highPeriod, int lowPeriod)
	{
		highAverage = new MovingAverage(highField, highPeriod);
		lowAverage = new MovingAverage(lowField, lowPeriod);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		// The high average comes first and the low second, the same order as getFields; each stays
		// NaN until its own period of bars exists.
		return new StudyCalcResult(highAverage.calculate(context).getDouble(), lowAverage.calculate(context).getDouble());
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return new TimeSeriesField[] { highField, lowField };
	}
}
