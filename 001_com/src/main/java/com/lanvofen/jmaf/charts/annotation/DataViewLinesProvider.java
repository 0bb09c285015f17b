package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * Provides the data view lines shown for a given time.
 */

public interface DataViewLinesProvider
{
	/**
	 * Implementations may reuse and refill the returned array between calls.
	 */
	DataViewLine[] getDataViewLines(ConstDateTime time);
}
