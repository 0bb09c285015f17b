/*
 * Computes MACD as three values: the oscillator (fast EMA minus slow EMA of the field), a signal
 * EMA of that oscillator, and their difference. initialize builds a chain of series in dependency
 * order: the fast and slow EMA series, then an OscCalc series reading both, then a signal series
 * fed from the oscillator series. calculate reads the oscillator and signal series at the current
 * date-time, so it relies on initialize having run.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;

public final class MACD extends StudyCalculator
{
	/**
	 * Indexes 0 to 2 match the OSC, signal EMA and DIF order of the result in calculate.
	 */
	public static final TimeSeriesField oscField = new TimeSeriesField("OSC", double.class, 0);
	public static final TimeSeriesField emaField = new TimeSeriesField("EMA", double.class, 1);
	public static final TimeSeriesField difField = new TimeSeriesField("DIF", double.class, 2);

	private ExponentialMovingAverage fastEma;
	private ExponentialMovingAverage slowEma;
	private ExponentialMovingAverage signalEma;

	/**
	 * Package-private so that OscCalc can read them.
	 */
	CommonStudySeries fastSeries;
	CommonStudySeries slowSeries;
	private CommonStudySeries oscSeries;
	private CommonStudySeries signalSeries;

	public MACD(int fastPeriod, int slowPeriod, int signalPeriod, TimeSeriesField field)
	{
		fastEma = new ExponentialMovingAverage(field, fastPeriod);
		slowEma = new ExponentialMovingAverage(field, slowPeriod);
		// Reads priceField, the single value of a series, because this average is run over the
		// oscillator series rather than over the field.
		signalEma = new ExponentialMovingAverage(priceField, signalPeriod);
	}

	@Override
	public final void initialize(IStudyInitializationContext context)
	{
		fastSeries = context.createSeries(fastEma);
		slowSeries = context.createSeries(slowEma);
		oscSeries = context.createSeries(new OscCalc(this));
		// The oscillator series is the source here, so the signal averages oscillator values;
		// oscSeries must already exist.
		signalSeries = context.createSeriesFrom(oscSeries, signalEma);
	}

	@Override
	public final TimeSeriesField[] getFields()
	{
		return new TimeSeriesField[] { oscField, emaField, difField };
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		DateTime dateTime = context.getDateTime();
		double oscValue = oscSeries.getNumericValue(priceField, dateTime);
		double signalValue = signalSeries.getNumericValue(priceField, dateTime);
		// An oscillator of 1.5 and a signal of 1.0 give a difference of 0.5.
		return new StudyCalcResult(oscValue, signalValue, oscValue - signalValue);
	}

	/**
	 * Holds a reference to its owning MACD to read the fast and slow series, which exist only
	 * after MACD.initialize has assigned them.
	 */
	static final class OscCalc extends StudyCalculator
	{
		private MACD macd;

		OscCalc(MACD macd)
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
}
