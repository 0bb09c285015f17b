/*
 * Slow stochastic calculator built on helpers in Stochastic. Each bar's fast %K is averaged with
 * the fast %K of earlier bars to get the slow %K, and that is averaged again over earlier slow %K
 * values to get %D. The three values go into one result, which later bars read back.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

/**
 * Slow stochastic: the fast %K over kPeriod is smoothed by a simple average over
 * smoothingPeriod to give the slow %K, and %D is the simple average of the slow %K over dPeriod.
 * The outputs are Stochastic.percentK and Stochastic.percentD.
 *
 * The fast %K is carried in slot 2 of the result so that later bars can average it; only slots 0
 * and 1 are output fields.
 */
public final class SlowStochastic extends StudyCalculator
{
	private static final TimeSeriesField[] fields = { Stochastic.percentK, Stochastic.percentD };

	private int kPeriod;
	private int dPeriod;
	private int smoothingPeriod;

	public SlowStochastic(int kPeriod, int dPeriod, int smoothingPeriod)
	{
		this.kPeriod = kPeriod;
		this.dPeriod = dPeriod;
		this.smoothingPeriod = smoothingPeriod;
		// kPeriod bars give the first fast %K, and each average adds its period minus one more
		// bars. Example: 14, 3, 3 gives 18.
		setSourceSeriesRequiredBars(kPeriod + smoothingPeriod + dPeriod - 2);
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		double fastK = Stochastic.fastK(context, kPeriod);
		// The slot numbers say where earlier bars keep each input in their results: fast %K in
		// slot 2, slow %K in slot 0.
		double slowK = Stochastic.averageWithPrevious(context, fastK, 2, smoothingPeriod);
		double slowD = Stochastic.averageWithPrevious(context, slowK, 0, dPeriod);
		return new StudyCalcResult(slowK, slowD, fastK);
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return fields;
	}
}
