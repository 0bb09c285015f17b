/*
 * Implements ChartPanelListener with empty callbacks, letting subclasses override only the ones
 * they need.
 */
package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.jmaf.charts.Selectable;

public class ChartPanelAdapter implements ChartPanelListener {
    public   void notifyChanged() { }

    public void onPairSelected(Selectable from, Selectable to, ChartPanel src) { }
}
