/*
 * Defines a disposable status source that exposes earnings dates as a DateTime array, a validity
 * flag, formatting of a date through a FormatDefinition, and adding or removing
 * EarningsInfoListener callbacks.
 */
package com.lanvofen.jmaf.charts.earningsinfo;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.Disposable;

public interface EarningsInfoProvider extends StatusSource, Disposable
{
	public boolean isEarningsInfoValid();
	public DateTime[] getEarningsDates();
	public String formatEarningsDate(DateTime value, FormatDefinition formatDefinition);
	public void addListener(EarningsInfoListener listener);
	public void removeListener(EarningsInfoListener listener);
}
