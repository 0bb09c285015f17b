/*
 * Draws a price series as one bar per data item and answers the chart's queries about it: value
 * ranges for vertical scaling, a reference close, the text lines shown for a time, and pointer
 * snapping and hit testing. The constructor takes the series and the format from the
 * ChartDataSource. Each query then opens an iterator on that series with getSmallerOrEqualIterator
 * and reads the high, low, open, close and midpoint fields of the item it lands on. draw walks the
 * items from from to to, works out each bar's pixel rows and colour, and hands them to the
 * abstract drawBar that subclasses implement. When the owner is a RawDataLayerObject whose
 * isPlatts() is true, draw and getLinesAt rebuild missing open or close values from the midpoint.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.ForEachDataItemAlgorithm;
import com.lanvofen.jmaf.charts.ForSomeOfDataItemsAlgorithm;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.SimpleOrnamentProvider;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.VisualObjectWithStandardProperties;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Subclasses supply only drawBar; draw, the min/max and value queries, getLinesAt, snap, hitTest
 * and dispose are final here.
 */
public abstract class CommonPlotBase extends VisualObjectWithStandardProperties implements Plot, Snapable, DbgDisposable {

    private final LayerObject    owner;
    private TimeSeries           series;
    private LiveFormatDef        formatDef;

    /**
     * Four text lines for getLinesAt, one per displayed value; the constructor binds each one to
     * the owner layer.
     */
    private DataViewLine []      dataLines = new DataViewLine[4];
    private SimpleOrnamentProvider ornamentProvider = new SimpleOrnamentProvider();

    private ChartDataSource      dataSource;

    /**
     * Shared zero-length result of getControlPoints, so the plot reports no control points without
     * allocating on each call.
     */
    private static final ConstControlPoint []    emptyControlPoints = new ConstControlPoint[0];

    private static final Logger  log = Logger.getLogger(CommonPlotBase.class);

    /**
     * Both arguments must be non-null. The checks run only when Debug.parametersChecked is set;
     * otherwise a null dataSource fails at getTimeSeries.
     */
    public CommonPlotBase(ChartDataSource dataSource, LayerObject owner) {
        DbgLeakHook.create(this);
        if(Debug.parametersChecked) {
            Debug.requireTrue(dataSource != null);
            Debug.requireTrue(owner != null);
        }

        this.dataSource = dataSource;
        this.owner = owner;
        // series and formatDef are cached here and released by dispose, so the plot owns them from
        // this point on.
        series = dataSource.getTimeSeries();
        formatDef = dataSource.getFormatDef();

        for(int i=0; i < dataLines.length; i++) {
            dataLines[i] = new DataViewLine();
            dataLines[i].setLayerObject(this.owner);
        }
    }

    public ChartDataSource getDataSource() {
        return dataSource;
    }

    public LayerObject getOwner() {
        return owner;
    }

    /**
     * Returns the first close that is neither NaN nor zero which
     * RelativeStrengthReferenceValueFinder meets when forSomeFrom walks the series from time, or
     * NaN if it meets none.
     */
    public final double getValueAt(ConstDateTime time) {
        RelativeStrengthReferenceValueFinder referenceFinder;

        referenceFinder = new RelativeStrengthReferenceValueFinder();
        referenceFinder.forSomeFrom(time, series);
        return referenceFinder.getResult();
    }

    /**
     * Feeds the open, high, low and close of each item between from and to into finder as absolute
     * prices.
     */
    public final void updateMinMax(MinMaxFinder finder, DateTime from, DateTime to) {
        ExtremesFinder   extremes;

        extremes = new ExtremesFinder(finder);
        extremes.forEachInRange(from, to, series);
    }

    /**
     * Same walk as above, but each value is first turned into a percent change against
     * initialValue; a NaN initialValue gives absolute prices.
     */
    public final void updateMinMax(MinMaxFinder finder, DateTime from, DateTime to, double initialValue) {
        ExtremesFinder   extremes;

        extremes = new ExtremesFinder(finder, initialValue);
        extremes.forEachInRange(from, to, series);

    }

