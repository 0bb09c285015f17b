/*
 * Abstract base that only stores the one source field, which subclasses such as RateOfChange and
 * RelativeStrengthIndex read in calculate.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.TimeSeriesField;

/**
 * A study computed from one source field, giving one value per bar under priceField.
 */
public abstract class SingleValueStudyCalculator extends StudyCalculator
{
	/**
	 * The source field the study reads.
	 */
	protected TimeSeriesField field;

	protected SingleValueStudyCalculator(TimeSeriesField field)
	{
		this.field = field;
	}
}
