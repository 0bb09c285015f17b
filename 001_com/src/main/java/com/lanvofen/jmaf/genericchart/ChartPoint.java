package com.lanvofen.jmaf.genericchart;

/**
 * THis is the primaty chart point on the chart.
 */
public interface ChartPoint {

    /**
     * The x-value.
     *
     * @return value on x-acis
     */
    public double getXvalue();

    /**
     * The y-value.
     *
     * @return value on y-acis.
     */
    public double getYvalue();
}
