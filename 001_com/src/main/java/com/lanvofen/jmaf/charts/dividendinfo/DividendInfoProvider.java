/*
 * Defines a disposable status source that exposes dividend dates as a DateTime array, a validity
 * flag, formatting of a date through a FormatDefinition, and adding or removing
 * DividendInfoListener callbacks.
 */
package com.lanvofen.jmaf.charts.dividendinfo;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.Disposable;

public interface DividendInfoProvider extends StatusSource, Disposable
{
	public boolean isDividendInfoValid();
	public DateTime[] getDividendDates();
	public String formatDividendDate(DateTime value, FormatDefinition formatDefinition);
	public void addListener(DividendInfoListener listener);
	public void removeListener(DividendInfoListener listener);
}
