package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;

/**
 * Produces fast minus slow EMA per bar by reading the parent's series at the current date. It
 * relies on the parent having created those series first.
 */
final class MACD$OscCalc extends StudyCalculator
{
	private MACD macd;

	MACD$OscCalc(MACD macd)
	{
		this.macd = macd;
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		DateTime dateTime = context.getDateTime();
		double fastEMA = macd.fastSeries.getNumericValue(priceField, dateTime);
		double slowEMA = macd.slowSeries.getNumericValue(priceField, dateTime);
		return new StudyCalcResult(fastEMA - slowEMA);
	}
}
