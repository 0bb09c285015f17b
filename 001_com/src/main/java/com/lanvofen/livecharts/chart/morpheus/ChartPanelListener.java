/*
 * Receives callbacks when a plot and renderer pair is selected in a panel, or when something
 * changes.
 */
package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.charts.Selectable;

public interface ChartPanelListener
{

	  void onPairSelected(Selectable plot, Selectable renderer, ChartPanel panel);

	  void notifyChanged();

}