    public final void draw(Graphics g, XCoordinateMapper xMapper, YCoordinateMapper yMapper,
                           ConstDateTime from, ConstDateTime to, BarWidthSupplier2 barWidthSupplier, FormatDefinition fmt, int drawingStyle,
                           Color defaultBarColor, Color selectedBarColor)
    {
        TimeSeriesField closeField;
        TimeSeriesField openField = null;
        double           prevClose;
        double           open;
        double           highest;
        double           lowest;
        double           close;
        double           midpoint;
        TimeSeriesIterator  iterator;
        int              barWidth;
        TimeSeriesField [] fields;
        boolean          fill;
        boolean          rubberBand;
        int              destX;
        int              yHigh;
        int              yLow;
        int              yOpen;
        int              yClose;
        DateTime         cursor;
        int              barOutset;
        int              barShift;
        int              usefulBarWidth;

        if(Debug.parametersChecked) {
            Debug.requireTrue(g != null);
            Debug.requireTrue(xMapper != null);
            Debug.requireTrue(yMapper != null);
            Debug.requireTrue(from != null);
            Debug.requireTrue(to != null);
            Debug.requireTrue(from.millis <= to.millis);
        }

        if(Debug.assertsEnabled) {
            Debug.assertTrue(g != null);
            Debug.assertTrue(yMapper != null);
        }

        // A bar needs both high and low, so without either field nothing is drawn. Open is
        // optional, and close falls back to the midpoint field when the series has no close field.
        fields = series.getFields();

        if( !ArrayUtil.containsElement(fields, StandardFields.high) ||
            !ArrayUtil.containsElement(fields, StandardFields.low) )
        {
            return;
        }

        if(ArrayUtil.containsElement(fields, StandardFields.open)) {
            openField = StandardFields.open;
        }

        closeField = null;

        if(ArrayUtil.containsElement(fields, StandardFields.close)) {
            closeField = StandardFields.close;
        }
        else if(ArrayUtil.containsElement(fields, StandardFields.midpoint)) {
            closeField = StandardFields.midpoint;
        }

        // seekTo writes the time of the item under the iterator into cursor; cursor then tracks
        // the current bar through the loop.
        cursor = new DateTime();
        iterator = series.getSmallerOrEqualIterator(from);
        iterator.seekTo(cursor);

        // Case of an item exactly at from: the close of the item before it becomes prevClose, and
        // the iterator moves back onto the from item so drawing starts there.
        if(cursor.millis >= from.millis && !iterator.isAtHead()) {
            iterator.moveBackward();
            if(iterator.isAtHead()) {
                prevClose = Double.NaN;
            }
            else {
                prevClose = closeField != null ? iterator.getDoubleValue(closeField) : Double.NaN;
            }
            iterator.moveForward();
        }
        else {
            // Otherwise the iterator is on the last item before from, or at the head. That item's
            // close is the previous close and the first bar is the next item; if there is no next
            // item, nothing is in range.
            if(iterator.isAtHead() || closeField == null) {
                prevClose = Double.NaN;
            }
            else {
                prevClose = iterator.getDoubleValue(closeField);
            }

            if(!iterator.moveForward()) {
                return;
            }
            iterator.seekTo(cursor);

            // With no earlier close, the first bar's open stands in, so its close-versus-previous
            // comparison is made against its own open.
            if(Double.isNaN(prevClose) && openField != null) {
                prevClose = iterator.getDoubleValue(StandardFields.open);
            }
        }

        // Styles 2 and 3 paint a background rectangle behind each bar. Style 4 draws in XOR mode
        // with selectedBarColor, so drawing the same bars twice restores the pixels; paint mode is
        // restored after the loop.
        fill = drawingStyle == 3 || drawingStyle == 2;
        rubberBand = drawingStyle == 4;

        if(rubberBand) {
            g.setXORMode(selectedBarColor);
        }

        // The loop ends when cursor passes to or the series has no further item; prevClose carries
        // the last drawn close into the next comparison.
        while(cursor.millis <= to.millis) {

            barWidth = barWidthSupplier.barWidthFor(cursor);
            Debug.assertTrue(barWidth > 0);

            highest = iterator.getDoubleValue(StandardFields.high);
            lowest = iterator.getDoubleValue(StandardFields.low);
            open = openField != null ? iterator.getDoubleValue(StandardFields.open) : Double.NaN;
            close = closeField != null ? iterator.getDoubleValue(closeField) : Double.NaN;
            // midpoint is read even when openField or closeField is absent, because the isPlatts()
            // branch below rebuilds open and close from it.
            midpoint = iterator.getDoubleValue(StandardFields.midpoint);

            // In isPlatts() mode the bar is re-based on the midpoint. If Price.isValid accepts
            // close, open and prevClose become the midpoint. Else, if it accepts open, that open
            // moves to close and open and prevClose become the midpoint. Otherwise close is the
            // midpoint. Example: midpoint 10 and an accepted close of 12 give open 10, prevClose
            // 10 and close 12, so both comparisons passed to drawBar are 1.
            if (((owner instanceof RawDataLayerObject) == true) && (((RawDataLayerObject) owner).isPlatts())) {
                if (Price.isValid(close)) {
                    open = midpoint;
                    prevClose = midpoint;
                } else if (Price.isValid(open)) {
                    close = open;
                    open = midpoint;
                    prevClose = midpoint;
                } else {
                    close = midpoint;
                }
            }

            if(open != Double.NaN && close != Double.NaN) {

                if(Debug.assertsEnabled) {
                    Debug.assertTrue(!(lowest > highest));
                    if(lowest > close) {
                        log.debug("Invalid low =" + lowest + " > close=" + close);
                    }
                    else if(close > highest) {
                        log.debug("Invalid high =" + highest + " < close =" + close);
                    }
                }

                // valueToY maps prices to pixel rows; the assertions below expect a higher price
                // to give a smaller or equal y.
                yHigh = yMapper.valueToY(highest);
                yLow = yMapper.valueToY(lowest);

                yOpen = yMapper.valueToY(open);
                yClose = yMapper.valueToY(close);

                if(Debug.assertsEnabled) {
                    Debug.assertTrue(Price.isUndefined(yHigh) || Price.isUndefined(yLow) || yHigh <= yLow);

                    if(lowest > open) {
                        log.debug("Invalid low =" + lowest + " > open=" + open);
                    }
                    else if(open > highest) {
                        log.debug("Invalid high =" + highest + " < open =" + open);
                    }
                }

                destX = xMapper.dateToX(cursor);

                usefulBarWidth = BarWidthCalculator.getUsefulBarWidth(barWidth);

                // barOutset is the part of the slot the bar itself does not use, and the fill
                // rectangle reaches that far above the high and below the low. Example: if
                // getUsefulBarWidth returned 5 for a width of 7, barOutset is 2, and with yHigh
                // 100 and yLow 140 the rectangle starts at row 98 and is 140 - 100 + 1 + 2 + 2 =
                // 45 pixels tall.
                barOutset = (barWidth - usefulBarWidth);
                barShift = destX;

                if(fill) {
                    g.setColor(defaultBarColor);
                    g.fillRect(barShift, yHigh-barOutset,
                                 barWidth,
                                 yLow - yHigh + 1 + barOutset + barOutset);
                }

                // Style 5 converts the plot colour with PrintUtils.toPrinterFriendlyColor; every
                // other style uses getColor() unchanged.
                g.setColor(drawingStyle != 5 ? getColor() : PrintUtils.toPrinterFriendlyColor(getColor()));

                // drawBar gets the close-versus-open and close-versus-previous-close signs from
                // compareValues rather than the raw prices.
                drawBar(g,
                        yOpen, compareValues(close, open),
                        compareValues(close, prevClose),
                        yHigh, yLow, yClose, destX, barWidth, drawingStyle);
            }

            if(!iterator.moveForward()) {
                break;
            }
            // Updated only after a successful move, so it holds the close of the bar just drawn
            // when the next bar is compared.
            prevClose = close;
            iterator.seekTo(cursor);
        }

        if(rubberBand) {
            g.setPaintMode();
        }
    }

