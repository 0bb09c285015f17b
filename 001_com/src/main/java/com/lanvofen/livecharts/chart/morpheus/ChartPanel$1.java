package com.lanvofen.livecharts.chart.morpheus;

/**
 * Marker type of the LayerListener constructor that ChartPanel calls; it is never created
 * (ChartPanel passes null).
 */
public final class ChartPanel$1
{
	private ChartPanel$1()
	{
	}
}
