package com.lanvofen.jmaf.genericchart;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Polygon;

/**
 * A <code>ChartDataListener</code> is a model that glues a
 * <code>ChartDataSource</code> and a specific <code>Chart</code>.
 * Implement this interface if you want to write
 * a model implementation for a <code>Chart</code> component.
 */
public interface ChartDataListener extends StatusListener {

    /**
     * Delegated call from <code>ChartDataSource</code>. Implementations
     * should compute modified cache and notify their
     * <code>ChartModelListener</code>s.
     */
    public void fireChanged();

    /**
     * Sets the data source for this listener.
     *
     * @param source data source for which the listener can access data
     */
    public void setDataSource(ChartDataSource source);

    /**
     * Returns the current data source set for this listener
     *
     * @return the current data source
     */
    public ChartDataSource getDataSource();

    /**
     * This is a major computational work. You receive a bounds
     * (ie. desired image size for the point data) and compute
     * the generalized chart from that.<br>
     * This already may include clipping filters such as the range filters
     * <br>
     * The general coordiante system of the chart is
     * [ minimum X, maximum X ] x [ minimum Y, maximum Y ] and has to
     * be mapped linearly to internal [ 0, width ]x[ 0, height ]
     * coordinates.
     *
     * @param x      left
     * @param y      top
     * @param width  width of image
     * @param height height of image
     */
    public Polygon computePolygon(int x, int y, int width, int height);

    /**
     * Releases this model from its data source; Chart calls it before replacing the model and
     * through detachModel.
     */
    public void detach();

    /**
     * Registers a listener to be notified when the model changes.
     */
    public void addListener(ChartModelListener listener);

    /**
     * Method for setting range.
     *
     * @param k last <code>k</code> points
     */
    public void setRangeLast(int k);

    /**
     * Method for setting range.
     *
     * @param k first <code>k</code> points
     */
    public void setRangeFirst(int k);

    /**
     * Method for setting range.
     *
     * @param k Starting with point <code>k</code>, the next
     *          <code>count</code> points.
     *          The first point being numbered <code>0</code>.
     */
    public void setRangeCount(int k, int count);

    /**
     * Method for setting range.
     *
     * @param k1 Starting with point <code>k1</code>, but
     *           not including point <code>k2</code>
     */
    public void setRange(int k1, int k2);

    /**
     * Returns the set of properties that have currently been set with
     * this OC
     */
    public LCSessionProperties getProperties();

    /**
     * Sets a property set for this OC
     *
     * @param properties a property set created according to
     *                   documentation
     */
    public void setProperties(LCSessionProperties properties);
}
