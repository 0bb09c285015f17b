package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

import java.awt.Color;
import java.awt.Graphics;

/**
 * A VisualObject is a object which can be drawn
 * within an span of dates.
 */
public interface VisualObject extends Selectable {

    /**
     * TextualVerticalScaleOrnament reaches the Layer through getOwner().getLayer(), so the owner
     * and its layer must be set before the ornament is measured or drawn.
     */
    public LayerObject getOwner();

    /**
     * Returns true if x,y is hits
     * on part of a candle.
     *
     * @param x      The x position.
     * @param y      The y position.
     * @param xMapper   The XCoordinateMapper specifying the time -> screen coordinate mappings.
     * @param yMapper   The YCoordinateMapper specifying the ordinate -> screen coordinate mappings.
     * @param barWidthSupplier Specifies the width to be allocated the a time in time scale units (ie points).
     * @param format   Format used for formatting data used within the hitTest.
     * @return boolean
     */
    public boolean hitTest(int x, int y, XCoordinateMapper xMapper, YCoordinateMapper yMapper,
                           BarWidthSupplier2 barWidthSupplier, FormatDefinition format);

    public void updateMinMax(MinMaxFinder finder, DateTime startTime, DateTime endTime);
    /**
     * Draws the visual object.
     *
     * @param g           The Graphics context.
     * @param xMapper        The XCoordinateMapper specifying the time -> screen coordinate mappings.
     * @param yMapper        The YCoordinateMapper specifying the value coordinate -> screen coordinate mappings.
     * @param startTime   The first time in screen space.
     * @param endTime     The last time in screen space.
     * @param barWidthSupplier Specifies the width to be allocated the a time in time scale units (ie points).
     * @param format      The format used for formatting.
     * @param width       The width of the drawing area.
     * @param lineColor Specifies the color which should be used to
     * draw the Object.
     * @param backgroundColor The background color of the DataViewControl.
     */
    public void draw(Graphics g, XCoordinateMapper xMapper, YCoordinateMapper yMapper,
                     ConstDateTime startTime, ConstDateTime endTime,
                     BarWidthSupplier2 barWidthSupplier, FormatDefinition format,
                     int width, Color lineColor, Color backgroundColor);

    public void onLayerAdded(Layer l);

    public void onLayerRemoved(Layer l);

    /**
     * Returns a VerticalScaleOrnament which should be used
     * to display the visual indication of the ordinate
     * at which this object is presently positioned.
     */
    public VerticalScaleOrnament getVerticalScaleOrnament();

    public DataViewLine[] getLinesAt(ConstDateTime time);

    ///////////////////////////////////////////////////////////////////
    ////////-------[ Interface Mutator/Accessor Methods ]----//////////
    ///////////////////////////////////////////////////////////////////
    public int getZOrderPreference();

    public void setVisible(boolean selected);

    public boolean isVisible();
}
