/*
 * Study calculator that passes source fields through. calculate reads the current bar's value of
 * each field in turn, and getFields reports the same array, so output slot i holds the value of
 * fields[i].
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;

/**
 * Copies the given source fields of each bar unchanged, in the order given, so that another
 * study can read them by date.
 */
public class SimpleFieldsCalculator extends StudyCalculator
{
	private TimeSeriesField[] fields;

	public SimpleFieldsCalculator(TimeSeriesField... fields)
	{
		// The varargs array is stored as passed, and the same array is what getFields returns.
		this.fields = fields;
	}

	@Override
	public StudyCalcResult calculate(StudyCalculationContext context)
	{
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++)
		{
			// Offset 0 reads the bar being calculated.
			values[i] = context.getDouble(fields[i], 0);
		}
		return new StudyCalcResult(values);
	}

	@Override
	public TimeSeriesField[] getFields()
	{
		return fields;
	}
}
