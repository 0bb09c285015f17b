/*
 * Shared state and behaviour for plots that draw one field of a time series: the field, the
 * stroke, the owner layer object and a series reference that the plot releases itself. The setters
 * fire a property change and refresh the layer only on a real change. matches copies settings from
 * another plot of exactly the same class. snap pulls a pointer's y onto the field value of the bar
 * under its x. getPrefix names the source series only when the owner is a chart's main data
 * source.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;

import java.awt.BasicStroke;
import java.awt.Point;

/**
 * Base for plots that draw one field of one series (line, area, histogram, circles, levels): it
 * holds the field, the stroke and a reference to the series, and snaps drawing points to the
 * field's value.
 */
public abstract class SimplePlotBase extends VisualObjectWithStandardProperties implements Plot, Snapable {
    /**
     * Points closer than this many pixels to the value snap to it.
     */
    private static final int SNAP_RANGE = 20;

    /**
     * Not final because dispose clears it; getAvailableFields dereferences it, so call that only
     * before dispose.
     */
    private TimeSeries series;
    private final LayerObject owner;
    private final boolean snapEnabled;
    /**
     * Starts as a 1-pixel stroke, and setStroke refuses null, so getStroke never returns null.
     */
    private BasicStroke stroke = new BasicStroke(1.0f);

    /**
     * The field drawn; package code and the property panels read it directly.
     */
    protected TimeSeriesField field;

    /**
     * @param series a reference of the plot's own, disposed by dispose
     */
    public SimplePlotBase(TimeSeries series, LayerObject owner, TimeSeriesField field) {
        this(series, owner, field, true);
    }

    /**
     * @param snapEnabled false for plots that points are never snapped to
     */
    public SimplePlotBase(TimeSeries series, LayerObject owner, TimeSeriesField field, boolean snapEnabled) {
        this.series = series;
        this.owner = owner;
        this.field = field;
        this.snapEnabled = snapEnabled;
    }

    public TimeSeriesField getField() {
        return field;
    }

    /**
     * Changes the field drawn and repaints.
     */
    public void setField(TimeSeriesField field) {
        // A null field is ignored and an equal one changes nothing, so no event or repaint happens
        // for a non-change.
        if (field == null || field.equals(this.field)) {
            return;
        }
        TimeSeriesField oldField = this.field;
        this.field = field;
        firePropertyChange("field", oldField, field);
        refreshLayer();
    }

    /**
     * The fields of the series a user may choose to draw.
     */
    public TimeSeriesField[] getAvailableFields() {
        // The list depends on what the series carries: its own fields are filtered through
        // StandardFields.getInputFields.
        return StandardFields.getInputFields(series.getFields());
    }

    public BasicStroke getStroke() {
        return stroke;
    }

    public void setStroke(BasicStroke stroke) {
        if (stroke == null || stroke.equals(this.stroke)) {
            return;
        }
        BasicStroke oldStroke = this.stroke;
        this.stroke = stroke;
        firePropertyChange("stroke", oldStroke, stroke);
        refreshLayer();
    }

    /**
     * The short name of the series shown before the values in the data view, when the owner is
     * a chart's main data source; empty otherwise.
     */
    protected String getPrefix() {
        // Both types are required. A MainObject that is not a ChartDataSource, or a data source
        // that is not a MainObject, gets an empty prefix.
        if (owner instanceof MainObject && owner instanceof ChartDataSource) {
            ErgonomicName name = ((ChartDataSource) owner).getErgonomicName();
            String shortName = name.getShortName();
            // The name object is disposed as soon as its short name is read, so only the string
            // leaves this method.
            name.dispose();
            return shortName;
        }
        return "";
    }

    /**
     * A plot of the same class takes over this plot's place: its color, field and stroke are
     * copied here and true is returned.
     */
    public boolean matches(Plot plot) {
        // Uses exact class equality rather than instanceof, so a subclass instance never matches
        // its parent or the reverse.
        if (plot == null || plot.getClass() != getClass()) {
            return false;
        }
        SimplePlotBase other = (SimplePlotBase) plot;
        setColor(other.getColor());
        // The field and stroke setters skip nulls and equal values, so copying from an identical
        // plot fires no events for them.
        setField(other.getField());
        setStroke(other.getStroke());
        return true;
    }

    /**
     * Moves y onto the field's value of the bar under x when it is within 20 pixels of it.
     */
    public Point snap(int x, int y, XCoordinateMapper xMapper, YCoordinateMapper yMapper, String snapPoints) {
        if (!snapEnabled || series == null) {
            return new Point(x, y);
        }
        // stepToX fills time with the bar date under x. The iterator then looks for the last bar
        // at or before that date.
        DateTime time = new DateTime();
        xMapper.stepToX(x, time);
        TimeSeriesIterator iterator = series.getSmallerOrEqualIterator(time);
        DateTime found = new DateTime();
        iterator.seekTo(found);
        // No snap when the iterator is at its head, or when the bar found is not exactly at the
        // pointer's date, for example between bars.
        if (iterator.isAtHead() || found.millis != time.millis) {
            return new Point(x, y);
        }
        double value = iterator.getDoubleValue(field);
        // A missing value on that bar leaves the point where it is.
        if (!Price.isValid(value)) {
            return new Point(x, y);
        }
        int valueY = yMapper.valueToY(value);
        // Only y moves, and the distance must be strictly below 20. Example: the value maps to y
        // 200; a pointer at 215 snaps to 200, one at 220 stays at 220.
        return (Math.abs(y - valueY) < SNAP_RANGE) ? new Point(x, valueY) : new Point(x, y);
    }

    /**
     * Releases the series reference taken at construction.
     */
    public void dispose() {
        // The guard makes a second call do nothing.
        if (series != null) {
            series.dispose();
            series = null;
        }
    }
}
