/*
 * Draws one field of a time series as a filled area between the zero line and the field's values,
 * and answers the chart's other questions about it: the value range over a time span for axis
 * scaling, a reference value scanning from a time, the values to show at a time, and whether a
 * mouse point hits the area. The constructor takes the time series, format definition and
 * ergonomic name from a ChartDataSource, and registers for name changes so the owning layer's
 * chart space is refreshed. draw, getLinesAt and hitTest each position a TimeSeriesIterator at the
 * last item at or before a time, read that item's time into a DateTime through seekTo, and step
 * past undefined (NaN) values. Two inner algorithms, ExtremesFinder and
 * RelativeStrengthReferenceValueFinder, are handed items by their base classes and read the plot's
 * field. dispose releases the time series, format definition and name, so no other method may run
 * after it.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.SourceAndFieldErgonomicName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.ForEachDataItemAlgorithm;
import com.lanvofen.jmaf.charts.ForSomeOfDataItemsAlgorithm;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.SimpleOrnamentProvider;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObjectWithSettableZOrder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.study.FunctionStudy;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Geometry;
import com.lanvofen.util.awt.ThickLine;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

/**
 * AreaPlot plots a series' field's values over the time axis.
 *
 */
public final class AreaPlot
        extends SimplePlotBase
        implements ErgonomicNameListener, VisualObjectWithSettableZOrder, DbgDisposable
{
    /**
     * Supplies the FormatDefinition used to format values in getLinesAt and in the scale ornament;
     * dispose disposes it and sets it to null.
     */
    private LiveFormatDef formatDef;

    /**
     * Name built from the data source and field; the constructor registers this plot as its
     * listener, and dispose removes that listener before disposing the name.
     */
    private ErgonomicName ergonomicName;

    /**
     * Series read by every drawing, scaling and lookup method; it is null once dispose has run.
     */
    private TimeSeries timeSeries;

    /**
     * Array most recently built by getLinesAt; each call replaces it and returns it, so the caller
     * holds the same array that is stored here.
     */
    private DataViewLine dataViewLines[];

    /**
     * Stays -1 until setZOrderPreference stores another value.
     */
    private int zOrder = -1;

    private ChartDataSource dataSource;

    /**
     * Builds a new VerticalScaleOrnament on each getVerticalScaleOrnament call.
     */
    private SimpleOrnamentProvider ornamentProvider = new SimpleOrnamentProvider();

    /**
     * @see #getOwner
     */
    private LayerObject owner2;

    /**
     * Requires a non-null owner and field, though these are only checked when
     * Debug.parametersChecked is set; the four-argument constructor adds a colour on top of this
     * setup.
     */
    public AreaPlot(ChartDataSource dataSource_, LayerObject owner, TimeSeriesField field)
    {
        super(dataSource_.getTimeSeries(), owner, field, false);

        DbgLeakHook.create(this);

        if (Debug.parametersChecked)
        {
            Debug.requireTrue(owner != null);
            Debug.requireTrue(field != null);
        }

        this.dataSource = dataSource_;
        this.owner2 = owner;
        this.timeSeries = dataSource_.getTimeSeries();
        this.formatDef = dataSource_.getFormatDef();
        this.ergonomicName = new SourceAndFieldErgonomicName(dataSource_, field);
        // Once registered, a name change calls onErgonomicNameChanged, which refreshes the layer's
        // chart space.
        this.ergonomicName.addErgonomicNameListener(this);
    }

    public AreaPlot(ChartDataSource dataSource_, LayerObject owner,
            TimeSeriesField field, Color color)
    {
        // Runs the full three-argument setup first, so the colour is the only extra state this
        // constructor adds.
        this(dataSource_, owner, field);

        if (Debug.parametersChecked)
        {
            Debug.requireTrue(color != null);
        }

        setColor(color);
    }

    public final ChartDataSource getDataSource()
    {
        return dataSource;
    }

    /**
     * @return the LayerObject that owns the Area.
     */
    public final LayerObject getOwner()
    {
        return this.owner2;
    }

    /**
     * Updates minimum and maximim of a min max finder with a range that impacts this
     * object.
     */
    public final void updateMinMax(MinMaxFinder finder, DateTime rangeStart, DateTime rangeEnd)
    {
        // ExtremesFinder without a base offers each item's raw field value in the range to both
        // updateMin and updateMax.
        new ExtremesFinder(finder).forEachInRange(rangeStart, rangeEnd, this.timeSeries);

        double min = finder.getMin();
        double max = finder.getMax();

        // When min equals max there is no range to pad, and the finder is left as the scan left
        // it.
        if (min != max)
        {
            // Each bound is placed 105% of the range away from the opposite end, which pads 5% on
            // each side: min 10 and max 20 give range 10, so 20.5 is offered as the maximum and
            // 9.5 as the minimum.
            double range = max - min;
            finder.updateMax(min + range * 1.05);
            finder.updateMin(max - range * 1.05);
        }
    }

    /**
     * The same as updateMinMax, but "base" is used to convert value to percent change.
     */
    public final void updateMinMax(MinMaxFinder finder, DateTime rangeStart, DateTime rangeEnd,
            double base)
    {
        // Same scan, but every value is first turned into percent change from base, so both the
        // finder and the padding below work in percent.
        new ExtremesFinder(finder, base).forEachInRange(rangeStart, rangeEnd, this.timeSeries);

        double min = finder.getMin();
        double max = finder.getMax();

        if (min != max)
        {
            double range = max - min;
            finder.updateMax(min + range * 1.05);
            finder.updateMin(max - range * 1.05);
        }
    }

    /**
     * @return NaN if there is no value found scanning to the right of exactTimestamp.
     */
    public final double getValueAt(ConstDateTime exactTimestamp)
    {
        // The finder stops at the first item whose value is neither NaN nor zero; if the scan ends
        // without one, its result stays NaN.
        RelativeStrengthReferenceValueFinder referenceValueFinder =
            new RelativeStrengthReferenceValueFinder();

        referenceValueFinder.forSomeFrom(exactTimestamp, this.timeSeries);

        return referenceValueFinder.getResult();
    }

    public final void draw(Graphics g, XCoordinateMapper xCoordinateMapper,
            YCoordinateMapper yCoordinateMapper, ConstDateTime rangeStart, ConstDateTime rangeEnd,
            BarWidthSupplier2 barWidthSupplier, FormatDefinition formatDef, int style,
            Color spreadParentColor, Color spreadChildColor)
    {
        // Returns without drawing when the plot's field is not among the series' fields.
        if (!ArrayUtil.containsElement(this.timeSeries.getFields(), getField()))
        {
            return;
        }

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Each visited item's time is loaded into t through seekTo; the range checks below compare
        // t with rangeStart and rangeEnd.
        DateTime t = new DateTime();

        // Starts at the last item at or before rangeStart, so the area begins at or just left of
        // the visible range.
        TimeSeriesIterator dataIt = timeSeries.getSmallerOrEqualIterator(rangeStart);

        dataIt.seekTo(t);

        // don't draw 'next' bar
        if (getLayer().getChartSpace().getChartProperties().getStretchPeriod() ==
                StretchPeriod.none)
        {
            // With stretch period none and an item exactly on rangeStart, stepping back one item
            // makes the polygon begin at the item before it.
            if (t.millis == rangeStart.millis)
            {
                dataIt.moveBackward();
            }
        }

        TimeSeriesField field = getField();

        // rewind to the first non-undefined item before range start
        for (int i = 100; !dataIt.isAtHead() && Double.isNaN(dataIt.getDoubleValue(field)); i--)
        {
            // The counter starts at 100 and drops on each pass, so at most 100 backward steps are
            // taken over undefined values; a longer NaN run stops on a NaN item, which the next
            // block handles.
            if (i == 0) // dud data... avoid getting caught in the Double.NaN loop.
            {
                break;
            }

            dataIt.moveBackward();
        }

        // Reloads t with the time of the item the rewind stopped on.
        dataIt.seekTo(t);

        // We've stopped either at head or at valid y-value.
        if (dataIt.isAtHead() || Double.isNaN(dataIt.getDoubleValue(field)))
        {
            // Moves forward to the first defined value, returning without drawing if data runs out
            // or if an undefined item lies past rangeEnd.
            while (true)
            {
                if (!dataIt.moveForward())
                {
                    return; // no more data
                }
                dataIt.seekTo(t);
                double firstValidYValue = dataIt.getDoubleValue(field);
                if (!Double.isNaN(firstValidYValue))
                {
                    break;
                }
                if (t.millis > rangeEnd.millis)
                {
                    return; // no valid data in range.
                }
            }
        }

        // A point's x is the item's x plus half its bar width, the centre of its bar; like every
        // coordinate here, it is clamped to ±3000.
        int lastX = clampCoordinate(xCoordinateMapper.dateToX(t) +
                BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(t) / 2));

        int lastY = clampCoordinate(yCoordinateMapper.valueToY(
                dataIt.getDoubleValue(field)));

        // Styles 2 and 3 outline the area with 4-wide lines in spreadParentColor; other styles
        // outline it in the darker plot colour.
        boolean thickLines = style == 3 || style == 2;

        boolean thinLines = style == 3;

        // Style 4 draws in XOR mode against spreadChildColor, and paint mode is restored at the
        // end of draw.
        if (style == 4)
        {
            g.setXORMode(spreadChildColor);
        }

        // Tracks the largest y pixel of any point, the lowest point on screen because AWT y grows
        // downward; the gradient reaches the plot colour at this height.
        int yMaxHeight = 0;

        // The y pixel of value 0.0 is the base line that the area is filled down to.
        int zeroCoordinate = clampCoordinate(yCoordinateMapper.valueToY(0.0));

        Color graphPolyColor = getColor();
        // Style 5 swaps in a printer-friendly colour, which also changes the darker outline colour
        // derived from it.
        if (style == 5)
        {
            graphPolyColor = PrintUtils.toPrinterFriendlyColor(graphPolyColor);
        }
        Color gradientBottomColor = graphPolyColor.darker();

        // The polygon opens with a point on the zero line below the first point, then the first
        // point itself, so the left edge rises straight from the base line.
        Polygon graphPoly = new Polygon();
        graphPoly.addPoint(lastX, zeroCoordinate);
        graphPoly.addPoint(lastX, lastY);

        // Each pass adds a point only for an item with a defined value, so NaN items add nothing
        // and the area spans such gaps in a straight line. The loop ends after the first item
        // whose time is not before rangeEnd, so the last point may lie just right of the range.
        while (true)
        {
            int barWidth = barWidthSupplier.barWidthFor(t);
            Debug.assertTrue(barWidth > 0);
            double yValue = dataIt.getDoubleValue(field);
            if (!Double.isNaN(yValue))
            {
                int y = clampCoordinate(yCoordinateMapper
                        .valueToY(yValue));

                int usefulBarWidth =
                    BarWidthCalculator.getUsefulBarWidth(barWidth);

                int barWidthHalf = usefulBarWidth / 2;

                int x = xCoordinateMapper.dateToX(t);

                x += barWidthHalf;

                x = clampCoordinate(x);

                graphPoly.addPoint(x, y);

                lastX = x;
                lastY = y;
                yMaxHeight = Math.max(y, yMaxHeight);
            }

            if (t.millis < rangeEnd.millis)
            {
                if (!dataIt.moveForward())
                {
                    // end of data: close the outline down to the zero line
                    g.setColor(gradientBottomColor);
                    g.drawLine(lastX, lastY, lastX, zeroCoordinate);
                    break;
                }
            }
            else
            {
                break;
            }

            // Loads the new item's time into t for the bar width and the rangeEnd check on the
            // next pass.
            dataIt.seekTo(t);

        }

        // Closing point on the zero line under the last point; fillPolygon joins it back to the
        // first point along the base line.
        graphPoly.addPoint(lastX, zeroCoordinate);

        // The gradient runs from graphPolyPaintColor at the top to the plot colour at the bottom;
        // style 5 uses border gray and white instead.
        Color graphPolyGraphicsColor = getColor();
        Color graphPolyPaintColor = Color.WHITE;
        if (style == 5)
        {
            graphPolyGraphicsColor = PrintUtils.borderGray1;
            graphPolyPaintColor = Color.WHITE;
        }
        else
        {
            Layer layer = getLayer();
            if (layer != null)
            {
                // With a layer, the top colour is the layer background, so the fill fades into the
                // chart background toward y 0.
                graphPolyPaintColor = layer.getBackground();
            }
            else
            {
                // Without a layer the top colour stays white unless the plot colour is very light:
                // red 255, green 255, blue 100 sum to 610, above 600, so the gradient starts from
                // black instead.
                int redPlusGreenPlusBlue =
                    graphPolyGraphicsColor.getRed() +
                    graphPolyGraphicsColor.getGreen() +
                    graphPolyGraphicsColor.getBlue();
                if (redPlusGreenPlusBlue > 600)
                {
                    graphPolyPaintColor = Color.BLACK;
                }
            }
        }

        // Both x values are 0, so the gradient is vertical; because it is acyclic, pixels above y
        // 0 take the top colour and pixels below yMaxHeight - 1 take the plot colour.
        GradientPaint gradientPaint = new GradientPaint(0, 0, graphPolyPaintColor,
            0, yMaxHeight - 1, graphPolyGraphicsColor, false);
        ((Graphics2D) g).setPaint(gradientPaint);

        g.fillPolygon(graphPoly);

        int lineWidth = 4;

        // Outlines the edge between each pair of consecutive polygon points, including the
        // vertical edges at both ends, but not the closing edge along the zero line.
        for (int i = 1; i < graphPoly.npoints; i++)
        {
            int x1 = graphPoly.xpoints[i - 1];
            int y1 = graphPoly.ypoints[i - 1];
            int x2 = graphPoly.xpoints[i];
            int y2 = graphPoly.ypoints[i];

            if (thickLines)
            {
                g.setColor(spreadParentColor);
                ThickLine.drawThickLine(g, x1, y1, x2, y2, lineWidth);
            }
            else
            {
                g.setColor(gradientBottomColor);  // For the background line under the polygon !
                if (thinLines)
                {
                    ThickLine.drawThickLine(g, x1, y1, x2, y2, 2);
                }
                else
                {
                    g.drawLine(x1, y1, x2, y2);
                }
            }
        }

        if (style == 4)
        {
            g.setPaintMode();
        }
    }

    /**
     * Maps the input value to a reasonable output range supplied by Java
     * Graphics classes.
     */
    private static int clampCoordinate(int coord)
    {
        // Coordinates beyond ±3000 are pinned: 5000 becomes 3000 and -4000 becomes -3000, while
        // values in between pass through unchanged.
        int maxCoord = 3000;
        int minCoord = -maxCoord;

        if (coord < minCoord)
        {
            coord = minCoord;
        }
        else if (coord > maxCoord)
        {
            coord = maxCoord;
        }
        return coord;
    }

    /**
     * Called through the listener registered in the constructor; nothing is refreshed until a
     * layer has been set.
     */
    public final void onErgonomicNameChanged(ErgonomicName ergonomicName)
    {
        if (getLayer() != null) // plots may not have a layer set yet.
        {
            getLayer().refreshChartSpace();
        }
    }

    public final VerticalScaleOrnament getVerticalScaleOrnament()
    {
        // Each call makes a new ornament from the current colour, field and format definition.
        return ornamentProvider.createOrnament(this, getColor(),
                timeSeries, getField(), formatDef.getFormatDefinition());
    }

    /**
     * Frees resources used by this object.
     */
    @Override
    public final void dispose()
    {
        // The listener is removed before the name is disposed, and super.dispose runs last, after
        // this object's own fields are cleared.
        timeSeries.dispose();
        timeSeries = null;

        formatDef.dispose();
        formatDef = null;

        ergonomicName.removeErgonomicNameListener(this);
        ergonomicName.dispose();
        ergonomicName = null;

        super.dispose();
    }

    public final boolean isDisposed()
    {
        // True only when dispose has nulled all three fields.
        return timeSeries == null && formatDef == null &&
               ergonomicName == null;
    }

    public final DataViewLine[] getLinesAt(ConstDateTime t)
    {
        // Looks up the last item at or before t and loads its time into itemTime.
        TimeSeriesIterator dataIt = timeSeries.getSmallerOrEqualIterator(t);
        DateTime itemTime = new DateTime();
        dataIt.seekTo(itemTime);

        // values are only shown for an item exactly at t
        boolean noValue = dataIt.isAtHead() || itemTime.millis != t.millis;

        // Raw data at any aggregation other than tick gets four price lines; everything else gets
        // a single line for the plot's field.
        if (owner2 instanceof RawDataLayerObject &&
            owner2.getLayer().getChartSpace().getChartProperties().getAggregation() !=
            Aggregation.tick)
        {
            RawDataLayerObject rawDataLayerObject = (RawDataLayerObject) owner2;
            boolean platts = rawDataLayerObject.isPlatts();

            // Platts data lists midpoint, high, low and close in that order; other raw data lists
            // open, high, low and close.
            if (platts)
            {
                double high = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.high);

                double low = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.low);

                double close = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.close);

                double midpoint = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.midpoint);

                FormatDefinition formatDef = this.formatDef.getFormatDefinition();

                Color color = getColor();

                if (owner2 instanceof RawDataLayerObject)
                {
                    rawDataLayerObject = (RawDataLayerObject) owner2;
                    if (rawDataLayerObject.isPlatts())
                    {
                        dataViewLines = new DataViewLine[4];

                        for (int i = 0; i < dataViewLines.length; i++)
                        {
                            dataViewLines[i] = new DataViewLine();
                            dataViewLines[i].setLayerObject(owner2);
                        }

                        dataViewLines[0].setLineParts(
                                getPrefix(),
                                StandardActiveFields.midpoint.getDisplayName(),
                                formatDef.format(midpoint),
                                getLayer().getBackground(),
                                color);
                        dataViewLines[1].setLineParts(
                                getPrefix(),
                                StandardActiveFields.high.getDisplayName(),
                                formatDef.format(high),
                                getLayer().getBackground(),
                                color);
                        dataViewLines[2].setLineParts(
                                getPrefix(),
                                StandardActiveFields.low.getDisplayName(),
                                formatDef.format(low),
                                getLayer().getBackground(),
                                color);
                        // The fourth line is labelled "Index" instead of the close display name
                        // when the owner reports that it lacks primary price data.
                        String label = rawDataLayerObject.lacksPrimaryPriceData()
                                ? "Index"
                                : StandardActiveFields.close.getDisplayName();
                        dataViewLines[3].setLineParts(
                                getPrefix(),
                                label, formatDef.format(close),
                                getLayer().getBackground(),
                                color);
                    }
                }
            }
            else
            {
                double open = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.open);

                double high = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.high);

                double low = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.low);

                double close = noValue ? Double.NaN : dataIt.getDoubleValue(StandardFields.close);

                FormatDefinition formatDef = this.formatDef.getFormatDefinition();

                Color color = getColor();

                dataViewLines = new DataViewLine[4];

                for (int i = 0; i < dataViewLines.length; i++)
                {
                    dataViewLines[i] = new DataViewLine();
                    dataViewLines[i].setLayerObject(owner2);
                }

                dataViewLines[0].setLineParts(
                        getPrefix(),
                        StandardActiveFields.open.getDisplayName(),
                        formatDef.format(open),
                        getLayer().getBackground(),
                        color);
                dataViewLines[1].setLineParts(
                        getPrefix(),
                        StandardActiveFields.high.getDisplayName(),
                        formatDef.format(high),
                        getLayer().getBackground(),
                        color);
                dataViewLines[2].setLineParts(
                        getPrefix(),
                        StandardActiveFields.low.getDisplayName(),
                        formatDef.format(low),
                        getLayer().getBackground(),
                        color);
                dataViewLines[3].setLineParts(
                        getPrefix(),
                        StandardActiveFields.close.getDisplayName(),
                        formatDef.format(close),
                        getLayer().getBackground(),
                        color);
            }

            return dataViewLines;
        }
        else
        {
            String strVal;

            // Int fields print as plain integers, and both a missing item and an undefined int
            // (Price.isDefined false) give an empty string; other fields go through the format
            // definition, with NaN when no item lies at t.
            if (getField().getFieldClass() == int.class)
            {
                if (noValue)
                {
                    strVal = "";
                }
                else
                {
                    int intVal = dataIt.getIntValue(getField());
                    if (Price.isDefined(intVal))
                    {
                        strVal = Integer.toString(intVal);
                    }
                    else
                    {
                        strVal = "";
                    }
                }
            }
            else
            {
                FormatDefinition formatDef = this.formatDef.getFormatDefinition();
                strVal = formatDef.format(noValue ? Double.NaN : dataIt.getDoubleValue(getField()));
            }

            Color color = getColor();

            dataViewLines = new DataViewLine[1];
            dataViewLines[0] = new DataViewLine();
            dataViewLines[0].setLayerObject(owner2);
            String name = StandardActiveFields.last.getDisplayName();
            // The label is the "last" display name for the layer's main object, "Value" when that
            // main object is a FunctionStudy, and the ergonomic short name for any other object in
            // the layer.
            if (owner2 != owner2.getLayer().getMainLayerObject())
            {
                name = ergonomicName.getShortName();
            }
            else if (owner2 instanceof FunctionStudy)
            {
                name = "Value";
            }
            dataViewLines[0].setLineParts(
                    getPrefix(),
                    name,
                    strVal,
                    getLayer().getBackground(),
                    color);
            return dataViewLines;
        }
    }

    /**
     * Uses a heuristic to test whether the y coordinate is close enough
     * to the line representing the plot's value for the given xCoordinateMapper.
     */
    public final boolean hitTest(int xCoord, int yCoord, XCoordinateMapper xCoordinateMapper,
            YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barWidthSupplier,
            FormatDefinition formatDef)
    {
        DateTime t = new DateTime();
        // stepX is the x returned for the step nearest xCoord, and t receives that step's time.
        int stepX = xCoordinateMapper.stepToX(xCoord, t); // t set to value nearest to xCoord

        TimeSeriesField field = getField();
        TimeSeriesIterator dataIt = timeSeries.getSmallerOrEqualIterator(t);

        // rewind to first non-undefined item in the curve
        for (int i = 100; !dataIt.isAtHead() && Double.isNaN(dataIt.getDoubleValue(field)); i--)
        {
            // As in draw, at most 100 backward steps are taken over undefined values.
            if (i == 0) // dud data... avoid getting caught in the Double.NaN loop.
            {
                break;
            }
            dataIt.moveBackward();
        }

        // With no defined value found, nothing is hit.
        if (dataIt.isAtHead() || Double.isNaN(dataIt.getDoubleValue(field)))
        {
            return false;  // no data in range
        }

        // The hit test uses the straight piece of the top edge between two neighbouring defined
        // items, from startTime/startValue to endTime/endValue.
        DateTime startTime = new DateTime(); // start of current curve segment
        DateTime endTime = new DateTime(); // end of curve segment that includes xCoord

        double startValue;
        double endValue;

        dataIt.seekTo(startTime);
        startValue = dataIt.getDoubleValue(field);
        endValue = startValue;

        // When the found item lies before t, the segment runs from that item to the next item
        // whose value Price.isValid accepts; false is returned if data ends first.
        if (startTime.millis < t.millis)
        {
            do // advance to first defined value
            {
                if (!dataIt.moveForward())
                {
                    return false;
                }
            }
            while (!Price.isValid(dataIt.getDoubleValue(field)));

            dataIt.seekTo(endTime);
            endValue = dataIt.getDoubleValue(field);
        }
        else
        {
            // When the item lies exactly at t, the side of its bar centre picks the segment. For
            // example, stepX 200 with a useful width of 10 gives a centre of 205, so an xCoord of
            // 203 picks the segment from the previous defined item, while 207 picks the segment to
            // the next valid item.
            int barWidth = barWidthSupplier.barWidthFor(startTime);

            int usefulBarWidth =
                BarWidthCalculator.getUsefulBarWidth(barWidth);
            int barWidthHalf = usefulBarWidth / 2;

            int startTimeX = stepX + barWidthHalf;

            if (xCoord <= startTimeX)
            {
                endTime.setTo(startTime);

                do   // find value for segement that starts immediately to left of startTime
                {
                    dataIt.moveBackward();
                }
                while (!dataIt.isAtHead() && Double.isNaN(dataIt.getDoubleValue(field)));
                // Reaching the head means there is no defined item to the left, so nothing is hit.
                if (dataIt.isAtHead())
                {
                    return false;
                }
                dataIt.seekTo(startTime);
                startValue = dataIt.getDoubleValue(field);
            }
            else  // find value for segment that starts immediately at, or to the left of endTime
            {
                do
                {
                    if (!dataIt.moveForward())
                    {
                        return false;
                    }
                }
                while (!Price.isValid(dataIt.getDoubleValue(field)));
                dataIt.seekTo(endTime);
                endValue = dataIt.getDoubleValue(field);
            }
        }

        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(startTime.millis < endTime.millis);
            Debug.assertTrue(startTime.millis <= t.millis && t.millis <= endTime.millis);
            Debug.assertTrue(Price.isValid(startValue) && Price.isValid(endValue));
        }

        // Both segment ends use the bar-centre x, the same place draw puts its points.
        int startX = xCoordinateMapper.dateToX(startTime);
        int barWidth = barWidthSupplier.barWidthFor(startTime);

        int usefulBarWidth = BarWidthCalculator.getUsefulBarWidth(barWidth);
        int barWidthHalf = usefulBarWidth / 2;

        startX += barWidthHalf;

        int endX = xCoordinateMapper.dateToX(endTime);
        barWidth = barWidthSupplier.barWidthFor(endTime);

        usefulBarWidth = BarWidthCalculator.getUsefulBarWidth(barWidth);
        barWidthHalf = usefulBarWidth / 2;

        endX += barWidthHalf;

        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(startX <= xCoord && xCoord <= endX);
        }

        int startY = yCoordinateMapper.valueToY(startValue);
        int endY = yCoordinateMapper.valueToY(endValue);

        Polygon areaPoly = new Polygon();
        // The area is tested as four points from the base line up to the segment, widened by one
        // pixel on each side.
        int zeroY = yCoordinateMapper.valueToY(0.0);
        areaPoly.addPoint(startX - 1, zeroY);   // account for the fact fillPolygon fills to the right of *
        areaPoly.addPoint(startX - 1, startY);  // Because the right bottom point is not included

        areaPoly.addPoint(endX + 1, endY);      // *
        areaPoly.addPoint(endX + 1, zeroY);     // *

        if (!areaPoly.contains(xCoord, yCoord)) // we must also check the the sloping top edge too
        {
            // A point outside the filled shape still counts as a hit if Geometry.isNearSegment
            // places it near the top edge.
            boolean contains =
                Geometry.isNearSegment(xCoord, yCoord, startX, startY,
                        endX, endY, false, false, 4);

            if (!contains)
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int getZOrderPreference()
    {
        return zOrder;
    }

    /**
     * Stores the value that getZOrderPreference returns.
     */
    public final void setZOrderPreference(int zOrder)
    {
        this.zOrder = zOrder;
    }

    @Override
    public final PropertyEditor getPropertyEditor()
    {
        // Each call builds a new property panel bound to this plot.
        return new AreaPlotPropertyPanel(this);
    }

    @Override
    public final boolean matches(Plot item)
    {
        // For another AreaPlot, this copies its colour and field into this plot before returning
        // true, so a match also changes this plot; any other plot returns false and leaves this
        // plot unchanged.
        if (item instanceof AreaPlot)
        {
            AreaPlot areaPlot = (AreaPlot) item;

            setColor(areaPlot.getColor());
            setField(areaPlot.getField());
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns null after dispose.
     */
    protected final TimeSeries getTimeSeries()
    {
        return timeSeries;
    }

    /**
     * Used by the AreaPlot to derive upper and lower bounds for the data
     * series.
     *
     */
    final class ExtremesFinder
            extends ForEachDataItemAlgorithm
    {
        private final MinMaxFinder finder;

        private final TimeSeriesField field;

        /**
         * NaN means values go to the finder unchanged; any other value is the base for percent
         * change.
         */
        private final double base;

        ExtremesFinder(MinMaxFinder finder_, double base_)
        {
            // The outer plot's field is read once at construction, so a later setField does not
            // affect this finder.
            this.field = getField();
            this.finder = finder_;
            this.base = base_;
        }

        ExtremesFinder(MinMaxFinder finder_)
        {
            this.field = getField();
            this.finder = finder_;
            this.base = Double.NaN;
        }

        @Override
        protected final void processItem(TimeSeriesIterator it)
        {
            // Each value, converted if a base is set, is offered as both a minimum and a maximum
            // candidate.
            double val = it.getDoubleValue(field);

            finder.updateMin(toPercentChange(val));
            finder.updateMax(toPercentChange(val));
        }

        private double toPercentChange(double val)
        {
            if (Double.isNaN(base))
            {
                return val;
            }
            else
            {
                // With base 50, a value of 55 gives (1.1 - 1) * 100 = 10, and a value of 45 gives
                // -10.
                return (val / this.base - 1.0) * 100.0;
            }
        }
    }

    /**
     * Finds the first defined, non-zero value of the plot's field.
     *
     */
    final class RelativeStrengthReferenceValueFinder
            extends ForSomeOfDataItemsAlgorithm
    {
        private final TimeSeriesField field;

        /**
         * Stays NaN until processItem accepts a value.
         */
        private double result = Double.NaN;

        final double getResult()
        {
            return result;
        }

        RelativeStrengthReferenceValueFinder()
        {
            // The outer plot's field is read once at construction.
            field = getField();
        }

        @Override
        protected final boolean processItem(TimeSeriesIterator it)
        {
            double val = it.getDoubleValue(field);
            if (Double.isNaN(val))
            {
                // Returning true moves the scan on to the next item, so NaN items are skipped.
                return true;
            }

            if (val == 0.0)    // Check for divide by zero.
            {
                return true;
            }

            // Keeps the first value that is neither NaN nor zero; returning false stops the scan
            // there.
            result = val;
            return false;  // done.
        }
    }

}
