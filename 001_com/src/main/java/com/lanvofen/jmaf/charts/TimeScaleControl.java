/*
 * Lays out and draws a chart's time axis, a strip of time labels, and maps between bar times and x
 * positions, so the control also serves as the x mapper for layout. It has two modes. With no
 * stretch period, bars take a zoomable width and the reference time's bar sits at the right of the
 * visible width, with positions taken from a TimeToXCoordinateMap relative to that bar. With a
 * stretch period, updateBarPositions spreads the period's bars evenly across the width and caches
 * the lookups. Changes to schedules, bar width, reference time, size, time zone or chart
 * properties recompute the mapping, invalidate the rendering context, notify observers and
 * repaint. Painting first calls prepareContext, which fills the context with labels chosen by a
 * nested selector chain in layoutLabels; most paths dereference the chart space, so setChartSpace
 * must run before the control is laid out or painted.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.charts.util.SimulatedTimeIterator;
import com.lanvofen.jmaf.charts.util.TradingSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.HorizontalDivider;
import com.lanvofen.util.awt.ThickLine;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Acts as its own RenderingContext for on-screen painting (isPrinting and isPrinterFriendly both
 * return false) and as the default XCoordinateMapper passed to the layout code.
 */
public class TimeScaleControl extends ChameleonPanel implements TimeZoneOffsetListener, BarWidthSupplier2, RenderingContext,
        Selectable, XCoordinateMapper, ComponentListener, KeyListener, MouseListener {
    /**
     * Previous (reference time, bar width) states pushed by zoomTo; undoZoom either pops the
     * newest entry or restores the bottom, oldest entry and clears the stack.
     */
    private Stack zoomStack = new Stack();
    private MyChartPropertiesListener chartPropertiesListener = new MyChartPropertiesListener();
    /**
     * TimeZoneOffsetNode entries added with a rank; updateTimeZoneFromNodes uses the offset of the
     * highest-ranked node, and on equal ranks the earliest-added one.
     */
    private FastVector timeZoneOffsetNodes = new FastVector();
    private ChartSpace chartSpace;
    /**
     * Pixel width of a bar in unstretched mode, kept within 1..100 by setBarWidth and passed
     * through barWidthSupplier before use.
     */
    private int barWidth = 5;
    /**
     * One supplier shared by every instance.
     */
    private static final BarWidthSupplier defaultBarWidthSupplier = new BarWidthSupplier();
    private BarWidthSupplier barWidthSupplier = defaultBarWidthSupplier;
    /**
     * Time whose bar sits at the right of the visible width when not stretched. The object is kept
     * and overwritten with setTo, so a reference returned by getReferenceTime sees later changes.
     */
    private DateTime referenceTime = new DateTime();
    /**
     * Placeholder that keeps compositeSchedule non-empty: present from construction until
     * setSchedule removes it, and added back when the last real schedule is removed.
     */
    private Schedule defaultSchedule = new DefaultSchedule();
    private CompositeSchedule compositeSchedule = new CompositeSchedule();
    private FastVector timeScaleObservers = new FastVector();
    /**
     * True when the last effective setReferenceTime call landed exactly on the composite's last
     * time; updateForTime then follows new bars.
     */
    private boolean trackingMostRecent = false;
    /**
     * Time drawn as a boxed label on screen. It is held by reference, not copied, so later changes
     * to the caller's object show on the next paint.
     */
    private DateTime cursorTime;
    /**
     * Set only when paintChart reaches its end without a runtime exception; setCursorTime repaints
     * only then.
     */
    private boolean paintComplete = false;
    private Color separatorColor = Color.black;
    private Color highlightColor = Color.yellow;
    /**
     * Zero-minute offset used when no node is registered. Its listener methods do nothing and
     * clone returns the same instance, so one object serves every use.
     */
    private TimeZoneOffset nullTimeZoneOffset = new TimeZoneOffset() {
        public final int getOffsetFromUTCInMinutes() {
            return 0;
        }

        public final void addTimeZoneOffsetListener( TimeZoneOffsetListener l ) {
        }

        public final void removeTimeZoneOffsetListener( TimeZoneOffsetListener l ) {
        }

        public final void addStatusListener( StatusListener l ) {
        }

        public final void removeStatusListener( StatusListener l ) {
        }

        public final int getStatus() {
            return 0;
        }

        public final OpinionInfoListener getStatusDescription() {
            return new SimpleStatusDescription( "OK" );
        }

        @Override
        public final Object clone() {
            return this;
        }

        public final void dispose() {
        }
    };
    private TimeZoneOffset timeZoneOffset;
    private SeparatorEnum separator = SeparatorEnum.COMMA;
    /**
     * Stored and returned here; it must be positive when parameter checks are on.
     */
    private int gridDensityMultiplier = 1;
    /**
     * Pixels at the right of the control left out of the width used for bars and labels
     * (prepareContext keeps them when printing).
     */
    private int rightMargin = 0;
    /**
     * Lazily created on-screen context. It is set to null when the size or stretched layout
     * changes, so getCurrentRenderingContext builds a new one; invalidateContext only resets its
     * label count.
     */
    private TimeScaleRenderingContext currentRenderingContext;
    /**
     * Bounds into which setReferenceTime clamps any requested time.
     */
    private static final DateTime minTime = new DateTime( 1900, 1, 1 );
    private static final DateTime maxTime = new DateTime( 2100, 1, 1 );
    /**
     * The single trading session returned by DefaultSchedule.getSessions.
     */
    private static CanonicalSession[] defaultSessions = CanonicalSession.fromTradingSessions( new TradingSession[]{new TradingSession( 0, 6, 0, 0 )} );
    /**
     * Read once when the class is initialized and used as the last time of every DefaultSchedule,
     * so the placeholder axis ends at that moment and never advances.
     */
    private static DateTime currentUtcTime = DateTime.getCurrentUTCTime();
    /**
     * Label selector chain cached for the two aggregation values below; prepareContext rebuilds it
     * whenever the chart's aggregation or intraday aggregation differs from them.
     */
    private ImportantTimeSelector importantTimeSelector = null;
    private Aggregation aggregation = null;
    private int intradayAggregation = -1;

    /**
     * Unstretched mapping from bar times to x in the map's own coordinates. dateToX and stepToX
     * add (visible width - referenceX) to reach panel coordinates.
     */
    private TimeToXCoordinateMap coordinateMap = new TimeToXCoordinateMap();
    /**
     * Map x of the right edge of the reference bar: the map x of referenceTime plus its bar width.
     */
    private int referenceX;
    /**
     * Stretched layout built by updateBarPositions. Bar i is placed at barSpacing * (i + 1) minus
     * labelMargin. firstBarTime is the schedule time before the first listed bar, and lastBarTime
     * is the first time after the period, or the time after the last listed bar.
     */
    private ConstDateTime[] barStartTimes;
    private ConstDateTime lastBarTime;
    private ConstDateTime firstBarTime;
    private double barSpacing;
    private int labelMargin;
    /**
     * Stretched-mode caches: x by time millis for dateToX, and the found time and X by requested
     * step for stepToX. updateBarPositions replaces all three whenever the spacing or the bar set
     * changes.
     */
    private Map xByTimeMillis = new HashMap();
    private Map timeByX = new HashMap();
    private Map xByX = new HashMap();

    /**
     * Starts with only the placeholder schedule and the zero offset, and listens to its own
     * component, mouse and key events. Layout waits for setChartSpace, because the schedule and
     * label code read the chart properties.
     */
    public TimeScaleControl() {
        addComponentListener( this );
        addMouseListener( this );
        addKeyListener( this );

        compositeSchedule.addSchedule( defaultSchedule );
        timeZoneOffset = nullTimeZoneOffset;
        timeZoneOffset.addTimeZoneOffsetListener( this );
    }

    @Override
    public final void dispose2() {
        removeMouseListener( this );
    }

    public ChartSpace getChartSpace() {
        return chartSpace;
    }

    /**
     * Any click selects this control in the chart space; a single right-button click also opens
     * the chart space's context menu for the event.
     */
    public void mouseClicked( MouseEvent e ) {
        boolean postMenu = ( e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3 );
        getChartSpace().selectObject( this );
        if ( postMenu ) {
            getChartSpace().showContextMenu( e );
        }
    }

    /**
     * A press moves keyboard focus to layer group 0 when it exists.
     */
    public void mousePressed( MouseEvent e ) {
        if ( getChartSpace().getLayerGroup( 0 ) != null ) {
            getChartSpace().getLayerGroup( 0 ).requestFocus();
        }
    }

    public void mouseReleased( MouseEvent e ) {
    }

    public void mouseEntered( MouseEvent e ) {
    }

    public void mouseExited( MouseEvent e ) {
    }

    /**
     * Repaints only while attached to a chart space that has auto-repaint on; calls made before
     * setChartSpace or after detachChartSpace are dropped.
     */
    @Override
    public final void repaint2() {
        if ( chartSpace != null && chartSpace.getAutoRepaint() ) {
            super.repaint2();
        }
    }

    boolean isTrackingMostRecentBar() {
        if ( getStretchPeriod() != StretchPeriod.none ) {
            // stretched charts always track the most recent bar
            return true;
        }

        return trackingMostRecent;
    }

    /**
     * Does nothing in stretched mode. The argument is clamped in place to minTime..maxTime, so the
     * caller's object can change. An unchanged time returns before the map reset, repaint and
     * notification, and it leaves trackingMostRecent as it was.
     */
    public void setReferenceTime( DateTime time ) {
        // the reference time only applies when the chart isn't stretched
        if ( getStretchPeriod() != StretchPeriod.none ) return;

        // force time inside of min/max range
        if ( time.millis < minTime.millis ) {
            time.setTo( minTime );
        } else if ( time.millis > maxTime.millis ) {
            time.setTo( maxTime );
        }

        if ( time.equals( referenceTime ) ) {
            return; // same as previous time
        }

        // The map is rebuilt around the new time, and dateToX aligns referenceX with the visible
        // width. The reference bar then spans fullWidth - barWidth to fullWidth; with width 400
        // and 5-pixel bars, that is 395..400.
        referenceTime.setTo( time );
        coordinateMap.reset( compositeSchedule, referenceTime, this );
        referenceX = coordinateMap.getXOf( referenceTime ) + barWidthFor( referenceTime );

        if ( currentRenderingContext != null ) {
            invalidateContext();
        }
        repaint2();

        // determine if we're tracking the most recent time
        TimeIterator timeItr = compositeSchedule.getLastTimeIterator();
        DateTime scheduleTime = new DateTime();
        timeItr.getTime( scheduleTime );
        trackingMostRecent = ( time.millis == scheduleTime.millis );

        notifyObservers();
    }

    /**
     * In stretched mode this returns the end of the stretch period, not the stored reference. In
     * unstretched mode it returns the live referenceTime object itself.
     */
    public ConstDateTime getReferenceTime() {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            return referenceTime;
        } else {
            return compositeSchedule.getLastTime( sPeriod );
        }
    }

    public ConstDateTime getFirstVisibleTime() {
        return firstVisibleTimeIn( getCurrentRenderingContext(), this );
    }

    /**
     * Lays out ctx first so its first visible time is current. Stretched mode returns the start of
     * the stretch period instead of the laid-out value.
     */
    public final ConstDateTime firstVisibleTimeIn( TimeScaleRenderingContext ctx, XCoordinateMapper xMapper ) {
        prepareContext( ctx, xMapper );

        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            return ctx.getFirstVisibleTime();
        } else {
            return compositeSchedule.getFirstTime( sPeriod );
        }
    }

    /**
     * Snaps a panel x to the bar under it, writes that bar's time into time and returns the bar's
     * x. In unstretched mode, step moves into map coordinates (minus the visible width, plus
     * referenceX), the time at that x is looked up, and that time's map x moves back. The result
     * is therefore the bar's position, not the input step.
     */
    public final int stepToX( int step, DateTime time ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            int fullWidth = getSize().width - rightMargin;
            step -= fullWidth;        // translate step to align with refTime.x

            step += referenceX;         // it'll be translated back
            time.setTo( coordinateMap.getDateTimeOf( step ) );
            step = coordinateMap.getXOf( time );
            step -= referenceX;                   // relock the alignment with step=0
            step += fullWidth;
            return step;
        }

        // Stretched mode reuses cached answers for the exact same step.
        if ( xByX.containsKey( step ) && timeByX.containsKey( step ) ) {
            time.setTo( ( ConstDateTime ) timeByX.get( step ) );
            return ( ( Integer ) xByX.get( step ) ).intValue();
        }

        // Bar index from the step, truncated toward zero. Example: a visible width of 400 with 7
        // bars gives barSpacing 50 and labelMargin 12; step 100 gives (100 + 12) / 50 - 1 = 1.24,
        // so bar 1, X = 50 * 2 = 100, returned as 88. Because of the truncation, only step <=
        // -labelMargin reaches the x < 0 branch.
        final int x = ( int ) ( ( step + labelMargin ) / barSpacing - 1 );
        ConstDateTime foundTime;

        int X;
        // Past the last bar, or with no bars at all, the time becomes the last bar start
        // (lastBarTime when the list is empty) and X becomes the right of the visible width.
        if ( barStartTimes.length == 0 || x >= barStartTimes.length ) {
            foundTime = ( barStartTimes.length == 0 ) ? lastBarTime : barStartTimes[barStartTimes.length - 1];
            X = getSize().width - rightMargin;
        } else if ( x < 0 ) {
            foundTime = ( barStartTimes.length == 0 ) ? firstBarTime : barStartTimes[0];
            X = 0;
        } else {
            foundTime = barStartTimes[x];
            X = ( int ) ( barSpacing * ( x + 1 ) );
        }

        timeByX.put( step, foundTime );
        xByX.put( step, X );
        time.setTo( foundTime );
        return X - labelMargin;
    }

    /**
     * Unstretched mode shifts the map x so the reference bar's right edge lands on the visible
     * width. Example: width 400, referenceX 300 and a map x of 250 give 250 + 400 - 300 = 350.
     */
    public final int dateToX( ConstDateTime time ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            int dateToXVal = coordinateMap.getXOf( time );
            int fullWidth = getSize().width - rightMargin;
            dateToXVal += fullWidth;    // align with refTime.x = 0
            dateToXVal -= referenceX;
            return dateToXVal;
        }

        // Stretched mode caches results by millisecond value; updateBarPositions drops the cache
        // when the layout changes.
        if ( xByTimeMillis.containsKey( time.getTotalMilliseconds() ) ) {
            return ( ( Integer ) xByTimeMillis.get( time.getTotalMilliseconds() ) ).intValue();
        }

        // Times at or after lastBarTime get the slot one past the last bar. Earlier times take the
        // slot of the latest bar that starts at or before them, scanning from the end, and times
        // before every bar fall to 0. Example with barSpacing 50: a time between the starts of
        // bars 2 and 3 gives 150 - 12 = 138.
        int afterTheEnd = ( int ) ( barSpacing * ( 1 + barStartTimes.length ) );
        if ( time.millis < lastBarTime.millis ) {
            afterTheEnd = 0;
            for ( int i = barStartTimes.length - 1; i >= 0; --i ) {
                if ( barStartTimes[i].millis <= time.millis ) {
                    // (barSpacing * (i+1)) is the position of the i-th bar
                    afterTheEnd = ( int ) ( barSpacing * ( i + 1 ) );
                    break;
                }
            }
        }

        int retValue = afterTheEnd - labelMargin;
        xByTimeMillis.put( time.getTotalMilliseconds(), retValue );
        return retValue;
    }

    /**
     * Unstretched mode returns the map index of time1 minus that of time2, after growing the map
     * to cover both. Stretched mode divides the x difference by barSpacing and truncates.
     */
    public final int barsBetween( ConstDateTime time1, ConstDateTime time2 ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            long millis1 = time1.getTotalMilliseconds();
            long millis2 = time2.getTotalMilliseconds();
            coordinateMap.expandToTime( millis1 );
            coordinateMap.expandToTime( millis2 );
            return coordinateMap.times.indexOfTime( millis1 ) - coordinateMap.times.indexOfTime( millis2 );
        }

        return ( int ) ( ( dateToX( time1 ) - dateToX( time2 ) ) / barSpacing );
    }

    /**
     * Moves units bars from time (negative means earlier). Unstretched mode works on map indices
     * and grows the map when the target lies outside it; the result is then the map's first or
     * last time after growth.
     */
    public final ConstDateTime shiftTime( ConstDateTime time, int units ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            long millis = time.getTotalMilliseconds();
            coordinateMap.expandToTime( millis );
            int index = coordinateMap.times.indexOfTime( millis ) + units;
            if ( index < 0 ) {
                // not enough bars before the time: extend the map backward
                coordinateMap.extendRequest.setN( -index );
                coordinateMap.expandBackward( coordinateMap.extendRequest );
                return new ConstDateTime( coordinateMap.times.getTimeAt( 0 ) );
            }
            if ( coordinateMap.times.getSize() <= index ) {
                // not enough bars after the time: extend the map forward
                int missing = index - coordinateMap.times.getSize() + 1;
                coordinateMap.extendRequest.setN( missing );
                coordinateMap.expandForward( coordinateMap.extendRequest );
                return new ConstDateTime( coordinateMap.times.getTimeAt( coordinateMap.times.getSize() - 1 ) );
            }
            return new ConstDateTime( coordinateMap.times.getTimeAt( index ) );
        }

        // In stretched mode dateToX subtracts labelMargin and stepToX adds it back. With
        // barSpacing 50, a time at bar 2 (x 138) shifted by 3 gives step 288 and index (288 + 12)
        // / 50 - 1 = 5; results clamp to the first or last bar.
        int currentX = dateToX( time );
        DateTime retValue = new DateTime();
        stepToX( currentX + ( int ) ( units * barSpacing ), retValue );
        return retValue;
    }

    /**
     * Unstretched width comes from barWidthSupplier applied to barWidth. Stretched width is the
     * spacing, at least 1 pixel.
     */
    public final int barWidthFor( ConstDateTime time ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            return barWidthSupplier.getBarWidth( barWidth );
        }

        return Math.max( 1, ( int ) barSpacing );
    }

    /**
     * Adds schedule to the composite after removing the placeholder if present; earlier real
     * schedules stay. Tracking is read before adding because the composite's last time can move
     * with the new schedule. In unstretched mode the view then goes to the composite's last time
     * if it was tracking, otherwise to this schedule's own last time.
     */
    public final void setSchedule( Schedule schedule ) {
        if ( Debug.parametersChecked ) {
            Debug.requireTrue( schedule != null );
        }

        // replace the placeholder schedule
        if ( compositeSchedule.containsSchedule( defaultSchedule ) ) {
            compositeSchedule.removeSchedule( defaultSchedule );
        }

        boolean trackingMostRecent = isTrackingMostRecentBar();
        compositeSchedule.addSchedule( schedule );
        DateTime latestTime = new DateTime();
        schedule.getLastTimeIterator().getTime( latestTime );

        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        } else {
            coordinateMap.reset( compositeSchedule, latestTime, this );
            if ( trackingMostRecent ) {
                moveReferenceToLast();
            } else {
                setReferenceTime( latestTime );
            }
        }

        invalidateContext();
        notifyObservers();
        repaint2();
    }

    /**
     * Removes schedule from the composite (it must already be contained when parameter checks are
     * on) and puts the placeholder back if nothing is left. In unstretched mode the reference then
     * jumps to the composite's new last time.
     */
    public final void addSchedule( Schedule schedule ) {
        if ( Debug.parametersChecked ) {
            Debug.requireTrue( schedule != null );
            Debug.requireTrue( compositeSchedule.containsSchedule( schedule ) );
        }

        compositeSchedule.removeSchedule( schedule );
        // fall back to the placeholder schedule when none is left
        if ( compositeSchedule.schedules.size() == 0 ) {
            compositeSchedule.addSchedule( defaultSchedule );
        }

        DateTime latestTime = new DateTime();
        compositeSchedule.getLastTimeIterator().getTime( latestTime );

        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        } else {
            coordinateMap.reset( compositeSchedule, latestTime, this );
            setReferenceTime( latestTime );
        }

        invalidateContext();
        notifyObservers();
        repaint2();
    }

    /**
     * Returns an iterator at the bar at or before the reference time, or at or before the stretch
     * period's end when stretched.
     */
    public TimeIterator getTimeIteratorAtRefTime() {
        if ( compositeSchedule == null ) {
            return null;
        }

        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            return compositeSchedule.getSmallerOrEqualTimeIterator( referenceTime );
        } else {
            return compositeSchedule.getSmallerOrEqualTimeIterator( compositeSchedule.getLastTime( sPeriod ) );
        }
    }

    public TimeIterator getLastTimeIterator() {
        if ( compositeSchedule == null ) {
            return null;
        }
        return compositeSchedule.getLastTimeIterator();
    }

    /**
     * There is no duplicate check, so an observer added twice is notified twice.
     */
    public final void addObserver( TimeScaleObserver obs ) {
        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( obs != null );
        }

        timeScaleObservers.addElement( obs );
    }

    public final void removeObserver( TimeScaleObserver obs ) {
        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( obs != null );
            Debug.assertTrue( timeScaleObservers.contains( obs ) );
        }

        timeScaleObservers.removeElement( obs );
    }

    @Override
    public final void paint( Graphics g ) {
        paintChart( g, getCurrentRenderingContext(), this );
    }

    /**
     * Lays out a fresh context for the print target and maps x through PrintingXCoordinateMapper,
     * so the on-screen context and its positions stay untouched.
     */
    public final void printTo( RenderingContext r ) {
        TimeScaleRenderingContext ctx = new TimeScaleRenderingContext( this, r );
        XCoordinateMapper printingMapper = new PrintingXCoordinateMapper( this, r.getSize() );
        paintChart( r.getGraphics(), ctx, printingMapper );
    }

    /**
     * Paints the background, separator, labels, cursor label and selection highlight into g. A
     * failing background painter is logged only when asserts are on, and painting continues.
     */
    private void paintChart( Graphics g, TimeScaleRenderingContext ctx, XCoordinateMapper xCoordinateMapper ) {
        paintComplete = false;
        try {
            chartSpace.getBackgroundPainter().paint( g, getRealPanel(), chartSpace, ctx.getRenderingContext() );
        } catch ( Exception fbc ) {
            if ( Debug.assertsEnabled ) {
                Debug.logUnwrapped( fbc );
            }
        }

        // Layout must run before text positions and font metrics are read from ctx.
        prepareContext( ctx, xCoordinateMapper );
        Graphics2D g2d = ( Graphics2D ) g;

        // save anti-aliasing settings
        Object savedAA = g2d.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        Object savedTA = g2d.getRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING );

        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        GuiUtil.setActiveTextAntialiasing( g2d );

        try {
            FontMetrics fm = ctx.getFontMetrics();

            // move the baseline a little lower than the center of the height of text.
            // it looks better
            int y = fm.getAscent();

            // draw the separator
            int width = ctx.getSize().width;
            int height = ctx.getSize().height;
            Color foreground = ctx.isPrinterFriendlyPrinting() ? PrintUtils.black : getForeground();
            Color background = ctx.isPrinterFriendlyPrinting() ? PrintUtils.white : getBackground();
            Color lineColor = ctx.isPrinterFriendlyPrinting() ? PrintUtils.gray168 : separatorColor;

            // COMMA draws a plain line across the top, SEMICOLON uses HorizontalDivider and NONE
            // draws nothing; heightWithSeparator reserves 2, 3 and 1 extra pixels for these.
            if ( separator == SeparatorEnum.COMMA ) {
                g.setColor( lineColor );
                g.drawLine( 0, 0, width, 0 );
            } else if ( separator == SeparatorEnum.SEMICOLON ) {
                g.setColor( lineColor );
                HorizontalDivider.drawDivider( g, 0, 0, width );
            } else {
                if ( Debug.assertsEnabled ) {
                    Debug.assertTrue( separator == SeparatorEnum.NONE );
                }
            }

            g2d.setColor( foreground );
            // Each label is centered on its stored x; empty strings recorded by leaf levels draw
            // nothing visible.
            for ( int i = 0; i < ctx.getNumTextPositions(); ++i ) {
                int currentX = ctx.getTextPosition( i );
                String currentText = ctx.getTextString( i );
                g2d.drawString( currentText, currentX - fm.stringWidth( currentText ) / 2, y + 2 );
            }

            if ( !ctx.isPrinting() && ( getChartSpace().getChartTool() != null ) ) {
                getChartSpace().getChartTool();
            }

            // are we showing cursor time?
            if ( ( ctx == getCurrentRenderingContext() ) && cursorTime != null ) {
                // The label is built on a copy shifted by the UTC offset in minutes: MM/DD/YY for
                // periodic aggregations, otherwise HH:MM, with :SS added for tick charts. An
                // offset of -300 turns 14:30 UTC into 09:30.
                DateTime timeLabel = new DateTime( cursorTime );
                timeLabel.addMillis2( getUTCOffset() * 60000L );
                DecimalFormat df2 = new DecimalFormat( "00" );
                String label = "";
                if ( Aggregation.isPeriodic( chartSpace.getChartProperties().getAggregation() ) ) {
                    label = df2.format( timeLabel.getMonth() ) + "/"
                            + df2.format( timeLabel.getDay() ) + "/"
                            + df2.format( timeLabel.getYear() % 100 );
                } else {
                    label = df2.format( timeLabel.getHour() ) + ":"
                            + df2.format( timeLabel.getMinute() );
                    if ( chartSpace.getChartProperties().getAggregation() == Aggregation.tick ) {
                        label += ":" + df2.format( timeLabel.getSecond() );
                    }
                }

                // The box is centered on the cursor bar: 1 pixel wider than the text on the left
                // and 2 on the right, from y = 2 to 2 pixels above the bottom. It is filled with
                // the background and then outlined.
                int xCenter = dateToX( cursorTime ) + BarWidthCalculator.getUsefulBarWidth( barWidthFor( cursorTime ) ) / 2;
                int stringWidth = fm.stringWidth( label );
                g.setColor( background );
                g.fillRect( xCenter - ( stringWidth / 2 ) - 1, 2,
                        stringWidth + 3, getSize().height - 4 );
                g.setColor( foreground );
                g.drawRect( xCenter - ( stringWidth / 2 ) - 1, 2,
                        stringWidth + 3, getSize().height - 4 );
                g.drawString( label, xCenter - ( stringWidth / 2 ) + 1, y + 2 );
            }

            // The selection highlight is drawn only on screen.
            if ( !ctx.isPrinting() && ( getChartSpace().getSelectedObject() == this ) ) {
                g.setColor( getHighlightColor() );
                ThickLine.drawThickLine( g, 1, 2, width, height - 1, 2 );
            }

            // restore anti-aliasing
            g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, savedAA );
            g2d.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, savedTA );

            paintComplete = true;
        } catch ( RuntimeException ex ) {
            Debug.logUnwrapped( ex );
        }
    }

    /**
     * Each zoom step changes the bar width by one pixel within setBarWidth's 1..100 limits, then
     * the chart space refreshes its tracked value.
     */
    public final void zoomIn() {
        setBarWidth( barWidth + 1 );
        getChartSpace().refreshTrackedValue();
    }

    public final void zoomOut() {
        setBarWidth( barWidth - 1 );
        getChartSpace().refreshTrackedValue();
    }

    /**
     * A positive numberOfBars gives negative pixels, which scrollByPixels turns into a move to
     * later bars; only whole bars move.
     */
    public final void scrollBars( int numberOfBars ) {
        scrollByPixels( -barWidth * numberOfBars );
        getChartSpace().refreshTrackedValue();
    }

    /**
     * Uses 3 * barWidth pixels; a positive amount moves the reference to earlier bars.
     */
    public final void scrollForward( int pixels ) {
        scrollByPixels( barWidth * 3 );
        getChartSpace().refreshTrackedValue();
    }

    /**
     * Clamps the width to 1..100 (0 or -5 become 1, 150 becomes 100) and ignores unchanged values.
     * In unstretched mode the map is rebuilt around the same reference time, so the reference bar
     * stays at the right edge with its new width.
     */
    public void setBarWidth( int newBarWidth ) {
        if ( newBarWidth <= 0 ) {
            newBarWidth = 1;
        } else if ( newBarWidth > 100 ) {
            newBarWidth = 100;
        }

        if ( newBarWidth == barWidth ) {
            return;
        }

        barWidth = newBarWidth;

        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        } else {
            coordinateMap.reset( compositeSchedule, referenceTime, this );
            referenceX = coordinateMap.getXOf( referenceTime ) + barWidthFor( referenceTime );
        }

        invalidateContext();
        notifyObservers();
        repaint2();
    }

    /**
     * Unstretched only: walks the schedule from the reference bar and moves the reference by the
     * whole bars that fit in pixels; stretched mode returns 0 without moving. Positive pixels move
     * to earlier bars and return a positive total; negative pixels move to later bars and return a
     * negative total.
     */
    public final int scrollByPixels( int pixels ) {
        // returns the number of pixels actually scrolled, in whole bars
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            return 0;
        }

        int consumedInTotal = 0;
        TimeIterator timeItr;

        // The assignment runs while the argument is evaluated, so timeItr is set whatever
        // assertTrue does.
        Debug.assertTrue( ( timeItr = getTimeIteratorAtRefTime() ) != null );

        DateTime curTime = new DateTime();
        // Example with 5-pixel bars and pixels = 12: bars of 5 and 5 are consumed and the
        // remaining 2 is less than a bar. The reference moves two bars earlier and 10 is returned.
        if ( pixels > 0 ) {
            while ( true ) {
                timeItr.getTime( curTime );
                int currentBarWidth = barWidthFor( curTime );
                if ( pixels >= currentBarWidth ) {
                    timeItr.moveBackward();
                    pixels -= currentBarWidth;
                    consumedInTotal += currentBarWidth;
                } else {
                    break;
                }
            }
        } else {
            // The iterator moves first and checks afterwards; a bar that would overshoot is undone
            // with moveBackward. With 5-pixel bars and -12, the remainder goes -7, then -2, then 3
            // > 0 stops: two bars later, and -10 is returned.
            while ( true ) {
                timeItr.moveForward();
                timeItr.getTime( curTime );
                int currentBarWidth = barWidthFor( curTime );
                if ( ( pixels + currentBarWidth ) <= 0 ) {
                    pixels += currentBarWidth;
                    consumedInTotal -= currentBarWidth;
                } else {
                    timeItr.moveBackward();
                    break;
                }
            }
        }

        // Less than one bar of movement leaves the reference unchanged.
        if ( consumedInTotal != 0 ) {
            // move the reference time to the bar we stopped at
            DateTime newReferenceTime = new DateTime();
            timeItr.getTime( newReferenceTime );
            setReferenceTime( newReferenceTime );
        }

        return consumedInTotal;
    }

    public int[] getTextPositions() {
        return textPositionsIn( getCurrentRenderingContext(), this );
    }

    /**
     * Positions are read only after ctx is laid out. getTextPositions, getNumTextPositions and
     * getTextStrings use the on-screen context with this control as mapper.
     */
    public final int[] textPositionsIn( TimeScaleRenderingContext ctx, XCoordinateMapper xMapper ) {
        prepareContext( ctx, xMapper );
        return ctx.getTextPositions();
    }

    public int getNumTextPositions() {
        return textCountIn( getCurrentRenderingContext(), this );
    }

    public final int textCountIn( TimeScaleRenderingContext ctx, XCoordinateMapper xMapper ) {
        prepareContext( ctx, xMapper );
        return ctx.getNumTextPositions();
    }

    public String[] getTextStrings() {
        TimeScaleRenderingContext ctx = getCurrentRenderingContext();
        prepareContext( ctx, this );

        return ctx.getTextStrings();
    }

    /**
     * Every size change goes through invalidateLayout, so stretched spacing and label positions
     * follow the new width.
     */
    @Override
    public final void setBounds2( int x, int y, int width, int height ) {
        super.setBounds2( x, y, width, height );
        invalidateLayout();
    }

    @Override
    public void setBounds( Rectangle r ) {
        super.setBounds( r );
        invalidateLayout();
    }

    @Override
    public void setSize( int width, int height ) {
        super.setSize( width, height );
        invalidateLayout();
    }

    @Override
    public void setSize( Dimension d ) {
        super.setSize( d );
        invalidateLayout();
    }

    /**
     * The stretched layout depends on width, so it is rebuilt; the on-screen context is dropped
     * and built again lazily. In unstretched mode, dateToX and stepToX read the width on each
     * call.
     */
    private void invalidateLayout() {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        }

        currentRenderingContext = null;
        notifyObservers();
    }

    public void componentResized( ComponentEvent e ) {
    }

    /**
     * Showing the control rebuilds the mapping in the same way as a bar width change.
     */
    public void componentShown( ComponentEvent e ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        } else {
            coordinateMap.reset( compositeSchedule, referenceTime, this );
            referenceX = coordinateMap.getXOf( referenceTime ) + barWidthFor( referenceTime );
        }

        invalidateContext();
        notifyObservers();
    }

    public void componentMoved( ComponentEvent e ) {
    }

    public void componentHidden( ComponentEvent e ) {
    }

    public void setSeparatorColor( Color c ) {
        separatorColor = c;
        repaint2();
    }

    public Color getSeparatorColor() {
        return separatorColor;
    }

    public Color getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor( Color c ) {
        highlightColor = c;
    }

    /**
     * Needed height is the font height plus 1, 2 or 3 pixels for separator NONE, COMMA or
     * SEMICOLON.
     */
    public int getNeededHeight() {
        return heightWithSeparator( getFontMetrics2( getFont() ) );
    }

    /**
     * Same as getNeededHeight, but with metrics taken from g, such as a printer's graphics.
     */
    public final int neededHeightFor( Graphics g ) {
        return heightWithSeparator( g.getFontMetrics( getFont() ) );
    }

    private int heightWithSeparator( FontMetrics fm ) {
        int h = fm.getHeight();
        if ( separator == SeparatorEnum.NONE ) {
            return h + 1;
        }
        if ( separator == SeparatorEnum.COMMA ) {
            return h + 2;
        }
        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( separator == SeparatorEnum.SEMICOLON );
        }
        return h + 3;
    }

    // minimum gap kept between labels: twice the width of 'M'
    private static int minLabelGap( FontMetrics fm ) {
        // prepareContext also widens the outer boundaries by this gap, so first-level labels must
        // lie within 0..width.
        return fm.charWidth( 'M' ) * 2;
    }

    /**
     * Rebuilds the mapping and then decides on a move. If lowTime is earlier than the context's
     * first visible time, or the reference is earlier than scrollTime, updateForTime(scrollTime)
     * runs at once. Otherwise the context is invalidated, observers are notified and a repaint
     * requested before updateForTime runs.
     */
    public final void ensureVisible( ConstDateTime lowTime, ConstDateTime scrollTime ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        } else {
            coordinateMap.reset( compositeSchedule, referenceTime, this );
            referenceX = coordinateMap.getXOf( referenceTime ) + barWidthFor( referenceTime );
        }

        // is time smaller than firstVisible?
        if ( ( lowTime != null ) ) {
            TimeScaleRenderingContext ctx = getCurrentRenderingContext();
            if ( lowTime.millis < ctx.getFirstVisibleTime().millis ) {
                updateForTime( scrollTime );
                return;
            }
        }

        if ( ( scrollTime != null ) && referenceTime.millis < scrollTime.millis ) {
            updateForTime( scrollTime );
            return;
        }

        // everything's already in place
        invalidateContext();
        notifyObservers();
        repaint2();

        updateForTime( scrollTime );
    }

    /**
     * Stretched mode recomputes bar positions only for a null time, before any layout, or for
     * times at or after lastBarTime. Unstretched mode moves the reference to the composite's last
     * time only while tracking; time itself is not used there.
     */
    public final void updateForTime( ConstDateTime time ) {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            // times before the last bar don't change the bar positions
            if ( time == null || lastBarTime == null || time.millis >= lastBarTime.millis ) {
                updateBarPositions();
            }
            return;
        }

        if ( trackingMostRecent ) {
            TimeIterator itr = compositeSchedule.getLastTimeIterator();
            DateTime newRefTime = new DateTime();
            itr.getTime( newRefTime );
            setReferenceTime( newRefTime );
        }
    }

    /**
     * Stretched spacing is truncated to whole pixels.
     */
    public int getAverageBarWidth() {
        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod == StretchPeriod.none ) {
            return barWidth;
        } else {
            return ( int ) ( barSpacing );
        }
    }

    /**
     * Keeps the existing context object and only resets its count, so the ctx ==
     * getCurrentRenderingContext() test in paintChart still holds for a context obtained earlier.
     */
    private void invalidateContext() {
        if ( currentRenderingContext == null ) {
            return;
        }
        TimeScaleRenderingContext ctx = getCurrentRenderingContext();
        ctx.numTextPositions = -1;
    }

    public TimeZoneOffset getTimeZoneOffset() {
        return timeZoneOffset;
    }

    /**
     * The highest rank wins, and with equal ranks the strict > keeps the earliest-added node.
     * Ranks 2, 5, 5 select the first node with rank 5. With no nodes, the zero offset is used.
     */
    private void updateTimeZoneFromNodes() {
        int size = timeZoneOffsetNodes.size();
        if ( size == 0 ) {
            setTimeZoneOffsetTo( nullTimeZoneOffset );
            return;
        }

        int currentIndex = 0;
        TimeZoneOffsetNode currentNode = ( TimeZoneOffsetNode ) timeZoneOffsetNodes.get( currentIndex );
        TimeZoneOffset newTimeZoneOffset = currentNode.timeZoneOffset;
        int currentRank = currentNode.rank;

        for ( int i = 1; i < size; ++i ) {
            TimeZoneOffsetNode n = ( TimeZoneOffsetNode ) timeZoneOffsetNodes.get( i );
            if ( n.rank > currentRank ) {
                currentRank = n.rank;
                newTimeZoneOffset = n.timeZoneOffset;
            }
        }

        setTimeZoneOffsetTo( newTimeZoneOffset );
    }

    /**
     * Moves this control's listener registration to the new offset. Repaint and notification
     * happen only when the minute values differ, so switching between two offsets with the same
     * minutes is silent.
     */
    private void setTimeZoneOffsetTo( TimeZoneOffset newTZO ) {
        if ( timeZoneOffset == newTZO ) {
            return;
        }

        timeZoneOffset.removeTimeZoneOffsetListener( this );

        boolean needNotification = timeZoneOffset.getOffsetFromUTCInMinutes() != newTZO.getOffsetFromUTCInMinutes();
        timeZoneOffset = newTZO;

        if ( needNotification ) {
            invalidateContext();
            repaint2();
            notifyObservers();
        }

        timeZoneOffset.addTimeZoneOffsetListener( this );
    }

    /**
     * Called by the current offset when its value changes.
     */
    public void onTimeZoneOffsetChanged( TimeZoneOffset tzo ) {
        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( timeZoneOffset == tzo );
        }

        // notify observers
        invalidateContext();
        repaint2();
        notifyObservers();
    }

    /**
     * Nothing is repainted or re-measured here; getNeededHeight reads the new value on its next
     * call.
     */
    public void setSeparator( SeparatorEnum separator ) {
        this.separator = separator;
    }

    public SeparatorEnum getSeparator() {
        return separator;
    }

    public int getGridDensityMultiplier() {
        return gridDensityMultiplier;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setGridDensityMultiplier( int gridDensityMultiplier ) {
        if ( Debug.parametersChecked ) {
            Debug.requireTrue( gridDensityMultiplier > 0 );
        }

        this.gridDensityMultiplier = gridDensityMultiplier;
    }

    /**
     * Takes effect on the next layout, paint or mapping call; nothing is recomputed here.
     */
    public void setRightMargin( int pixels ) {
        if ( Debug.parametersChecked ) {
            Debug.requireTrue( pixels >= 0 );
        }

        rightMargin = pixels;
    }

    /**
     * The composite's last time becomes the reference, which also sets trackingMostRecent when the
     * time differs from the current reference.
     */
    public final void moveReferenceToLast() {
        Schedule schedule = compositeSchedule;
        if ( schedule != null ) {
            DateTime latestTime = new DateTime();
            schedule.getLastTimeIterator().getTime( latestTime );
            setReferenceTime( latestTime );
        }
    }

    public TimeScaleRenderingContext getCurrentRenderingContext() {
        if ( currentRenderingContext == null ) {
            currentRenderingContext = new TimeScaleRenderingContext( this, this );
        }
        return currentRenderingContext;
    }

    /**
     * Lays out ctx only when it is dirty: refreshes the selector chain, resets the first visible
     * time to the reference time, then fills in text positions. The boundaries are widened by the
     * label gap on both sides, so the fit test in layoutLabels keeps the outermost labels fully
     * within 0..width.
     */
    private final void prepareContext( TimeScaleRenderingContext ctx, XCoordinateMapper xMapper ) {
        if ( ctx.isDirty() ) {
            if ( ( aggregation != chartSpace.getChartProperties().getAggregation() )
                    || ( intradayAggregation != chartSpace.getChartProperties().getIntradayAggregation() ) ) {
                // rebuild the selector only when the aggregation changed
                aggregation = chartSpace.getChartProperties().getAggregation();
                intradayAggregation = chartSpace.getChartProperties().getIntradayAggregation();
                // Selector chains, outermost first: tick and intraday use day of week and then
                // TickAndIntradaySelector; monthly uses year alone; daily uses year then month;
                // weekly uses year then nested MonthSelectors with 6, 3 and 1. Any other
                // aggregation keeps the previous selector.
                if ( aggregation == Aggregation.tick ) {
                    importantTimeSelector = new DayOfWeekSelector( new TickAndIntradaySelector( 1 ) );
                } else if ( aggregation == Aggregation.intraday ) {
                    importantTimeSelector = new DayOfWeekSelector( new TickAndIntradaySelector( 1 ) );
                } else if ( aggregation == Aggregation.monthly ) {
                    importantTimeSelector = new YearSelector( null );
                } else if ( aggregation == Aggregation.daily ) {
                    importantTimeSelector = new YearSelector( new MonthSelector( null, 1, false ) );
                } else if ( aggregation == Aggregation.weekly ) {
                    importantTimeSelector = new YearSelector( new MonthSelector( new MonthSelector( new MonthSelector( null, 1, true ), 3, true ), 6, true ) );
                } else {
                    if ( Debug.assertsEnabled ) {
                        Debug.assertTrue( false );
                    }
                }
            }

            // Layout starts from the reference time, and layoutLabels moves it earlier for each
            // bar it reaches that is still at or right of x = 0.
            ctx.setFirstVisibleTime( referenceTime );

            int width = ctx.getSize().width;
            if ( !ctx.isPrinting() ) {
                width -= rightMargin;
            }
            // With no room, the method returns before any labels are laid out.
            if ( width <= 0 ) {
                return;
            }

            Font f = getFont();

            if ( f != null ) {
                FontMetrics fm = ctx.getFontMetrics();
                int y = fm.getAscent();

                int occupiedSpace = minLabelGap( fm );

                // The count is reset here; layoutLabels appends through addText until the text
                // array is full.
                ctx.numTextPositions = 0;

                TimeIterator timeItr;
                if ( ( timeItr = getTimeIteratorAtRefTime() ) != null ) {
                    StretchPeriod sPeriod = getStretchPeriod();
                    if ( sPeriod == StretchPeriod.none ) {
                        // Unstretched: the walk goes from the right edge (width) leftward to 0,
                        // subtracting each bar's width.
                        layoutLabels( 0, width, -occupiedSpace, width + occupiedSpace,
                                getTimeIteratorAtRefTime(), importantTimeSelector, ctx, y );
                    } else {
                        ConstDateTime firstTime = compositeSchedule.getFirstTime( sPeriod );
                        ConstDateTime lastTime = compositeSchedule.getLastTime( sPeriod );
                        // Stretched: positions come from xMapper and span from the first to the
                        // last time of the period, with the walk starting at the period's last
                        // bar.
                        layoutLabels( xMapper.dateToX( firstTime ), xMapper.dateToX( lastTime ),
                                -occupiedSpace, width + occupiedSpace,
                                compositeSchedule.getSmallerOrEqualTimeIterator( compositeSchedule.getLastTime( sPeriod ) ),
                                importantTimeSelector, ctx, y, xMapper );
                    }
                }
            }
        }
    }

    /**
     * Same walk as the unstretched overload, but each bar's x comes from xCoordinateMapper.dateToX
     * and its width from ctx. Because the bar's x is known directly, the finer span ends at that x
     * rather than at the bar's right edge.
     */
    private void layoutLabels( int currentX, int dateX, int xOfLeftBoundary, int xOfRightBoundary,
                               TimeIterator iterator, ImportantTimeSelector sel,
                               TimeScaleRenderingContext ctx, int y, XCoordinateMapper xCoordinateMapper ) {

        int xOfMax = dateX;

        while ( currentX < xOfMax ) {
            FontMetrics fm = ctx.getFontMetrics();
            int occupiedSpace = minLabelGap( fm );

            dateX = xOfMax;
            int innerXOfMax = xOfMax;

            DateTime referenceTime = new DateTime();
            DateTime barTimeLabel = new DateTime();
            // selector and iterator for the next, finer level
            ImportantTimeSelector xSel = sel.getInnerSelector();
            TimeIterator timeItr = null;
            if ( xSel != null ) {
                timeItr = iterator.copy();
            }
            // The offset is read once per pass and applied to every bar in it.
            int utcOffset = getUTCOffset();

            while ( true ) {
                iterator.getTime( referenceTime );
                iterator.moveBackward();
                iterator.getTime( barTimeLabel );

                int currentBarWidth = ctx.barWidthFor( referenceTime );

                // The test uses the x of the bar visited before, or the starting dateX, so the
                // first visible time moves earlier only while that position is at or right of 0.
                if ( dateX >= 0 && referenceTime.millis < ctx.getFirstVisibleTime().millis ) {
                    ctx.setFirstVisibleTime( referenceTime );
                }

                // The x of this bar comes from the mapper, using the time before the UTC shift
                // below.
                dateX = xCoordinateMapper.dateToX( referenceTime );

                referenceTime.addMillis2( utcOffset * 60000L );
                barTimeLabel.addMillis2( utcOffset * 60000L );

                // align one-minute intraday bars to five-minute label boundaries
                int offAdjustment = 0;
                if ( aggregation == Aggregation.intraday && intradayAggregation == 1 && currentBarWidth < 50 ) {
                    DateTime realRefTime = new DateTime( referenceTime );
                    referenceTime.truncateToMinutes( 5 );
                    barTimeLabel.truncateToMinutes( 5 );
                    offAdjustment = realRefTime.getMinute() - referenceTime.getMinute();
                }

                placeLabel:
                {
                    if ( sel.matchesRange( barTimeLabel, referenceTime ) ) {
                        // Same centering rule as the unstretched overload, starting from the
                        // mapper's x of the bar.
                        int center = dateX + ( 1 - offAdjustment ) * BarWidthCalculator.getUsefulBarWidth( currentBarWidth ) / 2;
                        String label = sel.formatLabel( referenceTime );
                        int stringWidth = fm.stringWidth( label );

                        if ( xOfLeftBoundary + occupiedSpace <= center - stringWidth / 2 && center + stringWidth / 2 <= xOfRightBoundary - occupiedSpace ) {
                            ctx.addText( label, center );
                            if ( ctx.getNumTextPositions() == ctx.getTextPositions().length ) {
                                break placeLabel;
                            }

                            // now create next level
                            if ( timeItr != null ) {
                                layoutLabels( dateX, innerXOfMax, center + stringWidth / 2, xOfRightBoundary,
                                        timeItr, xSel, ctx, y, xCoordinateMapper );
                            }

                            // The next finer span ends at this bar's x from the mapper.
                            innerXOfMax = dateX;
                            xOfRightBoundary = center - stringWidth / 2;
                        } else if ( sel.isLeaf() ) {
                            if ( ctx.getNumTextPositions() == ctx.getTextPositions().length ) {
                                break placeLabel;
                            }
                            ctx.addText( "", center );
                        }
                    }

                    if ( dateX > currentX ) {
                        continue;
                    }
                    iterator.moveForward();
                }

                if ( timeItr != null ) {
                    sel = xSel;
                    iterator = timeItr;
                    xOfMax = innerXOfMax;
                    break;
                }
                return;
            }
        }
    }

    /**
     * Places labels for one selector level between currentX and dateX, walking the iterator
     * backward from the bar whose right edge is dateX. Each placed label has the finer level laid
     * out recursively in the gap to its right, and after the walk the outer loop switches to the
     * finer level for the remaining left part. Labels keep occupiedSpace from both boundaries, and
     * the right boundary moves to each new label's left edge.
     */
    private void layoutLabels( int currentX, int dateX, int xOfLeftBoundary, int xOfRightBoundary,
                               TimeIterator iterator, ImportantTimeSelector sel,
                               TimeScaleRenderingContext ctx, int y ) {

        int xOfMax = dateX;

        while ( currentX < xOfMax ) {
            FontMetrics fm = ctx.getFontMetrics();
            int occupiedSpace = minLabelGap( fm );

            dateX = xOfMax;
            int innerXOfMax = xOfMax;

            DateTime referenceTime = new DateTime();
            DateTime barTimeLabel = new DateTime();
            // selector and iterator for the next, finer level
            ImportantTimeSelector xSel = sel.getInnerSelector();
            TimeIterator timeItr = null;
            // Copy of the iterator for the finer level. Recursive calls advance it and leave it at
            // the bar of the last label placed, where the next span begins.
            if ( xSel != null ) {
                timeItr = iterator.copy();
            }
            int utcOffset = getUTCOffset();
            while ( true ) {
                // referenceTime is this bar and barTimeLabel the previous one, so matchesRange
                // sees each pair of consecutive times.
                iterator.getTime( referenceTime );
                iterator.moveBackward();
                iterator.getTime( barTimeLabel );

                int currentBarWidth = barWidthFor( referenceTime );

                // Before the subtraction, dateX is this bar's right edge, so any bar ending at or
                // right of 0 counts as visible.
                if ( dateX >= 0 && referenceTime.millis < ctx.getFirstVisibleTime().millis ) {
                    ctx.setFirstVisibleTime( referenceTime );
                }

                dateX -= currentBarWidth;

                // Both times shift to display time so the selectors match and format in that zone;
                // positions are already fixed.
                referenceTime.addMillis2( utcOffset * 60000L );
                barTimeLabel.addMillis2( utcOffset * 60000L );

                // align one-minute intraday bars to five-minute label boundaries
                int offAdjustment = 0;
                // Example: a bar at 10:07 becomes 10:05 with offAdjustment 2, so center = dateX +
                // (1 - 2) * u / 2 for useful width u, which places the label left of the bar. At
                // 10:05, offAdjustment is 0 and the label is centered on the bar.
                if ( aggregation == Aggregation.intraday && intradayAggregation == 1 && currentBarWidth < 50 ) {
                    DateTime realRefTime = new DateTime( referenceTime );
                    referenceTime.truncateToMinutes( 5 );
                    barTimeLabel.truncateToMinutes( 5 );
                    offAdjustment = realRefTime.getMinute() - referenceTime.getMinute();
                }

                placeLabel:
                {
                    if ( sel.matchesRange( barTimeLabel, referenceTime ) ) {
                        int center = dateX + ( 1 - offAdjustment ) * BarWidthCalculator.getUsefulBarWidth( currentBarWidth ) / 2;
                        String label = sel.formatLabel( referenceTime );
                        int stringWidth = fm.stringWidth( label );

                        // Fits only if the label stays occupiedSpace away from both boundaries.
                        // With a gap of 20 and boundaries -20 and 420, the label must lie within
                        // 0..400.
                        if ( xOfLeftBoundary + occupiedSpace <= center - stringWidth / 2 && center + stringWidth / 2 <= xOfRightBoundary - occupiedSpace ) {
                            ctx.addText( label, center );
                            // A full text array ends this level's walk.
                            if ( ctx.getNumTextPositions() == ctx.getTextPositions().length ) {
                                break placeLabel;
                            }

                            // now create next level
                            if ( timeItr != null ) {
                                // The finer level fills the span from this bar to the previous
                                // label's bar, bounded on the left by this label's right edge.
                                layoutLabels( dateX, innerXOfMax, center + stringWidth / 2, xOfRightBoundary,
                                        timeItr, xSel, ctx, y );
                            }

                            // The next finer span ends at this bar's right edge, and later labels
                            // on this level must end left of this one.
                            innerXOfMax = dateX + currentBarWidth;
                            xOfRightBoundary = center - stringWidth / 2;
                        } else if ( sel.isLeaf() ) {
                            if ( ctx.getNumTextPositions() == ctx.getTextPositions().length ) {
                                break placeLabel;
                            }
                            ctx.addText( "", center );
                        }
                    }

                    // The walk continues left while this bar starts right of currentX; otherwise
                    // the iterator steps forward again so it rests on the bar at currentX.
                    if ( dateX > currentX ) {
                        continue;
                    }
                    iterator.moveForward();
                }

                // Switches to the finer level, through the outer loop, for the part from currentX
                // to innerXOfMax; without a finer level the layout is done.
                if ( timeItr != null ) {
                    sel = xSel;
                    iterator = timeItr;
                    xOfMax = innerXOfMax;
                    break;
                }
                return;
            }
        }
    }

    /**
     * The count is read once, so observers added during notification are not called in this pass.
     */
    private void notifyObservers() {
        int count = timeScaleObservers.size();
        for ( int i = 0; i < count; ++i ) {
            TimeScaleObserver observer = ( TimeScaleObserver ) timeScaleObservers.get( i );
            observer.onTimeScaleChanged();
        }
    }

    /**
     * Each call adds a node, even for an offset already present, and the active offset is
     * recomputed.
     */
    final void addTimeZoneOffsetNode( TimeZoneOffset tzo, int rank ) {
        if ( Debug.parametersChecked ) {
            Debug.requireTrue( tzo != null );
        }

        timeZoneOffsetNodes.addElement( new TimeZoneOffsetNode( tzo, rank ) );
        updateTimeZoneFromNodes();
    }

    /**
     * Removes only the first node that matches both the same offset object and the same rank.
     */
    final void removeTimeZoneOffsetNode( TimeZoneOffset tzo, int rank ) {
        if ( Debug.parametersChecked ) {
            Debug.requireTrue( tzo != null );
        }

        int initialIndex = 0;
        int count = timeZoneOffsetNodes.size();
        boolean removed = false;

        for ( int i = initialIndex; i < count; ++i ) {
            TimeZoneOffsetNode n = ( TimeZoneOffsetNode ) timeZoneOffsetNodes.get( i );
            if ( n.timeZoneOffset == tzo && n.rank == rank ) {
                timeZoneOffsetNodes.removeElementAt( i );
                removed = true;
                break;
            }
        }

        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( removed );
        }

        updateTimeZoneFromNodes();
    }

    /**
     * On-screen rendering: as a RenderingContext this control is never printing or
     * printer-friendly.
     */
    public boolean isPrinting() {
        return false;
    }

    public boolean isPrinterFriendly() {
        return false;
    }

    /**
     * Lays out the labels again, repaints and notifies observers without changing the mapping.
     */
    final void refresh3() {
        invalidateContext();
        repaint2();
        notifyObservers();
    }

    /**
     * Returns the minutes to add to UTC bar times for display. Periodic aggregations and an
     * unattached control use 0.
     */
    int getUTCOffset() {
        if ( this.chartSpace == null ) {
            return 0;
        } else if ( Aggregation.isPeriodic( chartSpace.getChartProperties().getAggregation() ) ) {
            // periodic charts are not shifted by a time zone
            return 0;
        } else {
            switch ( chartSpace.getTimeZoneSetting() ) {
                case 0: // local time
                    return ChartSpace.getLocalUTCOffset();
                case 1: // chart time zone
                    return timeZoneOffset.getOffsetFromUTCInMinutes();
                case 2: // UTC
                    return 0;
                default:
                    if ( Debug.assertsEnabled ) {
                        Debug.assertTrue( false );
                    }
                    return 0;
            }
        }
    }

    /**
     * Attaches once (asserted), registers for property changes and lays out: stretched positions,
     * or a reference moved to the composite's last time.
     */
    void setChartSpace( ChartSpace space ) {
        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( space != null );
            Debug.assertTrue( this.chartSpace == null );
        }

        this.chartSpace = space;
        this.chartSpace.getChartProperties().addChartPropertiesListener( chartPropertiesListener );

        StretchPeriod sPeriod = getStretchPeriod();
        if ( sPeriod != StretchPeriod.none ) {
            updateBarPositions();
        } else {
            DateTime latestTime = new DateTime();
            compositeSchedule.getLastTimeIterator().getTime( latestTime );
            coordinateMap.reset( compositeSchedule, latestTime, this );
            setReferenceTime( latestTime );
        }
    }

    /**
     * After detaching, getStretchPeriod reports none, getUTCOffset returns 0 and repaint2 does
     * nothing.
     */
    final void detachChartSpace() {
        if ( Debug.assertsEnabled ) {
            Debug.assertTrue( chartSpace != null );
        }

        chartSpace.getChartProperties().removeChartPropertiesListener( chartPropertiesListener );
        chartSpace = null;
    }

    /**
     * Passing null hides the cursor label. Repaints are skipped until a paint has completed, for
     * example before the first paint or after a failed one.
     */
    final void setCursorTime( DateTime cTime ) {
        cursorTime = cTime;
        if ( paintComplete ) {
            repaint2();
        }
    }

    /**
     * The time at the middle of the width becomes the reference, at the right edge, and the bar
     * width scales by width / (width / 2 + bar width). Example: width 400 and 5-pixel bars give a
     * pivot of 200 + 5 = 205 and a new width of 400 * 5 / 205 = 9. Only the time written by
     * stepToX is used, not the x it returns.
     */
    public final void zoomAtCenter() {
        DateTime targetTime = new DateTime();
        int pivotX = getBounds().width;
        pivotX /= 2;
        stepToX( pivotX, targetTime );
        int targetBarWidth = barWidthFor( targetTime );
        pivotX += targetBarWidth;
        if ( pivotX == 0 ) return;

        int zoomTargetBarWidth = getBounds().width * targetBarWidth / pivotX;
        zoomTo( new ZoomStepInfo( targetTime, zoomTargetBarWidth ) );
    }

    /**
     * Widths above 100 are ignored without touching the stack. Otherwise the current reference
     * time and bar width are pushed for undo, then the new width and time are applied. setBarWidth
     * raises widths below 1 to 1, and in stretched mode setReferenceTime does nothing.
     */
    public final void zoomTo( ZoomStepInfo info ) {
        // ignore zoom steps beyond the maximum bar width
        boolean validBarWidth = true;
        if ( info.getBarWidth() > 100 ) {
            validBarWidth = false;
        }

        if ( !validBarWidth ) return;
        DateTime currentReference = new DateTime( getReferenceTime() );
        ZoomStepInfo step = new ZoomStepInfo( currentReference, barWidthFor( currentReference ) );
        zoomStack.push( step );
        setBarWidth( info.getBarWidth() );
        setReferenceTime( info.getReferenceTime() );
    }

    /**
     * Scrolls one visible width towards earlier times.
     */
    public final void previousPage() {
        // Only whole bars move, so up to one bar width less than the visible width may scroll; in
        // stretched mode nothing moves.
        scrollByPixels( getSize().width - rightMargin );
        getChartSpace().refreshTrackedValue();
    }

    /**
     * Scrolls one visible width towards later times.
     */
    public final void nextPage() {
        scrollByPixels( -( getSize().width - rightMargin ) );
        getChartSpace().refreshTrackedValue();
    }

    /**
     * Shows the latest bar at the right edge.
     */
    public final void scrollToEdge() {
        moveReferenceToLast();
        getChartSpace().refreshTrackedValue();
    }

    /**
     * Shows the earliest bar of the main objects' data at the left edge.
     */
    public final void scrollToStart() {
        DateTime firstTime = null;
        DateTime barTime = new DateTime();
        // Each main object's series is asked for its first bar and disposed after use; objects
        // without a data source are skipped.
        for ( Iterator it = getChartSpace().getAllMainObjects().iterator(); it.hasNext(); ) {
            ChartDataSource dataSource = ( ( MainObject ) it.next() ).getMainPlot().getDataSource();
            if ( dataSource != null ) {
                TimeSeries series = dataSource.getTimeSeries();
                TimeSeriesIterator head = series.getHead();
                if ( head.moveForward() ) {
                    head.seekTo( barTime );
                    if ( firstTime == null || barTime.millis < firstTime.millis ) {
                        firstTime = new DateTime( barTime );
                    }
                }
                series.dispose();
            }
        }
        if ( firstTime != null ) {
            // The first bar is put at the right edge, then the later bars that fit beside it fill
            // the view.
            setReferenceTime( firstTime );
            // Negative pixels move the view later: width 400 with 5-pixel bars gives -395, which
            // moves the reference 79 bars later, so the first bar spans 0..5.
            scrollByPixels( barWidthFor( firstTime ) - ( getSize().width - rightMargin ) );
            getChartSpace().refreshTrackedValue();
        }
    }

    /**
     * Undoes every zoom and shows the latest bar.
     */
    public final void resetView() {
        undoZoom( true );
        scrollToEdge();
    }

    public final void undoLastZoom() {
        undoZoom( false );
    }

    /**
     * With oldestZoom, the bottom entry (the earliest state still saved) is restored and the rest
     * cleared; otherwise only the newest entry is popped. An empty stack does nothing.
     */
    public final void undoZoom( boolean oldestZoom ) {
        if ( isZoomStackEmpty() ) return;
        ZoomStepInfo step = null;
        if ( oldestZoom ) {
            step = ( ZoomStepInfo ) zoomStack.elementAt( 0 );
            zoomStack.clear();
        } else {
            step = ( ZoomStepInfo ) zoomStack.pop();
        }

        if ( step != null ) {
            setBarWidth( step.getBarWidth() );
            setReferenceTime( step.getReferenceTime() );
        }
    }

    public boolean isZoomStackEmpty() {
        return zoomStack.empty();
    }

    public void keyTyped( KeyEvent e ) {
    }

    public void keyPressed( KeyEvent e ) {
    }

    /**
     * Only Alt releases are consumed; other keys are left alone.
     */
    public void keyReleased( KeyEvent e ) {
        if ( e.getKeyCode() == KeyEvent.VK_ALT ) {
            e.consume();
        }
    }

    /**
     * Exposes the live unstretched map and reference x, so callers see later resets.
     */
    protected TimeToXCoordinateMap getCoordinateMap() {
        return coordinateMap;
    }

    protected int getReferenceXInCoordinateMap() {
        return referenceX;
    }

    /**
     * Builds the stretched layout for the stretch period. With compatible aggregations, every bar
     * from the one at or before the period's start through the period's end is listed; lastBarTime
     * is the first time after the end and firstBarTime the bar before the first listed one.
     * Otherwise only the two bars at or before the period's start and end are listed, with their
     * outer neighbours as first and last bar times.
     */
    private void updateBarPositions() {
        StretchPeriod sPeriod = getStretchPeriod();
        ConstDateTime firstTime = compositeSchedule.getFirstTime( sPeriod );
        ConstDateTime lastTime = compositeSchedule.getLastTime( sPeriod );

        ArrayList times = new ArrayList();
        long oldFirstTimeMillis = ( firstBarTime == null ) ? -1 : firstBarTime.millis;
        long oldLastTimeMillis = ( lastBarTime == null ) ? -1 : lastBarTime.millis;
        // -1 stands for no previous layout.
        int oldTimeCount = ( barStartTimes == null ) ? -1 : barStartTimes.length;
        double oldBarSpacing = barSpacing;

        if ( compositeSchedule.areAggregationsCompatible() ) {
            TimeIterator iterator = compositeSchedule.getSmallerOrEqualTimeIterator( firstTime );
            DateTime currentTime = new DateTime();
            while ( true ) {
                iterator.getTime( currentTime );

                if ( currentTime.millis <= lastTime.millis ) {
                    times.add( new DateTime( currentTime ) );
                    iterator.moveForward();
                } else {
                    break;
                }
            }

            lastBarTime = new DateTime( currentTime );
            barStartTimes = ( ConstDateTime[] ) times.toArray( new ConstDateTime[0] );

            iterator = compositeSchedule.getSmallerOrEqualTimeIterator( firstTime );
            iterator.moveBackward();
            iterator.getTime( currentTime );
            firstBarTime = new DateTime( currentTime );
        } else {
            TimeIterator iterator = compositeSchedule.getSmallerOrEqualTimeIterator( firstTime );
            DateTime currentTime = new DateTime();
            iterator.getTime( currentTime );
            times.add( new DateTime( currentTime ) );
            iterator.moveBackward();
            iterator.getTime( currentTime );
            firstBarTime = new DateTime( currentTime );

            iterator = compositeSchedule.getSmallerOrEqualTimeIterator( lastTime );
            iterator.getTime( currentTime );
            times.add( new DateTime( currentTime ) );
            iterator.moveForward();
            iterator.getTime( currentTime );
            lastBarTime = new DateTime( currentTime );

            barStartTimes = ( ConstDateTime[] ) times.toArray( new ConstDateTime[0] );
        }

        // always leave 1 bar of width space
        barSpacing = ( ( double ) ( getSize().width - rightMargin ) / ( 1 + barStartTimes.length ) );
        this.labelMargin = ( int ) ( barSpacing / 4 );

        if ( oldFirstTimeMillis != firstBarTime.millis
                || oldLastTimeMillis != lastBarTime.millis
                || oldTimeCount != barStartTimes.length
                || oldBarSpacing != barSpacing ) {
            // only invalidate our caches if the parameters of our mapping have changed
            xByTimeMillis = new HashMap();
            timeByX = new HashMap();
            xByX = new HashMap();
            currentRenderingContext = null;
            repaint2();
        }
    }

    /**
     * Without a chart space the control behaves as unstretched.
     */
    public StretchPeriod getStretchPeriod() {
        if ( chartSpace == null ) {
            return StretchPeriod.none;
        } else {
            return chartSpace.getChartProperties().getStretchPeriod();
        }
    }

    /**
     * Placeholder schedule of simulated times ending at currentUtcTime, using the chart's
     * aggregation. Its iterator and aggregation methods dereference owner.chartSpace, so they need
     * a chart space attached.
     */
    final class DefaultSchedule implements Schedule {

        private TimeScaleControl owner = TimeScaleControl.this;

        private DefaultSchedule() {
        }

        public final TimeIterator getLastTimeIterator() {
            return SimulatedTimeIterator.create( currentUtcTime, owner.chartSpace.getChartProperties().getAggregation(),
                    owner.chartSpace.getChartProperties().getIntradayAggregation() );
        }

        public final ConstDateTime getLastTime() {
            return currentUtcTime;
        }

        public final ConstDateTime getFirstTime( StretchPeriod s ) {
            return StretchPeriod.getStartTime( getLastTime(), s );
        }

        public final ConstDateTime getLastTime( StretchPeriod s ) {
            return StretchPeriod.getEndTime( getLastTime(), s );
        }

        public final TimeIterator getSmallerOrEqualTimeIterator( ConstDateTime time ) {
            return SimulatedTimeIterator.create( time, owner.chartSpace.getChartProperties().getAggregation(),
                    owner.chartSpace.getChartProperties().getIntradayAggregation() );
        }

        public final Aggregation getAggregation() {
            return owner.chartSpace.getChartProperties().getAggregation();
        }

        public final int getIntradayMinutesAggregation() {
            return owner.chartSpace.getChartProperties().getIntradayAggregation();
        }

        public final boolean areAggregationsCompatible() {
            return true;
        }

        public final CanonicalSession[] getSessions() {
            return defaultSessions;
        }

        public final Object getIdentity() {
            return this;
        }
    }

    /**
     * Lays out again on every committed change to the chart properties; previews are ignored.
     */
    final class MyChartPropertiesListener implements ChartPropertiesListener {

        private TimeScaleControl owner = TimeScaleControl.this;

        private MyChartPropertiesListener() {
        }

        public final void onPropertiesPreview( ChartProperties p ) {
        }

        /**
         * In unstretched mode, any property change resets the map and jumps the reference to the
         * composite's last time, so the view returns to the newest bar.
         */
        public final void onPropertiesChanged( ChartProperties p ) {
            StretchPeriod sPeriod = owner.getStretchPeriod();
            if ( sPeriod != StretchPeriod.none ) {
                owner.updateBarPositions();
            } else {
                DateTime latestTime = new DateTime();
                owner.compositeSchedule.getLastTimeIterator().getTime( latestTime );
                owner.coordinateMap.reset( owner.compositeSchedule, latestTime, owner );
                owner.setReferenceTime( latestTime );
            }

            owner.invalidateContext();
            owner.notifyObservers();
            owner.repaint2();
        }
    }
}
