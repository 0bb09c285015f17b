/*
 * Derives a time series whose bars are computed by a StudyCalculator, either from one source
 * series or, when there is none, from dependant series fetched by symbol through the chart
 * session. Results live in a StudyCache owned by each instance. Input change callbacks only mark
 * the earliest affected time there, and iterator requests and value lookups call recalculate
 * first, so the cache is brought up to date lazily. Schedule queries such as aggregation, sessions
 * and time iterators are delegated to the source series or to a composite of the dependants.
 * Instances are reference counted through clone and dispose, and dropping the last reference
 * releases the inputs, child studies and symbol record.
 */
package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSession;
import com.lanvofen.jmaf.charts.CompositeSchedule;
import com.lanvofen.jmaf.charts.Schedule;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.charts.study.FieldSubsetTimeSeries;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.charts.util.TimeSeriesProxy;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.marketcenter.McTimeSeries;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.util.DbgDisposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Implements arbitrary calculations and time series composition,
 * that is something that is calculated on several input series.
 */

public final class CommonStudySeries extends CompositeStatus implements TimeSeries, TimeSeriesObserver, DbgDisposable
{
    /**
     * Sentinel start time: setting it as the pending time makes the cache clear and recalculate
     * every bar, and an iterator at head reports it as its time.
     */
    final static DateTime epochTime = new DateTime(1,1,1);
    /**
     * Used as the end of every change range forwarded to observers, because a change at one bar
     * can alter every calculated value after it.
     */
    private final static DateTime maxTime = new DateTime(3000,1,1);

    /**
     * Primary input; when null, calculations walk the dependant series instead and schedule
     * queries go to a composite of them.
     */
    TimeSeries sourceSeries;
    /**
     * Notified on the Swing event thread from the three TimeSeriesObserver callbacks below.
     */
    private List observers = new ArrayList();
    private ChartSession session;
    private ChartProperties properties;
    StudyCalculator calculator; // StudyCalculator
    private TimeSeriesField[] fields; // TimeSeriesField
    /**
     * Maps each calculator field to its slot in a StudyCalcResult, so an entry lookup by field is
     * one map access.
     */
    private Map fieldIndexes = new HashMap(); // of TimeSeriesField to Integer
    private TimeSeriesField[][] fieldCombinations;
    private TimeSeriesField defaultField;
    /**
     * Starts at one for the creator; clone adds a holder and dispose removes one, and resources
     * are released when it reaches zero.
     */
    private int refCount = 1;
    /**
     * Keyed by the exact symbol string given to getDependantSeries; insertion order is kept, so
     * the first symbol added stays first for getFirstDependantSymbol and getSymbolTimeSeries.
     */
    Map dependantSeries = new LinkedHashMap(); // of String to TimeSeries
    /**
     * Created through addChildStudy, observed by this series and disposed together with it.
     */
    private Collection childSeries = new ArrayList(); // of CommonStudySeries;
    /**
     * Started lazily by getSymbolRecord, replaced by the cache when the unwrapped symbol changes,
     * and stopped on the final dispose.
     */
    SymbolRecord symbolRecord = null;
    /**
     * One calculated entry per input bar, kept in ascending time order.
     */
    private StudyCache cache = new StudyCache(this);
    private Schedule schedule;
    CommonStudyCalcErrorHandler errorHandler = null;

    /**
     * Creates a StudySeries, which is a series with calculated fields, based
     * on input common time series <code>sourceSeries</code>.
     *
     * @param sourceSeries Input series for calculations
     * @param session CharSession to obtain sourceSeries for dependant symbols, if necessary.
     * @param calculator study calculator
     * @param errorHandler error handler.
     */
    public CommonStudySeries(TimeSeries sourceSeries, ChartSession session, ChartProperties properties, StudyCalculator calculator,
                             CommonStudyCalcErrorHandler errorHandler)
    {
        this.sourceSeries = sourceSeries;
        this.session = session;
        this.properties = properties;
        this.errorHandler = errorHandler;

        // The calculator must report at least one field, because the default field below is
        // element 0.
        fields = calculator.getFields();
        for(int i = 0; i < fields.length; i++)
            fieldIndexes.put(fields[i], i);

        this.calculator = calculator;
        // Initialization runs before the schedule is chosen, so any dependant series added during
        // it are already in dependantSeries when the composite schedule is built below.
        IStudyInitializationContext ctx = new IStudyInitializationContext(this);
        this.calculator.initialize(ctx);

        if(this.sourceSeries != null) {
            this.schedule = this.sourceSeries;

            // Subscribing routes input changes to the observer callbacks, which mark the cache for
            // recalculation.
            this.sourceSeries.addObserver(this);
            this.sourceSeries.addStatusListener(this);
        } else {
            final CompositeSchedule schedule = new CompositeSchedule();
            for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();) {
                final TimeSeries series = (TimeSeries)iter.next();
                schedule.addSchedule(series);
            }
            this.schedule = schedule;
        }