    /**
     * Returns 1, 0 or -1 when f is greater than, equal to or less than s. A NaN makes both tests
     * false and yields -1; for example compareValues(NaN, 5) is -1.
     */
    private static int compareValues(double f, double s) {
        if(f > s) {
            return 1;
        }
        if(f == s) {
            return 0;
        }
        return -1;
    }

    /**
     * openY, yHigh, yLow and yClose are pixel rows, xDest is the left edge of the bar slot and
     * width is the full slot width; the two compare arguments are each 1, 0 or -1.
     */
    protected abstract void drawBar(Graphics g, int openY, int closeVsOpen, int closeVsPrevClose, int yHigh, int yLow, int yClose, int xDest, int width, int drawingStyle);

    /**
     * The scale ornament tracks the close field, even when draw falls back to the midpoint field.
     */
    public VerticalScaleOrnament getVerticalScaleOrnament() {
        return ornamentProvider.createOrnament(this, getDisplayColor(), series, StandardFields.close, formatDef.getFormatDefinition());
    }

    /**
     * Releases the cached series and format and sets both to null. It must run at most once,
     * because the assertion and the dispose calls expect both fields to be non-null.
     */
    public final void dispose() {

        if(Debug.assertsEnabled) {
            Debug.assertTrue(series != null && formatDef != null);
        }

        series.dispose();
        series = null;

        formatDef.dispose();
        formatDef = null;
    }

