/*
 * Draws one field of a time series as a connected line on a chart layer, and answers the layer's
 * questions about it: the value range for scaling, the reference value for relative strength, the
 * text lines for a data view at one time, and whether a pixel lies on the line. Each query builds
 * a fresh iterator over the series. The inner helpers ExtremesFinder and
 * RelativeStrengthReferenceValueFinder turn the items they are handed into min/max updates or a
 * single result. The plot listens to its source-and-field name and refreshes its layer when that
 * changes. dispose releases the series, format and name, after which isDisposed reports true and
 * getTimeSeries returns null.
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
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.SimpleOrnamentProvider;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.VerticalScaleOrnament;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.charts.study.SingleLayerStudy;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.AssertFailed;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Geometry;
import com.lanvofen.util.awt.ThickLine;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

public class LinePlot extends SimplePlotBase implements ErgonomicNameListener, DbgDisposable {
    
    /**
     * The layer object passed in; getLinesAt picks its layout from this object's runtime type.
     */
    private LayerObject owner3;
    /**
     * Taken from the data source at construction and nulled by dispose; drawing, range, data-view
     * and hit queries all read it.
     */
    protected TimeSeries timeSeries;
    private LiveFormatDef formatDef;
    private ErgonomicName ergonomicName;
    private SimpleOrnamentProvider ornamentProvider = new SimpleOrnamentProvider();
    private ChartDataSource dataSource;
    /**
     * Replaced by a new array on every getLinesAt call, and that same array is handed back to the
     * caller.
     */
    private DataViewLine[] dataViewLines;
    
    /**
     * Registers this plot as a listener on a name built from the data source and field, so that a
     * name change refreshes the layer; dispose removes the listener again. The layer object and
     * field must be non-null, but this is checked only when Debug.parametersChecked is on.
     */
    public LinePlot(ChartDataSource cds, LayerObject layerObject, TimeSeriesField field) {
        super(cds.getTimeSeries(), layerObject, field);
        DbgLeakHook.create(this);
        if (Debug.parametersChecked) {
            Debug.requireTrue(layerObject!=null);
            Debug.requireTrue(field!=null);
        }
        this.dataSource = cds;
        this.owner3     = layerObject;
        this.timeSeries = cds.getTimeSeries();
        this.formatDef  = cds.getFormatDef();
        this.ergonomicName  = new SourceAndFieldErgonomicName(cds, field);
        this.ergonomicName.addErgonomicNameListener(this);
    }

    /**
     * Same as the three-argument constructor, then sets the line colour; LinePlotStyle creates
     * plots through this one.
     */
    public LinePlot(ChartDataSource cds, LayerObject layerObject, TimeSeriesField field, Color color) {
        this(cds, layerObject, field);
        this.setColor(color);
    }

    public ChartDataSource getDataSource() {
        return this.dataSource;
    }
    
    public LayerObject getOwner() {
        return owner3;
    }
    
    /**
     * Hands the range to forEachInRange, whose processItem calls feed each raw field value into
     * both the minimum and the maximum of minMaxFinder.
     */
    public void updateMinMax(MinMaxFinder minMaxFinder, DateTime dFrom, DateTime dTo) {
        ExtremesFinder finder = new ExtremesFinder(minMaxFinder);
        finder.forEachInRange(dFrom, dTo, this.timeSeries);
    }
    
    /**
     * Like the two-date form, but each value is first turned into a percent change against
     * relativeOffset: with relativeOffset 50, a value of 55 becomes 100 * (55 / 50 - 1) = 10.
     */
    final public void updateMinMax(MinMaxFinder minMaxFinder,
                                   DateTime shiftInterval, DateTime visibleTime, double relativeOffset) {
        ExtremesFinder finder = new ExtremesFinder(minMaxFinder, relativeOffset);
        finder.forEachInRange(shiftInterval, visibleTime, this.timeSeries);
    }
    
    /**
     * Scans the series from shiftInterval and returns the first value that is neither NaN nor
     * zero, or NaN if no item qualifies.
     */
    final public double getValueAt(ConstDateTime shiftInterval) {
        RelativeStrengthReferenceValueFinder finder = new RelativeStrengthReferenceValueFinder();
        finder.forSomeFrom(shiftInterval, this.timeSeries);
        return finder.getResult();
    }
    
    /**
     * Connects the bar centres of valid items, from just before d1 to the first item at or past
     * d2, in this plot's colour and stroke. previewMode picks the style: 2 adds a halo in the
     * background colour, 3 adds the halo and draws 2-wide lines, 4 draws in XOR mode against
     * printing, and 5 uses the printer-friendly form of the colour. g must be a Graphics2D. The
     * stroke and paint mode are restored on return, but antialiasing and colour stay as set.
     */
    public void draw(Graphics g, XCoordinateMapper mapper, YCoordinateMapper yCMapper,
                     ConstDateTime d1, ConstDateTime d2, BarWidthSupplier2 barWidthSupplier,
                     FormatDefinition formatDef, int previewMode, 
                     Color background, Color printing)
    {
        // nothing to draw if the series does not carry this field
        if (!ArrayUtil.containsElement(this.timeSeries.getFields(), this.getField())) {
            return;
        }
        
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Reused for every item: seekTo writes the time of the iterator's current item into it.
        DateTime runner = new DateTime();
        
        // Starts at the last item at or before d1, so the first segment can begin left of the
        // visible range.
        TimeSeriesIterator iter = timeSeries.getSmallerOrEqualIterator(d1);
        
        // Stepping back when the item lies exactly on d1 makes the line enter the range from the
        // preceding item instead of starting at d1.
        iter.seekTo(runner);
        // If the runner date falls on d1, step back one item
        if (runner.millis == d1.millis)
            iter.moveBackward();
        
        TimeSeriesField field = this.getField();
        // Skip back past NaN items, at most 100 steps
        int counter = 100;
        // counter-- != 0 allows at most 100 backward moves; a longer run of NaN leaves the
        // iterator on a NaN item, which the forward scan below handles.
        while (!iter.isAtHead()
               && (Double.isNaN(iter.getDoubleValue(field)))
               && (counter-- != 0))
        {
            iter.moveBackward();
        }
        // The time is read again because the loop above may have moved the iterator.
        iter.seekTo(runner);
        
        // Drawing is abandoned if the series ends, or if the scan passes d2 while still on NaN.
        if (iter.isAtHead() || Double.isNaN(iter.getDoubleValue(field))) {
            // Scroll forward until a defined value is found
            do {
                boolean moved = iter.moveForward();
                if (!moved) {
                    return;
                }
                iter.seekTo(runner);
                if (!Double.isNaN(iter.getDoubleValue(field))) {
                    break;
                }
                if (runner.millis > d2.millis)
                {
                    return;
                }
            } while(true);
        }
        
        // Each point sits at the middle of its bar: the x of its date plus half the useful bar
        // width, so x 200 with a useful width of 9 gives 204.
        int oldX = mapper.dateToX(runner) + 
            BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(runner))/2;
        int oldY = yCMapper.valueToY(iter.getDoubleValue(field));
        
        // Mode 3 also gets the halo of mode 2.
        boolean drawHalo = previewMode == 3 || previewMode == 2;
        boolean thickPainted = previewMode == 3;
        
        boolean isXorMode = (previewMode == 4);
        
        if (isXorMode) {
            g2.setXORMode(printing);
        }
        
        // past d2, stop drawing after MAX_GAP empty slots
        final int MAX_GAP = 100;
        // Only counted past d2; a valid item there ends the loop anyway, so this effectively
        // counts consecutive invalid items after d2.
        int currentGap = 0;
        Stroke oldStroke = g2.getStroke();
        BasicStroke currentStroke = this.getStroke();
        // With a null stroke the Graphics keeps its current stroke, and the stroke is then not
        // restored at the end either.
        if ( currentStroke != null) {
            g2.setStroke(currentStroke);
        }
        
        // go forward one at a time
        while(true) {
            boolean moved = iter.moveForward();
            if (!moved) {
                break;
            }
            
            iter.seekTo(runner);
            // The bar width is asked for each item, so bars of different widths place their
            // centres differently.
            int barWidth = barWidthSupplier.barWidthFor(runner);
            Debug.assertTrue(barWidth > 0);

            double doubleVal = iter.getDoubleValue(field);
            // Items that fail Price.isValid leave oldX/oldY unchanged, so the line bridges the gap
            // to the next valid item.
            if (Price.isValid(doubleVal)) {
                int yPos = yCMapper.valueToY(doubleVal);
                int usefulBarWidth = BarWidthCalculator.getUsefulBarWidth(barWidth);
                int halfWidth = usefulBarWidth / 2;
                int xPos = mapper.dateToX(runner);
                
                // draw a halo for this line
                if (drawHalo) {
                    // The halo is drawn first, in the background colour and 3 wider than the
                    // stroke (4 without a stroke), so the line painted over it is framed by
                    // background colour.
                    g2.setColor(background);
                    int lineWidth = 4;
                    if (currentStroke != null) {
                        lineWidth = (int)currentStroke.getLineWidth() + 3;
                    }
                    ThickLine.drawThickLine(g2, oldX, oldY, xPos + halfWidth, yPos, lineWidth);
                }
                g2.setColor(previewMode == 5?
                            PrintUtils.toPrinterFriendlyColor(this.getColor()) : this.getColor());
                // A segment whose x or y span reaches 3000 is not drawn, yet its end still becomes
                // the next start: from oldX 0 to x 3500 nothing is drawn, and the next segment
                // starts at 3500.
                if (Math.max(Math.abs(xPos + halfWidth - oldX), Math.abs(yPos - oldY))<3000) {
                    if (thickPainted) {
                        ThickLine.drawThickLine(g2, oldX, oldY, xPos + halfWidth, yPos, 2);
                    } else {
                        g2.drawLine(oldX, oldY, xPos + halfWidth, yPos);
                    }
                }
                oldX = xPos + halfWidth;
                oldY = yPos;
                // Breaking only after drawing keeps the segment into the first item at or past d2,
                // so the line reaches the right edge.
                if (runner.millis >= d2.millis) {
                    break;
                }
            } else {
                // Before d2, invalid items never stop the loop; only the end of the series does.
                if (runner.millis > d2.millis && ++currentGap >= MAX_GAP) {
                    // Too many blank slots. plot series has ended.
                    break;
                }
            }
        }
        
        // Leaving XOR mode returns later painting on this Graphics to normal mode.
        if (isXorMode) {
            g2.setPaintMode();
        }
        if (currentStroke != null) {
            g2.setStroke(oldStroke);
        }
    }
    
    /**
     * Called when the source-and-field name changes; refreshes the owning layer if this plot is on
     * one.
     */
    public void onErgonomicNameChanged(ErgonomicName e) {
        if(this.getLayer() != null) {
            this.getLayer().refresh();
        }
    }
    
    /**
     * Builds a new ornament on each call from this plot's colour, series, field and number format.
     */
    public VerticalScaleOrnament getVerticalScaleOrnament() {
        return this.ornamentProvider.createOrnament(this, this.getColor(), timeSeries,
                this.getField(), this.formatDef.getFormatDefinition());
    }
    
    /**
     * Releases the series, format and name in turn and nulls each of them; the listener is removed
     * before the name is disposed. draw, the range queries, getLinesAt and hitTest read these
     * fields and need them set.
     */
    @Override
    final public void dispose() {
        this.timeSeries.dispose();
        this.timeSeries = null;
        
        this.formatDef.dispose();
        this.formatDef = null;
        
        this.ergonomicName.removeErgonomicNameListener(this);
        this.ergonomicName.dispose();
        this.ergonomicName = null;
        
        super.dispose();
    }
    
    /**
     * True only when all three fields are null, the state dispose leaves behind.
     */
    final public boolean isDisposed() {
        if ((this.timeSeries == null)
            && (this.formatDef == null)
            && (this.ergonomicName == null))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the data-view lines for the item exactly at the time at, with the layout chosen from
     * the owner and the chart's aggregation. Raw data not aggregated by tick gets four lines:
     * midpoint, high, low and close when isPlatts holds, otherwise open, high, low and close. Raw
     * tick data gets one line labelled Trade, Bid or Ask. Anything else gets one line with the
     * study's short name and the plot's short name.
     */
    public final DataViewLine [] getLinesAt(ConstDateTime at) {
        String value;
        if (this.owner3 instanceof RawDataLayerObject && ((this.owner3.getLayer().getChartSpace().getChartProperties().getAggregation() != Aggregation.tick))
            && ((RawDataLayerObject)this.owner3).isPlatts())
        {
            TimeSeriesIterator iter = this.timeSeries.getSmallerOrEqualIterator(at);
            DateTime runner = new DateTime();
            iter.seekTo(runner);
            
            // The iterator finds the last item at or before at, so an earlier item counts as
            // empty: values are shown only for an exact time match, and NaN is formatted
            // otherwise.
            boolean emptyLine = iter.isAtHead() || runner.millis != at.millis;
            
            double high  = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.high);
            double low   = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.low);
            double open  = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.open);
            double close = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.close);
            double midpoint = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.midpoint);
            
            FormatDefinition formatDef = this.formatDef.getFormatDefinition();
            Color lineColor = this.getColor();
            
            RawDataLayerObject dataSourceRO;
            // Binds dataSourceRO for the label of the last line.
            if (this.owner3 instanceof RawDataLayerObject &&
                (dataSourceRO=(RawDataLayerObject)this.owner3).isPlatts()) {
                
                this.dataViewLines = new DataViewLine[4];
                for (int i=0; i<this.dataViewLines.length; ++i) {
                    this.dataViewLines[i] = new DataViewLine();
                    this.dataViewLines[i].setLayerObject(this.owner3);
                }
                
                this.dataViewLines[0].setLineParts(this.getPrefix(),
                        StandardActiveFields.midpoint.getDisplayName(),
                        formatDef.format(midpoint), this.getLayer().getBackground(), lineColor);
                this.dataViewLines[1].setLineParts(this.getPrefix(),
                        StandardActiveFields.high.getDisplayName(),
                        formatDef.format(high), this.getLayer().getBackground(), lineColor);
                this.dataViewLines[2].setLineParts(this.getPrefix(),
                        StandardActiveFields.low.getDisplayName(),
                        formatDef.format(low), this.getLayer().getBackground(), lineColor);
                // The last line is labelled Index instead of the close name when the source lacks
                // primary price data.
                this.dataViewLines[3].setLineParts(this.getPrefix(),
                        dataSourceRO.lacksPrimaryPriceData()? "Index" : StandardActiveFields.close.getDisplayName(),
                        formatDef.format(close), this.getLayer().getBackground(), lineColor);
                
            }
            return this.dataViewLines;
        }
        
        TimeSeriesIterator iter = this.timeSeries.getSmallerOrEqualIterator(at);
        DateTime runner = new DateTime();
        iter.seekTo(runner);
        
        boolean emptyLine = iter.isAtHead() || runner.millis != at.millis;
        
        Color lineColor = this.getColor();
        FormatDefinition formatDef = this.formatDef.getFormatDefinition();
        
        if (this.owner3 instanceof RawDataLayerObject && ((this.owner3.getLayer().getChartSpace().getChartProperties().getAggregation() != Aggregation.tick)))
        {
            double open  = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.open);
            double high  = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.high);
            double low   = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.low);
            double close = emptyLine? Double.NaN : iter.getDoubleValue(StandardFields.close);
            
            this.dataViewLines = new DataViewLine[4];
            for (int i=0; i<this.dataViewLines.length; ++i) {
                this.dataViewLines[i] = new DataViewLine();
                this.dataViewLines[i].setLayerObject(this.owner3);
            }
            this.dataViewLines[0].setLineParts(this.getPrefix(),
                    StandardActiveFields.open.getDisplayName(),
                    formatDef.format(open), this.getLayer().getBackground(), lineColor);
            this.dataViewLines[1].setLineParts(this.getPrefix(),
                    StandardActiveFields.high.getDisplayName(),
                    formatDef.format(high), this.getLayer().getBackground(), lineColor);
            this.dataViewLines[2].setLineParts(this.getPrefix(),
                    StandardActiveFields.low.getDisplayName(),
                    formatDef.format(low), this.getLayer().getBackground(), lineColor);
            this.dataViewLines[3].setLineParts(this.getPrefix(),
                    StandardActiveFields.close.getDisplayName(),
                    formatDef.format(close), this.getLayer().getBackground(), lineColor);
        } else if (this.owner3 instanceof RawDataLayerObject && ((this.owner3.getLayer().getChartSpace().getChartProperties().getAggregation() == Aggregation.tick)))
        {
            this.dataViewLines = new DataViewLine[1];
            this.dataViewLines[0] = new DataViewLine();
            this.dataViewLines[0].setLayerObject(this.owner3);
            
            // The label follows the field's identity: bid gives Bid, ask gives Ask, and any other
            // field gives Trade.
            TimeSeriesField tradeBidAskField = getField();
            double value1 = emptyLine? Double.NaN : iter.getDoubleValue(tradeBidAskField);
            String fieldName = "Trade";
            if (tradeBidAskField == StandardFields.bid) {
                fieldName = "Bid";
            } else if (tradeBidAskField == StandardFields.ask) {
                fieldName = "Ask";
            }
            this.dataViewLines[0].setLineParts(this.getPrefix(), fieldName,
                    formatDef.format(value1), this.getLayer().getBackground(), lineColor);
        }
        else
        {
            // Int fields are printed as plain integers, and left blank when no item sits at at or
            // when Price.isDefined rejects the value; other fields go through the format
            // definition.
            if (this.getField().getFieldClass()==int.class) {
                if (emptyLine) {
                    value = "";
                } else {
                    int iValue = iter.getIntValue(this.getField());
                    if (Price.isDefined(iValue)) {
                        value = Integer.toString(iValue);
                    } else {
                        value = "";
                    }
                }
            } else {
                double dValue = emptyLine? Double.NaN : iter.getDoubleValue(this.getField());
                value = formatDef.format(dValue);
            }
            
            String name = "";
            // A study owner supplies the first name part, and that name object is disposed right
            // after its short name is read.
            if (this.owner3 instanceof SingleLayerStudy) {
                ErgonomicName studyName = ((SingleLayerStudy)this.owner3).getErgonomicName();
                name = studyName.getShortName();
                studyName.dispose();
            }
            this.dataViewLines = new DataViewLine[1];
            this.dataViewLines[0] = new DataViewLine(name, ergonomicName.getShortName(), value,
                    this.getLayer().getBackground(), lineColor);
            this.dataViewLines[0].setLayerObject(this.owner3);
        }
        
        return this.dataViewLines;
    }
    
    /**
     * Reports whether a pixel lies near the line segment drawn across the period under pixelX. It
     * finds the valid items on either side of that period, converts both to bar-centre pixels as
     * draw does, and lets Geometry.isNearLine decide with 4 as the tolerance argument. It returns
     * false when no defined item precedes the pixel or none follows it.
     */
    public boolean hitTest(int pixelX, int pixelY,
            XCoordinateMapper xCM, YCoordinateMapper yCM,
            BarWidthSupplier2 barWidthSupplier,
            FormatDefinition formatDef) {

        
        // build a fake date-time of the data period you're hitting
        DateTime hookUp = new DateTime();
        // stepToX sets hookUp to the period under pixelX and returns that period's starting x,
        // which is compared with pixelX below.
        int dataPeriodStart = xCM.stepToX(pixelX, hookUp);

        TimeSeriesField field = getField();
        TimeSeriesIterator iter = this.timeSeries.getSmallerOrEqualIterator(hookUp);

        // Make sure that iter is NOT at NaN (at most 100 steps back)
        int maxStepsBack = 100;
        // As in draw, at most 100 NaN items are stepped over; a longer run of NaN, or reaching the
        // head, gives no hit.
        while (!iter.isAtHead()
               && Double.isNaN(iter.getDoubleValue(field))
               && maxStepsBack-- != 0) {
            iter.moveBackward();
        }
        if (iter.isAtHead() || Double.isNaN(iter.getDoubleValue(field))) {
            return false;
        }
        
        // Twist the iter around to find out the day's range
        DateTime dayStart = new DateTime();
        DateTime dayEnd = new DateTime();
        double firsDataPointValue = 0, endPointValue = 0;
        iter.seekTo(dayStart);
        endPointValue = firsDataPointValue = iter.getDoubleValue(field);
        // The item found lies before the hovered period, so the segment runs from it to the next
        // valid item.
        if (dayStart.millis < hookUp.millis) {
            do {
                if (!iter.moveForward()) {
                    return false;
                }
                if (Price.isValid(iter.getDoubleValue(field))) {
                    break;
                }
            } while(true);
            
            iter.seekTo(dayEnd);
            endPointValue = iter.getDoubleValue(field);
        } else {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(dayStart.millis == hookUp.millis);
            }
            // With the item on the hovered period, the pixel's side of the bar centre decides the
            // segment. With start 200 and useful width 10, a pixelX of 205 or less joins the
            // previous defined item, and 206 or more joins the next valid one.
            if (pixelX<=dataPeriodStart+
                        (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(dayStart))/2)) 
            {
                // iter is AT position, but within the initial half of the bar
                // width in which the position sits... so move back...
                dayEnd.setTo(dayStart);
                // Steps back until a non-NaN item; reaching the head means there is no earlier
                // point and no hit.
                do {
                    // while NaN
                    iter.moveBackward();
                    if (iter.isAtHead()) {
                        return false;
                    }
                } while (Double.isNaN(iter.getDoubleValue(field)));

                iter.seekTo(dayStart);
                firsDataPointValue = iter.getDoubleValue(field);
            } else {
                // iter is AT position and within the second half of the
                // barWidth in which the position sits... 
                // so move forward to next real data item
                do {
                    if (!iter.moveForward()) {
                        return false;
                    }
                } while (!Price.isValid(iter.getDoubleValue(field)));
                
                iter.seekTo(dayEnd);
                endPointValue = iter.getDoubleValue(field);
            }
        }

        // assert time has moved.. and covers the hookUp
        if (Debug.assertsEnabled) {
            // Failed checks are only logged, not thrown, and the hit test continues.
            try {
                Debug.assertTrue(dayStart.millis<dayEnd.millis);
                Debug.assertTrue(dayStart.millis<=hookUp.millis && hookUp.millis<=dayEnd.millis);
                Debug.assertTrue(Price.isValid(firsDataPointValue)
                                 && Price.isValid(endPointValue));
            } catch(AssertFailed af) {
                Debug.logInfo("T : "+dayStart.toDateTimeString()+" -> "+
                        hookUp.toDateTimeString()+" -> "+dayEnd.toDateTimeString());
                Debug.logInfo("Def : "+Price.isValid(firsDataPointValue)+ "/"+ Price.isValid(endPointValue));
            }
        }

        
        int dayStartPixel = xCM.dateToX(dayStart) 
            + (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(dayStart))/2);

        int dayEndPixel = xCM.dateToX(dayEnd) 
            + (BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(dayEnd))/2);
        if (Debug.assertsEnabled) {
            try{
                Debug.assertTrue(dayStartPixel<=pixelX&&pixelX<=dayEndPixel);
            } catch (AssertFailed af) {
                Debug.logInfo("X : "+dayStartPixel+" -> "+pixelX+" -> "+dayEndPixel);
            }
        }

        // Both ends use the same bar-centre offset as draw, so the tested segment matches the one
        // on screen.
        return Geometry.isNearLine(pixelX, pixelY, 
                                        dayStartPixel, yCM.valueToY(firsDataPointValue),
                                        dayEndPixel,   yCM.valueToY(endPointValue), 
                                        false, false, 4);

    }

    /**
     * For subclasses; returns null once dispose has run.
     */
    protected final TimeSeries getTimeSeries() {
        return this.timeSeries;
    }
    
    /**
     * Per-item callback for updateMinMax. It reads the plot's field, fixed at construction, and
     * passes the same value, raw or as a percent change, to both updateMin and updateMax.
     */
    final class ExtremesFinder extends ForEachDataItemAlgorithm {
        private final MinMaxFinder finder;
        private final double referenceValue;
        private final TimeSeriesField field;

        ExtremesFinder(MinMaxFinder finder, double referenceValue) {
            this.field = LinePlot.this.getField();
            this.finder = finder;
            this.referenceValue = referenceValue;
        }
        
        ExtremesFinder(MinMaxFinder finder){
            this.field = LinePlot.this.getField();
            this.finder = finder;
            // NaN selects raw values in toPercentChange.
            this.referenceValue = Double.NaN;
        }
        
        @Override
        protected final void processItem(TimeSeriesIterator iterator) {
            double value = iterator.getDoubleValue(this.field);
            this.finder.updateMin(toPercentChange(value));
            this.finder.updateMax(toPercentChange(value));
        }
        
        /**
         * With a reference of 200, a value of 150 gives 100 * (0.75 - 1) = -25.
         */
        private double toPercentChange(double value) {
            if (Double.isNaN(this.referenceValue)) {
                return value;
            } else {
                return 100.0 * ((value / this.referenceValue) - 1);
            }
        }

    }

    /**
     * Returns the Plots value used for relative strength evaluation. In this
     * case the first defined, non-zero value for the time-period in question.
     */
    final class RelativeStrengthReferenceValueFinder extends ForSomeOfDataItemsAlgorithm {
        private final TimeSeriesField field;
        /**
         * Stays NaN when no item passes, and getValueAt then returns NaN.
         */
        private double result = Double.NaN;

        RelativeStrengthReferenceValueFinder() {
            this.field = LinePlot.this.getField();
        }
        
        @Override
        protected final boolean processItem(TimeSeriesIterator iterator) {
            // Returns true to skip NaN and zero items, and false once a value is stored.
            double value = iterator.getDoubleValue(this.field);
            if (Double.isNaN(value)) return true;
            if (value == 0.0) return true;
            result = value;
            return false;
        }

        final double getResult() {
            return this.result;
        }

    }

}
