/*
 * One no-argument callback, registered through EarningsInfoProvider, signalling changed earnings
 * data.
 */
package com.lanvofen.jmaf.charts.earningsinfo;

public interface EarningsInfoListener  
{
	public void onEarningsInfoChanged();
}
