/*
 * Base type of the per-bar study calculators. Subclasses implement calculate, may override
 * getFields to name more result slots, and declare through setSourceSeriesRequiredBars how much
 * history they need. The shared field constants map the usual price columns to StandardFields, so
 * subclasses can refer to them by short names.
 */
package com.lanvofen.jmaf.charts.study.common.calc;

import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.IStudyInitializationContext;
import com.lanvofen.jmaf.charts.study.common.StudyCalcResult;
import com.lanvofen.jmaf.charts.study.common.StudyCalculationContext;
import com.lanvofen.jmaf.contentmanagement.ContentProvider;

/**
 * Base of the study calculators. A CommonStudySeries calls calculate once per bar, oldest first;
 * the slots of the result follow the order of getFields.
 */
public abstract class StudyCalculator
{
	/**
	 * The field a single-value study writes its result to, and the default field of a source.
	 */
	public static final TimeSeriesField priceField = StandardFields.defaultValue;
	public static final TimeSeriesField openField = StandardFields.open;
	public static final TimeSeriesField highField = StandardFields.high;
	public static final TimeSeriesField lowField = StandardFields.low;
	public static final TimeSeriesField closeField = StandardFields.close;
	public static final TimeSeriesField volumeField = StandardFields.volume;

	/**
	 * The same array is returned to every caller that does not override getFields, so changing its
	 * contents would affect all single-field studies.
	 */
	private static final TimeSeriesField[] priceFields = { priceField };

	/**
	 * Number of source bars needed before the first value; the series steps back over them when
	 * it calculates from a later bar.
	 */
	private int sourceSeriesRequiredBars = 0;

	/**
	 * Called for each bar. The context gives the source bars up to the current one, and earlier
	 * results at negative offsets such as -1 for the previous bar.
	 */
	public abstract StudyCalcResult calculate(StudyCalculationContext context);

	/**
	 * The output fields, in the order of the result slots. One value under priceField by default.
	 */
	public TimeSeriesField[] getFields()
	{
		return priceFields;
	}

	/**
	 * Called once by the series before any calculation; a study creates its helper series here.
	 */
	public void initialize(IStudyInitializationContext context)
	{
	}

	/**
	 * Subclasses call this from their constructors; when it is never called the value stays 0.
	 */
	protected final void setSourceSeriesRequiredBars(int bars)
	{
		sourceSeriesRequiredBars = bars;
	}

	public final int getSourceSeriesRequiredBars()
	{
		return sourceSeriesRequiredBars;
	}

	/**
	 * A provider whose results replace the calculated ones after a pass; none by default.
	 */
	public ContentProvider getStudyCalcPostprocessor()
	{
		return null;
	}
}