    /**
     * True only after dispose has nulled both fields.
     */
    public final boolean isDisposed() {
        return series == null && formatDef == null;
    }

    /**
     * Builds the four data-view lines for the item exactly at time; if the series has no item at
     * that time, every value is NaN and is formatted as such.
     */
    public final DataViewLine [] getLinesAt(ConstDateTime time) {
        TimeSeriesIterator  iterator;
        DateTime            cursor;
        boolean             empty;
        double              highest;
        double              lowest;
        double              open;
        double              close;
        double              midpoint;
        FormatDefinition    fmt;
        Color               color;

        // In isPlatts() mode the shared dataLines are filled in place with midpoint, high, low and
        // close, in that order, using getColor(); a later call overwrites lines a caller already
        // holds.
        if (owner instanceof RawDataLayerObject && ((RawDataLayerObject) owner).isPlatts()) {

            iterator = series.getSmallerOrEqualIterator(time);
            cursor = new DateTime();
            iterator.seekTo(cursor);

            // A value is shown only when the iterator is on a real item whose time equals time; an
            // earlier item found by getSmallerOrEqualIterator counts as empty.
            empty = iterator.isAtHead() || cursor.millis != time.millis;

            highest = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.high);
            lowest = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.low);
            open = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.open);
            close = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.close);
            midpoint = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.midpoint);

            fmt = formatDef.getFormatDefinition();
            color = getColor();

            boolean pseudolabel = false;
            if (owner instanceof RawDataLayerObject && ((RawDataLayerObject) owner).isPlatts()) {
                // When lacksPrimaryPriceData() is true, the fourth line is labelled Index instead
                // of the close field's display name. A missing close is shown from open when
                // Price.isValid accepts the open.
                pseudolabel = ((RawDataLayerObject) owner).lacksPrimaryPriceData();
                if (Double.isNaN(close) && Price.isValid(open)) {
                    close = open;
                }
            }

            this.dataLines[0].setLineParts(getPrefix(),
                                           StandardActiveFields.midpoint.getDisplayName(),
                                           fmt.format(midpoint),
                                           getLayer().getBackground(),
                                           color);

            this.dataLines[1].setLineParts(getPrefix(),
                                           StandardActiveFields.high.getDisplayName(),
                                           fmt.format(highest),
                                           getLayer().getBackground(),
                                           color);

            this.dataLines[2].setLineParts(getPrefix(),
                                           StandardActiveFields.low.getDisplayName(),
                                           fmt.format(lowest),
                                           getLayer().getBackground(),
                                           color);

            this.dataLines[3].setLineParts(getPrefix(),
                                           pseudolabel ? "Index" : StandardActiveFields.close.getDisplayName(),
                                           fmt.format(close),
                                           getLayer().getBackground(),
                                           color);

            return this.dataLines;
        } else {
            // This path shows open, high, low and close, using getDisplayColor() rather than
            // getColor().
            iterator = series.getSmallerOrEqualIterator(time);
            cursor = new DateTime();
            iterator.seekTo(cursor);

            empty = iterator.isAtHead() || cursor.millis != time.millis;

            open = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.open);
            highest = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.high);
            lowest = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.low);
            close = empty ? Double.NaN : iterator.getDoubleValue(StandardFields.close);

            // Replaces the dataLines field with a fresh array on each call, so the array returned
            // by an earlier call is not rewritten by the next call on this path.
            dataLines = new DataViewLine[4];
            for(int i=0; i < dataLines.length; i++) {
                dataLines[i] = new DataViewLine();
                dataLines[i].setLayerObject(owner);
            }

            fmt = formatDef.getFormatDefinition();
            color = getDisplayColor();

            dataLines[0].setLineParts(getPrefix(),
                                      StandardActiveFields.open.getDisplayName(),
                                      fmt.format(open),
                                      getLayer().getBackground(),
                                      color);

            dataLines[1].setLineParts(getPrefix(),
                                      StandardActiveFields.high.getDisplayName(),
                                      fmt.format(highest),
                                      getLayer().getBackground(),
                                      color);

            dataLines[2].setLineParts(getPrefix(),
                                      StandardActiveFields.low.getDisplayName(),
                                      fmt.format(lowest),
                                      getLayer().getBackground(),
                                      color);

            dataLines[3].setLineParts(getPrefix(),
                                      StandardActiveFields.close.getDisplayName(),
                                      fmt.format(close),
                                      getLayer().getBackground(),
                                      color);

            return dataLines;
        }
    }

    public ConstControlPoint [] getControlPoints() {
        return emptyControlPoints;
    }

    /**
     * Moves the pointer's y onto one of the prices named in snapPoints ('H', 'L', 'C', 'O', 'M')
     * for the item under x; x is never changed.
     */
    public final Point snap(int x, int y, XCoordinateMapper xMapper, YCoordinateMapper yMapper, String snapPoints) {
        DateTime            time;
        TimeSeriesIterator  iterator;
        DateTime            found;
        double              high;
        double              low;
        double              open;
        double              close;
        double              midpoint;
        int                 yHigh;
        int                 yLow;
        int                 yOpen;
        int                 yMidpoint;
        int                 yClose;

        // stepToX turns the pixel column into a time. Snapping happens only if an item exists at
        // exactly that time; otherwise the point comes back unchanged.
        time = new DateTime();
        xMapper.stepToX(x, time);

        iterator = series.getSmallerOrEqualIterator(time);
        found = new DateTime();
        iterator.seekTo(found);

        if(time.millis != found.millis || iterator.isAtHead()) {
            return new Point(x, y);
        }

        high = iterator.getDoubleValue(StandardFields.high);
        low = iterator.getDoubleValue(StandardFields.low);
        open = iterator.getDoubleValue(StandardFields.open);
        close = iterator.getDoubleValue(StandardFields.close);
        midpoint = iterator.getDoubleValue(StandardFields.midpoint);

        if(Debug.assertsEnabled) {
            Debug.assertTrue(!(low > high));
        }

        yHigh = yMapper.valueToY(high);
        yLow = yMapper.valueToY(low);

        yOpen = yMapper.valueToY(open);
        yClose = yMapper.valueToY(close);

        yMidpoint = yMapper.valueToY(midpoint);

        final int snapRange = 20;

        // The pointer must lie no more than 20 pixels above yHigh and no more than 20 pixels below
        // yLow; outside that band y is left as it is.
        if(yHigh - y <= snapRange && y - yLow <= snapRange) {
            // Above the high, an enabled 'H' snaps straight to the high; below the low, an enabled
            // 'L' snaps to the low.
            if(y < yHigh && snapPoints.indexOf('H') != -1) {
                y = yHigh;
            }
            else if(y > yLow && snapPoints.indexOf('L') != -1) {
                y = yLow;
            }
            else {
                // Otherwise the nearest enabled point closer than 20 pixels wins, tested in the
                // order H, L, C, O, M. A later point must be strictly closer, so ties keep the
                // earlier one. Example: yHigh 100, yLow 200, yClose 150, y 145 and snapPoints
                // "HLC" give distances 45, 55 and 5, so y becomes 150.
                final int great = snapRange;

                int dHigh = Math.abs(y - yHigh);
                int dLow = Math.abs(y - yLow);
                int dOpen = Math.abs(y - yOpen);
                int dClose = Math.abs(y - yClose);
                int dMidpoint = Math.abs(y - yMidpoint);

                int minVal = great;

                if(snapPoints.indexOf('H') != -1 && dHigh < great) {
                    minVal = dHigh;
                    y = yHigh;
                }

                if(snapPoints.indexOf('L') != -1 && dLow < minVal) {
                    minVal = dLow;
                    y = yLow;
                }

                if(snapPoints.indexOf('C') != -1 && dClose < minVal) {
                    minVal = dClose;
                    y = yClose;
                }

                if(snapPoints.indexOf('O') != -1 && dOpen < minVal) {
                    minVal = dOpen;
                    y = yOpen;
                }

                if(snapPoints.indexOf('M') != -1 && dMidpoint < minVal) {
                    y = yMidpoint;
                }
            }
        }

        return new Point(x, y);
    }

    /**
     * True when the item exactly at the time under x spans y vertically, with yHigh <= y <= yLow
     * inclusive; the horizontal position within the bar is not tested.
     */
    public final boolean hitTest(int x, int y, XCoordinateMapper xMapper, YCoordinateMapper yMapper, BarWidthSupplier2 barWidthSupplier, FormatDefinition fmt) {

        DateTime            time;
        TimeSeriesIterator  iterator;
        DateTime            found;
        double              high;
        double              low;
        int                 yHigh;
        int                 yLow;

        time = new DateTime();
        xMapper.stepToX(x, time);

        iterator = series.getSmallerOrEqualIterator(time);
        found = new DateTime();
        iterator.seekTo(found);

        if(time.millis != found.millis || iterator.isAtHead()) {
            return false;
        }

        high = iterator.getDoubleValue(StandardFields.high);
        low = iterator.getDoubleValue(StandardFields.low);

        if(Debug.assertsEnabled) {
            Debug.assertTrue(!(low > high));
        }

        yHigh = yMapper.valueToY(high);
        yLow = yMapper.valueToY(low);

        Debug.assertTrue(Price.isUndefined(yHigh) || Price.isUndefined(yLow) || yHigh <= yLow);

        return yHigh <= y && y <= yLow;
    }

    /**
     * Returns the owner's short ergonomic name when the owner is both a MainObject and a
     * ChartDataSource, or an empty string otherwise. The ErgonomicName is disposed once its short
     * name is read, so it must not be kept.
     */
    protected String getPrefix() {
        ChartDataSource ds;
        ErgonomicName   name;

        if(owner instanceof MainObject && owner instanceof ChartDataSource) {
            ds = (ChartDataSource)owner;
            name = ds.getErgonomicName();
            String shortName = name.getShortName();
            name.dispose();
            return shortName;
        }
        return "";
    }

    /**
     * Runs once per item in the range and widens finder's bounds by the open, high, low and close;
     * each value goes to both updateMin and updateMax.
     */
    final class ExtremesFinder extends ForEachDataItemAlgorithm {
        private final MinMaxFinder        finder;
        private final double              initialValue;

        ExtremesFinder(MinMaxFinder finder, double initialValue) {
            this.finder = finder;
            this.initialValue = initialValue;
        }

        ExtremesFinder(MinMaxFinder finder) {
            this.finder = finder;
            this.initialValue = Double.NaN;
        }

        @Override
        protected final void processItem(TimeSeriesIterator iterator) {
            double                high;
            double                low;
            double                open;
            double                close;


            open = iterator.getDoubleValue(StandardFields.open);

            high = iterator.getDoubleValue(StandardFields.high);

            low = iterator.getDoubleValue(StandardFields.low);

            close = iterator.getDoubleValue(StandardFields.close);

            finder.updateMin(toPercentChange(open));
            finder.updateMax(toPercentChange(open));

            finder.updateMin(toPercentChange(high));
            finder.updateMax(toPercentChange(high));

            finder.updateMin(toPercentChange(low));
            finder.updateMax(toPercentChange(low));

            finder.updateMin(toPercentChange(close));
            finder.updateMax(toPercentChange(close));
        }

        /**
         * With initialValue 50 and a price of 55 the result is 100 * (55 / 50 - 1) = 10; a NaN
         * initialValue passes the price through unchanged.
         */
        private double toPercentChange(double absoluteValue) {
            if(Double.isNaN(initialValue)) {
                return absoluteValue;
            }
            return 100.0 * ((absoluteValue / initialValue) - 1.0);
        }
    }


    /**
     * Stores the first close that is neither NaN nor zero. processItem returns true for an item it
     * skips and false once it has stored a value; getResult stays NaN if no item qualified.
     */
    final class RelativeStrengthReferenceValueFinder extends ForSomeOfDataItemsAlgorithm {

        private double            referenceValue = Double.NaN;

        @Override
        protected final boolean processItem(TimeSeriesIterator iterator) {
            double        close;
            double        referenceValue;

            close = iterator.getDoubleValue(StandardFields.close);

            // The local referenceValue shadows the field, and the field is assigned only after
            // both checks pass.
            if(Double.isNaN(referenceValue = close)) {
                return true;
            }

            if(referenceValue == 0) {
                return true;
            }

            this.referenceValue = referenceValue;
            return false;
        }

        final double getResult() {
            return referenceValue;
        }
    }
}
