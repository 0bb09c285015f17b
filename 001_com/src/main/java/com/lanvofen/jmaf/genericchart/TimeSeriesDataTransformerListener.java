/*
 * Receives onDataChanged2 from a transformer when registered and after each refresh.
 */
package com.lanvofen.jmaf.genericchart;

public interface TimeSeriesDataTransformerListener
{
    public void onDataChanged2();
}
