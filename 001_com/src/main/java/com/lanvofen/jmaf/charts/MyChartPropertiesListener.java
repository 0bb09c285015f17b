/*
 * Repaints its AggregationInfo panel through repaint2 on each properties change. A properties
 * reset is ignored.
 */
package com.lanvofen.jmaf.charts;

final class MyChartPropertiesListener implements ChartPropertiesListener {

    /** the panel to repaint */
    private AggregationInfo owner;

    MyChartPropertiesListener(AggregationInfo owner) {
        this.owner = owner;
    }

    public final void onPropertiesChanged(ChartProperties properties) {
        owner.repaint2();
    }

    public final void onPropertiesReset(ChartProperties properties) {
        //do nothing
    }
    
}
