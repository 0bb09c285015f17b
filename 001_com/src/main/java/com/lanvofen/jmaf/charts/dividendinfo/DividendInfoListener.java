/*
 * One no-argument callback, registered through DividendInfoProvider, signalling changed dividend
 * data.
 */
package com.lanvofen.jmaf.charts.dividendinfo;

public interface DividendInfoListener  
{
	public void onDividendInfoChanged();
}
