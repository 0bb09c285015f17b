package com.lanvofen.jmaf.genericchart;

/**
 * @see com.lanvofen.jmaf.genericchart.Chart
 */
public interface ChartModelListener {

    /**
     * The attached <code>ChartDataListener</code> notify that the model has changed.
     */
    public void onChanged();
}