        this.fieldCombinations = new TimeSeriesField[][] { fields };
        this.defaultField = fields[0];

        // Marks the whole range pending, so the first access computes every bar.
        this.cache.setPendingTime (epochTime);
    }

    public final TimeSeriesField[] getFields()
    {
        return fields;
    }

    public final TimeSeriesField[][] getPossibleFieldCombinations()
    {
        return fieldCombinations;
    }

    public final TimeSeriesField getDefaultField()
    {
        return defaultField;
    }

    public final TimeIterator getLastTimeIterator()
    {
        return schedule.getLastTimeIterator();
    }

    public final ConstDateTime getLastTime()
    {
        // Recalculates through getLastBarIterator and copies out the time of the last cached
        // entry, or the epoch sentinel when the cache is empty.
        DateTime lastTime = new DateTime();
        getLastBarIterator().seekTo(lastTime);
        return lastTime;
    }

    public final ConstDateTime getFirstTime(StretchPeriod stretchPeriod)
    {
        if(sourceSeries != null)
            return sourceSeries.getFirstTime(stretchPeriod);

        // Without a source series, the earliest first time over all dependant series is returned.
        ConstDateTime time = null;
        for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();)
        {
            final TimeSeries series = (TimeSeries)iter.next();
            final ConstDateTime seriesTime = series.getFirstTime(stretchPeriod);
            if(time == null) {
                time = seriesTime;
            } else if(time.millis > seriesTime.millis)
                time = seriesTime;
        }

        return new ConstDateTime(time); // immutable
    }

    public final ConstDateTime getLastTime(StretchPeriod stretchPeriod)
    {
        if(sourceSeries != null)
            return sourceSeries.getLastTime(stretchPeriod);

        // Without a source series, the latest last time over all dependant series is returned.
        ConstDateTime time = null;
        for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();)
        {
            final TimeSeries series = (TimeSeries)iter.next();
            final ConstDateTime seriesTime = series.getLastTime(stretchPeriod);
            if(time == null) {
                time = seriesTime;
            } else if(time.millis < seriesTime.millis)
                time = seriesTime;
        }

        return new ConstDateTime(time); // immutable
    }

    public final TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime time)
    {
        return schedule.getSmallerOrEqualTimeIterator(time);
    }

    public final Aggregation getAggregation()
    {
        return schedule.getAggregation();
    }

    public final int getIntradayMinutesAggregation()
    {
        return schedule.getIntradayMinutesAggregation();
    }

    public final boolean areAggregationsCompatible()
    {
        return schedule.areAggregationsCompatible();
    }

    public final CanonicalSession[] getSessions()
    {
        return schedule.getSessions();
    }

    public final Object getIdentity()
    {
        return schedule.getIdentity();
    }

    public final void addObserver(TimeSeriesObserver observer)
    {
        observers.add(observer);
    }

    public final void removeObserver(TimeSeriesObserver observer)
    {
        observers.remove(observer);
    }

    public final int getBarCount()
    {
        // Counts cached entries without recalculating, so the count can lag behind a pending
        // change until an iterator or lookup is requested.
        return cache.size();
    }

    @Override
    public final Object clone()
    {
        // Cloning shares this instance and only adds a reference; each clone must be matched by
        // one dispose.
        refCount++;
        return this;
    }

    public final void dispose()
    {
        // Only the call that brings the count to zero unsubscribes from the source series before
        // disposing it.
        refCount--;
        if(refCount == 0 && sourceSeries != null) {
            sourceSeries.removeObserver(this);
            sourceSeries.removeStatusListener(this);
            sourceSeries.dispose();
        }
        // The remaining release steps run only once no references remain.
        if(refCount > 0)
            return;

        if(symbolRecord != null)
            symbolRecord.stop();

        // Children and dependants were subscribed to by this series, so each is unsubscribed
        // before it is disposed.
        for(Iterator iter = childSeries.iterator(); iter.hasNext();) {
            final CommonStudySeries series = (CommonStudySeries)iter.next();
            series.removeObserver(this);
            series.removeStatusListener(this);
            series.dispose();
        }
        childSeries.clear();

        for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();)
        {
            final TimeSeries series = (TimeSeries) iter.next();
            series.removeObserver(this);
            series.removeStatusListener(this);
            series.dispose();
        }
        dependantSeries.clear();
        errorHandler = null;
    }

    public final boolean isDisposed()
    {
        return (refCount == 0);
    }

    public final McTimeSeries getSymbolTimeSeries()
    {
        // Starts from the source series, or the first dependant added, and unwraps field-subset
        // and proxy wrappers until a market-center series is reached.
        TimeSeries timeSeries = sourceSeries;
        if(timeSeries == null && dependantSeries.size() > 0)
            timeSeries = (TimeSeries) dependantSeries.values().iterator().next();

        if(timeSeries != null) {
            // A series of any other type is not unwrapped, so the loop repeats on it and falls
            // through to null after ten passes; a wrapper returning null ends it at once.
            for(int i = 0; i < 10; i++) { // unwrap nested series, at most 10 levels
                if(timeSeries == null)
                    return null;

                if(timeSeries instanceof McTimeSeries)
                    return (McTimeSeries) timeSeries;
                else if(timeSeries instanceof FieldSubsetTimeSeries)
                    timeSeries = ((FieldSubsetTimeSeries)timeSeries).getEncloseTimeSeries();
                else if(timeSeries instanceof TimeSeriesProxy)
                    timeSeries = ((TimeSeriesProxy)timeSeries).getTimeSeries();
            }
        }

        return null;
    }

    // from TimeSeriesObserver
    public final void onVisibleRangeChanged(final ConstDateTime startTime, final ConstDateTime endTime)
    {
        // The cache is marked in the caller's thread, observers hear of it later on the Swing
        // event thread, and the recalculation itself waits for the next access.
        cache.setPendingTime (startTime);

        SwingUtilities.invokeLater(
            new Runnable() {
                public final void run() {
                    for(final Iterator iterator = CommonStudySeries.this.observers.iterator(); iterator.hasNext();) {
                        TimeSeriesObserver observer = (TimeSeriesObserver) iterator.next();
                        observer.onVisibleRangeChanged (startTime, endTime);
                    }
                }
            }
        );
    }

    // from TimeSeriesObserver
    public final void onSeriesChanged (TimeSeries series, final ConstDateTime startTime, final ConstDateTime endTime)
    {
        // Observers are told this series changed, with the range running to maxTime because later
        // calculated values build on earlier bars.
        cache.setPendingTime (startTime);

        SwingUtilities.invokeLater(
            new Runnable() {
                public final void run() {
                    for(final Iterator iterator = CommonStudySeries.this.observers.iterator(); iterator.hasNext();) {
                        TimeSeriesObserver observer = (TimeSeriesObserver) iterator.next();
                        observer.onSeriesChanged (CommonStudySeries.this, startTime, maxTime);
                    }
                }
            }
        );
    }

    // from TimeSeriesObserver
    public final void onDataChanged ()
    {
        // A data change carries no range, so everything is invalidated and recalculation restarts
        // from the epoch sentinel.
        cache.setPendingTime (epochTime);

        SwingUtilities.invokeLater(
            new Runnable() {
                public final void run() {
                    for(final Iterator iterator = CommonStudySeries.this.observers.iterator(); iterator.hasNext();) {
                        TimeSeriesObserver observer = (TimeSeriesObserver) iterator.next();
                        observer.onSeriesChanged (CommonStudySeries.this, epochTime, maxTime);
                    }
                }
            }
        );
    }

    public final TimeSeriesIterator getLastBarIterator()
    {
        // The iterators returned here are discarded; each input, child study included, is asked
        // for its last bar before the cache recalculates from them.
        if(sourceSeries != null)
            sourceSeries.getLastBarIterator();
        for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();) {
            final TimeSeries series = (TimeSeries)iter.next();
            series.getLastBarIterator();
        }
        for(Iterator iter = childSeries.iterator(); iter.hasNext();) {
            final CommonStudySeries series = (CommonStudySeries)iter.next();
            series.getLastBarIterator();
        }

        cache.recalculate();
        // The iterator starts at the last entry; on an empty cache that is index -1, the head
        // position.
        return new CommonStudySeriesIterator(cache.size() - 1);
    }

    private void skipWarmupBars(TimeSeriesIterator iterator)
    {
        // When the input iterator sits at a positive bar index below the calculator's warm-up
        // requirement, it is moved backward up to that many times or until head, otherwise it is
        // left alone. With a requirement of 20 and an iterator at bar 5, six moves reach head and
        // the seventh fails.
        int warmupBars = calculator.getSourceSeriesRequiredBars();
        int barIndex;
        if(warmupBars > 0 && (barIndex = iterator.getBarIndex()) > 0 && barIndex < warmupBars)
        {
            while(warmupBars > 0 && iterator.moveBackward()) {
                --warmupBars;
            }
        }
    }

    public final TimeSeriesIterator getSmallerOrEqualIterator(ConstDateTime time)
    {
        // Make sure adequate number of bars is retrieved into cache
        if(sourceSeries != null)
            skipWarmupBars(sourceSeries.getSmallerOrEqualIterator(time));
        for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();) {
            final TimeSeries series = (TimeSeries)iter.next();
            skipWarmupBars(series.getSmallerOrEqualIterator(time));
        }
        for(Iterator iter = childSeries.iterator(); iter.hasNext();) {
            final CommonStudySeries series = (CommonStudySeries)iter.next();
            skipWarmupBars(series.getSmallerOrEqualIterator(time));
        }

        cache.recalculate();
        // The search calls compareTo on each StudyCacheEntry with the time key; a miss returns
        // minus the insertion point minus one, and -index - 2 turns that into the last entry
        // before time. With entries at 10, 20, 30 and time 25 the search gives -3, so index
        // becomes 1 (time 20); a time before the first entry gives -1, the head.
        int index = Collections.binarySearch(cache, time);
        if(index < 0)
            index = -index - 2;
        return new CommonStudySeriesIterator(index);
    }

    public final TimeSeriesIterator getHead()
    {
        if(sourceSeries != null)
            sourceSeries.getHead();
        for(Iterator iter = dependantSeries.values().iterator(); iter.hasNext();) {
            final TimeSeries series = (TimeSeries)iter.next();
            series.getHead();
        }
        for(Iterator iter = childSeries.iterator(); iter.hasNext();) {
            final CommonStudySeries series = (CommonStudySeries)iter.next();
            series.getHead();
        }

        cache.recalculate();
        // The head sits before entry 0, so the first moveForward reaches the earliest calculated
        // bar.
        return new CommonStudySeriesIterator(-1);
    }

    public final TimeSeries getDependantSeries(String symbol)
    {
        // Repeated requests for the same symbol string share one series; a new symbol is fetched
        // from the session with this series' properties, subscribed to and kept until the final
        // dispose.
        TimeSeries series = (TimeSeries) dependantSeries.get(symbol);
        if(series != null)
            return series;
        series = session.getTimeSeriesFor(new RawSymbolName(symbol), properties);

        series.addObserver(this);
        series.addStatusListener (this);
        dependantSeries.put (symbol, series);

        return series;
    }

    public final String getFirstDependantSymbol()
    {
        // Insertion order of the map makes this the first symbol requested, or null when none was.
        return (dependantSeries.size() > 0) ? (String) dependantSeries.keySet().iterator().next() : null;
    }

    /**
     * Adds a secondary study based on the results
     * of calculations for this series.
     */
    public final CommonStudySeries addChildStudy(StudyCalculator calculator)
    {
        return addChildStudy (null, calculator);
    }

    public final CommonStudySeries addChildStudy(TimeSeries timeSeries, StudyCalculator calculator)
    {
        // A null timeSeries means the child reads a clone of this study's source series; with
        // neither available no child is created and null is returned.
        TimeSeries inputSeries = timeSeries;
        if(inputSeries == null && sourceSeries != null)
            inputSeries = (TimeSeries) sourceSeries.clone();

        if(inputSeries == null)
            return null;

        final CommonStudySeries child = new CommonStudySeries(inputSeries, session, properties, calculator, errorHandler);
        // This series observes the child, so child changes mark its own cache pending.
        child.addObserver(this);
        child.addStatusListener(this);
        childSeries.add(child);
        return child;
    }

    public final Object getValue(TimeSeriesField field, DateTime time)
    {
        // Looks up the entry at or before time after any pending recalculation; null when time
        // precedes the first entry.
        final StudyCacheEntry entry = cache.getEntry(time, 0);
        return (entry != null) ? entry.getValue (field) : null;
    }

    public final double getDoubleAt(int seriesIndex, DateTime time, int offset)
    {
        // Reads result slot seriesIndex of the entry offset bars away from the one at or before
        // time. Returns NaN when that position falls outside the cache or time precedes the first
        // entry.
        StudyCacheEntry entry = cache.getEntry(time, offset);
        return (entry != null) ? entry.getDouble(seriesIndex) : Double.NaN;
    }

    public final double getNumericValue(TimeSeriesField field, DateTime time)
    {
        final StudyCacheEntry entry = cache.getEntry(time, 0);
        return (entry != null) ? entry.getNumericValue(field) : Double.NaN;
    }

    public final double getAverageValue(TimeSeriesField field, int period, DateTime time)
    {
        // Averages up to period entries ending at the entry at or before time; NaN when time
        // precedes every entry.
        final int index = cache.findIndex(time);
        return (index >= 0) ? cache.computeAverage(index, field, period) : Double.NaN;
    }

    public final SymbolRecord getSymbolRecord()
    {
        McTimeSeries timeSeries;
        // Created and started on the first call that finds a market-center series through
        // getSymbolTimeSeries; stays null while none is found.
        if(symbolRecord == null && (timeSeries = getSymbolTimeSeries()) != null) {
            symbolRecord = new SymbolRecord(timeSeries.getSymbol());
            symbolRecord.start();
        }

        return symbolRecord;
    }

    /**
     * Walks the cache by index: -1 is the head before the first entry and 0 to size - 1 are bars.
     * It reads the cache live, so a recalculation between calls changes what an index refers to.
     */
    public final class CommonStudySeriesIterator implements TimeSeriesIterator
    {
        private int index;
        private CommonStudySeries series;

        public CommonStudySeriesIterator(int index)
        {
            series = CommonStudySeries.this;
            // Indices below -1 clamp to head and indices at or past the end clamp to size.
            if(index < -1)
                this.index = -1;
            else if(index >= cache.size())
                this.index = cache.size();
            else
                this.index = index;
        }

        public final boolean moveForward()
        {
            // Stops at the last entry and returns false instead of moving past it.
            if(index < series.cache.size() - 1) {
                index++;
                return true;
            } else
                return false;
        }

        public final boolean moveBackward()
        {
            // Moves down from any index as far as -1 and returns false only at head.
            if(index != -1) {
                index--;
                return true;
            } else
                return false;
        }

        public final void seekTo(DateTime dateTime)
        {
            // Writes the current entry's time into the caller's DateTime, or the epoch sentinel at
            // head.
            dateTime.setTo((index != -1)
                ? ((StudyCacheEntry) series.cache.get(index)).getTime()
                : epochTime.getTotalMilliseconds());
        }

        public final boolean isAtHead()
        {
            return (index == -1);
        }

        /**
         * Returns current value for a field
         */
        public final Object getValue(TimeSeriesField field)
        {
            return getValueAt (field, 0);
        }

        /**
         * Get the integer value associated with a particular field.
         */
        public final int getIntValue(TimeSeriesField field)
        {
            return getIntValueAt (field, 0);
        }

        /**
         * Get the double value associated with a particular field.
         */
        public final double getDoubleValue(TimeSeriesField field)
        {
            return getDoubleValueAt (field, 0);
        }

        /**
         * @return true if this time series contain all history bars, false if only a few at the end are available
         */
        public final boolean isHistoryAvailable()
        {
            return true;
        }

        public final Object getValueAt(TimeSeriesField field, int offset)
        {
            // The offset is relative to the current index, so -1 reads the previous bar; positions
            // outside the cache give null.
            int lookIndex = index + offset;
            if(lookIndex >= 0 && lookIndex < series.cache.size())
                return ((StudyCacheEntry) series.cache.get(lookIndex)).getValue(field);
            else
                return null;
        }

        /**
         * Get the integer value associated with a particular field.
         */
        public final int getIntValueAt(TimeSeriesField field, int offset)
        {
            int lookIndex = index + offset;
            if(lookIndex >= 0 && lookIndex < series.cache.size()) {
                final StudyCacheEntry entry = (StudyCacheEntry) series.cache.get(lookIndex);
                Object value = entry.getValue (field);
                // Missing or non-numeric values read as Integer.MIN_VALUE.
                return (value instanceof Number) ? ((Number)value).intValue() : Integer.MIN_VALUE;
            } else
                return Integer.MIN_VALUE;
        }

        public final double getDoubleValueAt(TimeSeriesField field, int offset)
        {
            int lookIndex = index + offset;
            if(lookIndex >= 0 && lookIndex < series.cache.size()) {
                final StudyCacheEntry entry = (StudyCacheEntry) series.cache.get(lookIndex);
                return entry.getNumericValue(field);
            } else
                return Double.NaN;
        }

        public final TimeSeriesIterator copy()
        {
            // The copy starts at the same index and then moves on its own.
            return series.new CommonStudySeriesIterator(index);
        }

        public final int getBarIndex()
        {
            return index;
        }
    }

    /**
     * One calculated bar: its time in milliseconds and the calculator's result slots for it.
     */
    public final class StudyCacheEntry implements Comparable
    {
        long time = -1;
        StudyCalcResult result = null;
        private CommonStudySeries owner;

        public StudyCacheEntry(DateTime time, StudyCalcResult result)
        {
            owner = CommonStudySeries.this;
            this.time = time.getTotalMilliseconds();
            this.result = result;
        }

        public final long getTime()
        {
            return time;
        }

        public final Object get(int index)
        {
            return result.get(index);
        }

        public final Object getValue(TimeSeriesField field)
        {
            // Study fields read their own slot; StandardFields.defaultValue, when it is not a
            // study field itself, reads slot 0; any other field gives null.
            Integer index = (Integer) owner.fieldIndexes.get(field);
            if(index != null) {
                if(index.intValue() >= 0 && index.intValue() < owner.fieldIndexes.size())
                    return result.get(index);
            } else if(field == StandardFields.defaultValue)
                return result.get(0);
            return null;
        }

        public final double getDouble(int index)
        {
            Object v = get(index);
            // Non-numeric or null slots read as NaN.
            return (v instanceof Number) ? ((Number)v).doubleValue() : Double.NaN;
        }

        public final double getNumericValue(TimeSeriesField field)
        {
            Object v = getValue(field);
            return (v instanceof Number) ? ((Number)v).doubleValue() : Double.NaN;
        }

        public final int getInt(int index)
        {
            Object v = get(index);
            return (v instanceof Number) ? ((Number)v).intValue() : Integer.MIN_VALUE;
        }

        // from Comparable
        public final int compareTo(Object o)
        {
            // The argument is a ConstDateTime key, not another entry, which matches how
            // Collections.binarySearch calls compareTo on list elements when the cache is searched
            // by time.
            ConstDateTime l2 = (ConstDateTime) o;
            StudyCacheEntry l1 = this;
            long millis = l2.getTotalMilliseconds();
            return (l1.time < millis) ? -1 : (l1.time > millis) ? 1 : 0;
        }
    }
}
