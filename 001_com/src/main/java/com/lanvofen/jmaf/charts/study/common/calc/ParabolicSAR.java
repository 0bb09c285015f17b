package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.CommonStudySeries;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.util.DateTime;

/**
 * The SAR is split into two plots. SHORT holds it while the position is false, LONG while it is
 * true, and the other is NaN. The running state lives in the helper series.
 */
public final class ParabolicSAR extends StudyCalculator
{
	public static final TimeSeriesField positionField = new TimeSeriesField("POS", Boolean.class, 0);
	public static final TimeSeriesField sarField = new TimeSeriesField("SAR", double.class, 1);
	public static final TimeSeriesField extremePointField = new TimeSeriesField("EP", double.class, 2);
	public static final TimeSeriesField accelerationField = new TimeSeriesField("AF", double.class, 2);

	public static final TimeSeriesField shortSarField = new TimeSeriesField("SHORT", double.class, 0);
	public static final TimeSeriesField longSarField = new TimeSeriesField("LONG", double.class, 1);
	private static final TimeSeriesField[] fields = new TimeSeriesField[] { shortSarField, longSarField };
	
	private CommonStudySeries helperSeries;

	/**
	 * These defaults are overwritten by the constructor. They are package-private so the helper
	 * can read them.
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
		helperSeries = context.createSeries(new ParabolicSAR$SARHelperCalc(this));
	}

	@Override
	public final StudyCalcResult calculate(StudyCalculationContext context)
	{
		DateTime dateTime = context.getDateTime();
		Object value = helperSeries.getValue(positionField, dateTime);
		// A null position means the helper has not yet produced a valid start.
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

}
