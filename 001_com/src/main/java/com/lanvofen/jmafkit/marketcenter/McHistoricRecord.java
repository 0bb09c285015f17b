/*
 * Serves one historic bar (open, high, low, close, volume, open interest and bar time) of a symbol
 * as an ActiveRecord. The bar is picked either by stepping back from the newest bar or by a
 * calendar date. The constructor chooses the source. An index, a future date or a recent date
 * subscribes to a session time series, and the fields load in the status and series-change
 * callbacks. Older dates ask the session's historic bars aggregator, which answers through onBar.
 * Field values are readable only in status 0 or 3. Instances are shared through a clone/dispose
 * reference count, and the last dispose releases the series or the aggregator listener and drops
 * the record from the session cache by cacheKey.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class McHistoricRecord implements StatusListener, TimeSeriesObserver, ActiveRecord, HistoricBarListener {

    private static final Logger logger = Logger.getLogger(McHistoricRecord.class);

    // Status code: 1 while downloading, 0 once loaded.
    private int status = 1;
    /**
     * Replaced on every setStatus call; starts out matching the initial status of 1.
     */
    private OpinionInfoListener statusDescription = new SimpleStatusDescription("Downloading");
    /**
     * Starts at 1 for the creator. Each clone adds one and each dispose subtracts one, and
     * teardown runs only when the count reaches zero.
     */
    private int refCount = 1;
    private McSession session;
    private RawSymbolName symbol;
    private Aggregation aggregation;
    private int period;
    private String cacheKey;
    /**
     * NaN and Integer.MIN_VALUE mark values that are not loaded yet. They stay that way when no
     * bar exists for a requested date.
     */
    private double open = Double.NaN;
    private double high = Double.NaN;
    private double low = Double.NaN;
    private double close = Double.NaN;
    private int volume = Integer.MIN_VALUE;
    private int openInterest = Integer.MIN_VALUE;
    /**
     * Zero millis means no bar has been loaded yet; readField then returns it without the 12-hour
     * and time-zone adjustment.
     */
    private DateTime lastBarTime = new DateTime(0L);
    /**
     * Number of bars to step back from the newest bar, where 0 selects the newest bar itself. A
     * negative value means the record is selected by requestedTime instead.
     */
    private int barIndex;
    private DateTime requestedTime;
    /**
     * True once the record uses a direct bar request; onSeriesChanged then ignores series events.
     * awaitingBar marks that an aggregator listener is registered, so dispose knows to remove it.
     */
    private boolean downloading = false;
    private boolean awaitingBar = false;
    private TimeSeries series = null;
    /**
     * Time of the newest series bar already handled; onSeriesChanged reloads by index or date only
     * when the series grows past this time.
     */
    private DateTime lastSeenTime = new DateTime();

    // Listeners.
    private FastVector statusListeners;
    private FastVector recordListeners;
    private FastVector disposedListeners;

    public McHistoricRecord(McSession session, RawSymbolName symbol, DateTime requestedTime, Aggregation aggregation,
                            int period, int barIndex, String cacheKey) {
        // Allocated but never used.
        new Hashtable();
        statusListeners = new FastVector();
        recordListeners = new FastVector();
        disposedListeners = new FastVector();
        this.session = session;
        this.symbol = symbol;
        // A null date becomes new DateTime(). The checks below treat millis of zero or less as no
        // date given.
        this.requestedTime = requestedTime != null ? requestedTime : new DateTime();
        this.barIndex = barIndex;
        this.aggregation = aggregation;
        this.period = period;
        this.cacheKey = cacheKey;
        // Normalizes the date to the key the bars use: the day start, then the weekly anchor day
        // or the first of the month. onBar and the series lookups compare against this normalized
        // value for equality.
        if (this.requestedTime.millis > 0L) {
            this.requestedTime.truncateToDay();
            if (this.aggregation == Aggregation.weekly) {
                // Moves to weekday 4 of the same week. For example, a date whose getWeekday() is 2
                // gains 2 days.
                this.requestedTime.addDays(4 - this.requestedTime.getWeekday());
            } else if (this.aggregation == Aggregation.monthly) {
                // For example, the 17th loses 16 days and becomes the 1st of that month.
                this.requestedTime.subtractDays(this.requestedTime.getDay() - 1);
            }
        }

        // If date is given - ignore index.
        if (this.barIndex >= 0 && (this.requestedTime.millis > 0L)) {
            logger.info("Both index and date are given for " + symbol + " historic record, ignoring index");
            this.barIndex = -1;
        }

        // Date parameter is valid only for Daily/Weekly/Monthly aggregations, all others should use index.
        if ((this.requestedTime.millis > 0L) &&
                (this.aggregation == Aggregation.intraday || this.aggregation == Aggregation.tick)) {
            // The constructor makes no series or bar request here, so the record keeps status 1
            // and NaN values.
            logger.warn("Date parameter is supported only for Daily / Weekly / Monthly aggregations: " + symbol);
            return;
        }

        // Decide - request time series or bars?
        boolean requestSeries = (this.barIndex >= 0);
        if (!requestSeries) {

            // If request date is later than current date, request series.
            DateTime currentDate = DateTime.getCurrentUTCTime();
            // A future date cannot be fetched as a finished bar, so the series is used and the bar
            // is picked up once it appears.
            if (this.requestedTime.millis > currentDate.millis) {
                requestSeries = true;

            } else {
                currentDate.truncateToDay();

                // Given date is within last 2 days - download whole time series.
                if (this.aggregation == Aggregation.daily) {
                    // For example, if today is the 10th, the cutoff is the 8th: a request for the
                    // 8th uses the series, while a request for the 7th goes to the aggregator.
                    currentDate.subtractDays(2);
                    if (this.requestedTime.millis >= currentDate.millis) {
                        requestSeries = true;
                    }
                }

                // For Weeklys - if the date given is within the last 7 days.
                else if (this.aggregation == Aggregation.weekly) {
                    // Any weekly date on or after the day-start seven days back uses the series.
                    currentDate.subtractDays(7);
                    if (this.requestedTime.millis >= currentDate.millis) {
                        requestSeries = true;
                    }
                }

                // For Monthlys - if the date given is within the current month.
                else if (this.aggregation == Aggregation.monthly) {
                    // Moves the cutoff to the first day of the current month, so only dates in
                    // this month use the series.
                    currentDate.subtractDays(currentDate.getDay() - 1);
                    if (this.requestedTime.millis >= currentDate.millis) {
                        requestSeries = true;
                    }
                }
            }
        }

        // Request series.
        if (requestSeries) {
            // Status changes of the series reach onStatusSet/onStatusChanged and then
            // onStatusCode, and data changes reach onSeriesChanged.
            series = session.createDefaultTimeSeries(this.symbol, this.aggregation, this.period);
            series.addStatusListener(this);
            if (series != null) series.addObserver(this);
        }

        // Request separate bar.
        else {
            // Both flags are set before the request is made, so series events are ignored and
            // dispose can unregister from the aggregator. The result arrives in onBar.
            downloading = true;
            awaitingBar = true;
            setStatus(1, "Downloading");
            McHistoricBarsAggregator aggregator = session.getHistoricBarsAggregator();
            aggregator.requestBars(this.requestedTime, symbol.toString(), aggregation, this);
        }
    }

    /**
     * Becomes false once the series is dropped, either on the last dispose or when bars past the
     * requested date make it unnecessary.
     */
    public boolean isUsingTimeSeries() {
        return series != null;
    }

    /**
     * Lists the eight fields this record serves; last and close both read the same close value.
     */
    public ActiveField[] getFields() {
        return new ActiveField[]{
                StandardActiveFields.open,
                StandardActiveFields.high,
                StandardActiveFields.low,
                StandardActiveFields.last,
                StandardActiveFields.close,
                StandardActiveFields.barTime,
                StandardActiveFields.volume,
                StandardActiveFields.openInterest
        };
    }

    public boolean hasValue(ActiveField field) {
        if (field == StandardActiveFields.volume ||
                field == StandardActiveFields.openInterest ||
                field == StandardActiveFields.open ||
                field == StandardActiveFields.high ||
                field == StandardActiveFields.low ||
                field == StandardActiveFields.last ||
                field == StandardActiveFields.close ||
                field == StandardActiveFields.barTime
                ) {
            return true;
        }
        return false;
    }

    /**
     * Integer fields are boxed through readIntField and price fields through readDoubleField, so
     * the status gate applies to both. Any other field yields null.
     */
    public Object readField(ActiveField field) {
        if (field == StandardActiveFields.volume ||
                field == StandardActiveFields.openInterest) {
            return readIntField(field);
        }
        if (field == StandardActiveFields.open ||
                field == StandardActiveFields.high ||
                field == StandardActiveFields.low ||
                field == StandardActiveFields.last ||
                field == StandardActiveFields.close) {
            return readDoubleField(field);
        }
        if (field ==StandardActiveFields.barTime) {
            if (this.lastBarTime.millis == 0L ||
                    aggregation == Aggregation.tick || aggregation == Aggregation.intraday) {
                return this.lastBarTime;
            }
            // Daily and longer bars are reported at midday local time. For example, with
            // lastBarTime at midnight and a local offset of +2 hours (7,200,000 ms), the result is
            // midnight + 12 h − 2 h = 10:00.
            final long MILLIS_IN_12_HOURS = 1000*60*60*12;
            DateTime dt = new DateTime(this.lastBarTime.getTotalMilliseconds() + MILLIS_IN_12_HOURS);
            TimeZone tz = Calendar.getInstance().getTimeZone();
            // The offset is looked up at the bar's own instant, counted from 1970-01-01 as
            // DateTime measures it, so daylight-saving periods use the offset in force on that
            // date.
            int timezoneOffset = tz.getOffset(this.lastBarTime.getTotalMilliseconds() -
                                              new DateTime(1970, 1, 1).getTotalMilliseconds());
            dt.subtractMillis2((long) timezoneOffset);
            return dt;
        }
        return null;
    }

    public boolean hasGlobalFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag) {
        return false;
    }

    public void clearGlobalFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag) {
    }

    /**
     * Any status other than 0 or 3 returns Integer.MIN_VALUE, so callers never see half-loaded
     * values while downloading or after an error.
     */
    public int readIntField(ActiveField field) {
        if (status != 0 && status != 3) return Integer.MIN_VALUE;

        if (field == StandardActiveFields.volume) {
            return volume;
        } else if (field == StandardActiveFields.openInterest) {
            return openInterest;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Uses the same status gate as readIntField, but returns NaN.
     */
    public double readDoubleField(ActiveField field) {
        if (status != 0 && status != 3) return Double.NaN;

        if (field == StandardActiveFields.open) {
            return open;
        } else if (field == StandardActiveFields.high) {
            return high;
        } else if (field == StandardActiveFields.low) {
            return low;
        } else if (field == StandardActiveFields.last || field == StandardActiveFields.close) {
            return close;
        }
        return Double.NaN;
    }

    public void addActiveRecordListener(ActiveRecordListener l) {
        Debug.requireTrue(l != null);
        recordListeners.addElement(l);
    }

    public void removeActiveRecordListener(ActiveRecordListener l) {
        recordListeners.removeElement(l);
    }

    /**
     * The new listener immediately receives onStatusSet with the current status, so it does not
     * miss a state set before it registered.
     */
    public void addStatusListener(StatusListener l) {
        Debug.requireTrue(l != null);
        statusListeners.addElement(l);
        l.onStatusSet(this, status);
    }

    /**
     * The listener must be registered (checked by Debug.requireTrue). After removal it receives
     * onStatusCleared with the current status.
     */
    public void removeStatusListener(StatusListener l) {
        Debug.requireTrue(statusListeners.contains(l));
        statusListeners.removeElement(l);
        l.onStatusCleared(this, status);
    }

    /**
     * Adds a time series disposed listener which will be notified each time the underlying #TimeSeries object
     * supporting this record has been disposed of.
     * @param l the listener to add.
     */
    public final void addTimeSeriesDisposedListener(TimeSeriesDisposedListener l) {
        Debug.requireTrue(l != null);
        disposedListeners.addElement(l);
    }

    /**
     * Removes a time series disposed listener previously added via #addTimeSeriesDisposedListener.
     * @param l the listener to remove.
     */
    public final void removeTimeSeriesDisposedListener(TimeSeriesDisposedListener  l) {
        disposedListeners.removeElement(l);
    }

    private void notifyTimeSeriesDisposed() {
        // Iterates a FastVector built from disposedListeners rather than the field itself. Each
        // listener gets this record together with its symbol, aggregation and period.
        FastVector cachedListeners = new FastVector(disposedListeners);
        for (int i = 0; i < cachedListeners.size(); ++i) {
            TimeSeriesDisposedListener curListener = (TimeSeriesDisposedListener)cachedListeners.get(i);
            curListener.onTimeSeriesDisposed(this, symbol.toString(), aggregation, period);
        }
    }

    /**
     * Increments the reference count.
     * @return this same instance.
     */
    @Override
    public Object clone() {
        // Every clone must be matched by a dispose; otherwise the count never reaches zero and the
        // series or aggregator listener is never released.
        ++refCount;
        return this;
    }

    public boolean amISnapshotRecord() {
        return false;
    }

    public void refresh() {
        // Ignored.
    }

    public void dispose() {
        --refCount;
        // Only the last holder tears down. The series is detached and disposed before listeners
        // are told, and the session cache entry is removed last, so a later request builds a fresh
        // record.
        if (refCount == 0) {
            if (series != null) {
                series.removeObserver(this);
                series.removeStatusListener(this);
                series.dispose();
                series = null;
                // Runs after series is set to null, so isUsingTimeSeries already returns false
                // inside the callbacks.
                notifyTimeSeriesDisposed();
            }
            if (awaitingBar) {
                McHistoricBarsAggregator aggregator = session.getHistoricBarsAggregator();
                aggregator.removeListener(symbol.toString(), aggregation, this);
            }
            session.removeHistoricRecord(cacheKey);
        }
    }

    public int getStatus() {
        return status;
    }

    public OpinionInfoListener getStatusDescription() {
        return statusDescription;
    }

    /**
     * Both the set and the changed callbacks from the series funnel into onStatusCode with the
     * series' current status code.
     */
    public final void onStatusSet(StatusSource source, int status) {
        onStatusCode(status);
    }

    public final void onStatusCleared(StatusSource source, int status) {
        // Ignored.
    }

    public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus) {
        onStatusCode(newStatus);
    }

    /**
     * Status 1 is ignored and any other non-zero code is copied into this record along with the
     * series description. Status 0 locates the wanted bar by index or date and loads it, or
     * switches to a direct bar request when the series has no bar at or before the date.
     */
    private void onStatusCode(int newStatus) {

        // Series still downloading - nothing to load yet.
        if (newStatus == 1) {
            return;
        }

        // Disconnected / error status.
        if (newStatus != 0) {
            // The code and the description text are copied from the series. A copied status 3
            // still lets field reads through, while other codes block them.
            setStatus(newStatus, series.getStatusDescription().toString());
        }

        // Ok status - time series loaded.
        else {

            // Remember the time of the last bar.
            TimeSeriesIterator iter = series.getLastBarIterator();
            if (!iter.isAtHead()) iter.seekTo(lastSeenTime);
            TimeSeriesIterator rangeIter;

            // Request time is specified in index - step back from the last bar.
            if (barIndex >= 0) {
                rangeIter = series.getLastBarIterator();
                for (int i = 0; i < barIndex; ++i) {
                    rangeIter.moveBackward();
                    if (rangeIter.isAtHead()) {
                        rangeIter.moveBackward();
                        return;
                    }
                }
            }

            // Request time is specified in date - search for date.
            else {
                // Finds the newest bar whose time is at or before the normalized requestedTime.
                rangeIter = series.getSmallerOrEqualIterator(requestedTime);
                if (!rangeIter.isAtHead()) {
                    DateTime rangeIterDate = new DateTime();
                    rangeIter.seekTo(rangeIterDate);

                    // Exact date found - load fields.
                    if (rangeIterDate.equals(requestedTime)) {
                        loadFieldsFrom(rangeIter);
                    }

                    // No bar for the requested date - mark this record as loaded with its current values.
                    else {
                        setStatus(0, "Ok");
                        notifyFieldsChanged(getFields());
                    }

                    // Series already has bars after the requested date - it is no longer needed.
                    DateTime currentDate = new DateTime();
                    series.getLastBarIterator().seekTo(currentDate);
                    if (currentDate.millis > requestedTime.millis) {
                        series.removeObserver(this);
                        series.removeStatusListener(this);
                        series.dispose();
                        series = null;
                        notifyTimeSeriesDisposed();
                    }
                    return;
                }

                // No bar at or before the requested date - drop the series and request the bar directly.
                else {
                    series.removeObserver(this);
                    series.removeStatusListener(this);
                    series.dispose();
                    series = null;
                    notifyTimeSeriesDisposed();

                    this.downloading = true;
                    this.awaitingBar = true;
                    setStatus(1, "Downloading");
                    McHistoricBarsAggregator aggregator = session.getHistoricBarsAggregator();
                    aggregator.requestBars(requestedTime, symbol.toString(), aggregation, this);
                    return;
                }
            }

            // Load fields and notify listeners.
            loadFieldsFrom(rangeIter);
        }
    }

    public final void onVisibleRangeChanged(ConstDateTime firstVisibleTime, ConstDateTime lastVisibleTime) {
        // Ignored.
    }

    /**
     * Ignored while a direct bar download is in use. Growth past lastSeenTime re-resolves the bar
     * by index or date and may drop the series. Otherwise a change range that covers the loaded
     * bar time reloads that bar.
     */
    public final void onSeriesChanged(TimeSeries series, ConstDateTime firstTime, ConstDateTime lastTime) {

        // Bar is downloaded separately - series changes are not relevant.
        if (downloading) return;

        // Series has grown past the last seen time.
        if (lastTime != null) {
            TimeSeriesIterator lastIter;
            if (lastTime.millis > lastSeenTime.millis &&
                    !(lastIter = this.series.getLastBarIterator()).isAtHead()) {
                DateTime currentDate = new DateTime();
                lastIter.seekTo(currentDate);
                if (currentDate.millis > lastSeenTime.millis) {

                    // Load fields.
                    TimeSeriesIterator rangeIter;
                    if (barIndex >= 0) {
                        rangeIter = this.series.getLastBarIterator();
                        boolean reachedHead = false;
                        // Uses the same step-back as onStatusCode. Hitting the head skips the
                        // load, but lastSeenTime still advances below.
                        for (int i = 0; i < barIndex; ++i) {
                            rangeIter.moveBackward();
                            if (rangeIter.isAtHead()) {
                                rangeIter.moveBackward();
                                reachedHead = true;
                                break;
                            }
                        }
                        if (!reachedHead) loadFieldsFrom(rangeIter);
                    }
                    else {
                        rangeIter = this.series.getSmallerOrEqualIterator(requestedTime);
                        if (!rangeIter.isAtHead()) {
                            DateTime rangeIterDate = new DateTime();
                            rangeIter.seekTo(rangeIterDate);

                            // Exact date found - load fields.
                            if (rangeIterDate.equals(requestedTime)) {
                                loadFieldsFrom(rangeIter);
                            }

                            // Series already has bars after the requested date - it is no longer needed.
                            if (currentDate.millis > requestedTime.millis) {
                                this.series.removeObserver(this);
                                this.series.removeStatusListener(this);
                                this.series.dispose();
                                this.series = null;
                                notifyTimeSeriesDisposed();
                            }
                        }
                    }

                    // Update time stamp.
                    this.lastSeenTime.setTo(lastTime.getTotalMilliseconds());
                    return;
                }
            }
        }

        // Reload fields if the loaded bar lies within the changed range.
        if (lastBarTime.millis >= firstTime.millis && lastBarTime.millis <= lastTime.millis) {
            TimeSeriesIterator rangeIter;
            // A date-based record reloads only if the bar at or before the date is exactly the
            // requested one. An index-based record steps back barIndex bars again.
            if (requestedTime.millis > 0L) {
                rangeIter = this.series.getSmallerOrEqualIterator(requestedTime);
                DateTime currentDate = new DateTime();
                rangeIter.seekTo(currentDate);
                if (!currentDate.equals(requestedTime)) return;
            }
            else {
                rangeIter = this.series.getLastBarIterator();
                for(int i = 0; i < barIndex; ++i){
                    rangeIter.moveBackward();
                    if (rangeIter.isAtHead()) {
                        rangeIter.moveBackward();
                        return;
                    }
                }
            }

            loadFieldsFrom(rangeIter);
        }
    }

    public final void onDataChanged() {
        // Ignored.
    }

    /**
     * Accepts a bar only when its session date equals the normalized requestedTime. It then fills
     * all fields, sets status 0 and reports every field as changed.
     */
    public final void onBar(BarData barData) {
        if (barData != null) {
            DateTime receivedDate = new DateTime(barData.sessionDate);
            if (receivedDate.millis == requestedTime.millis) {
                this.open = barData.open;
                this.high = barData.high;
                this.low = barData.low;
                this.close = barData.close;
                this.volume = (int)barData.volume;
                this.openInterest = barData.openInterest;
                this.lastBarTime = new DateTime(receivedDate);
                setStatus(0, "Ok");

                // Notify listeners that all fields have changed.
                notifyFieldsChanged(getFields());
                return;
            }
        }
        else setStatus(0, "Ok");
        awaitingBar = false;
    }

    /**
     * Stores the new code and description before notifying, so listeners that read the record see
     * the new state. An exception from one listener is logged and does not stop the others.
     */
    protected void setStatus(int status, String description) {
        int oldStatus = this.status;
        this.status = status;
        this.statusDescription = new SimpleStatusDescription(description);
        for (int i = 0; i < statusListeners.size(); ++i) {
            try {
                StatusListener l = (StatusListener)statusListeners.get(i);
                l.onStatusChanged(this, oldStatus, this.status);
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    /**
     * No exception handling here, so a throwing listener stops delivery to the listeners after it.
     */
    private void notifyFieldsChanged(ActiveField[] fields) {
        for (int i = 0; i < recordListeners.size(); ++i) {
            ActiveRecordListener l = (ActiveRecordListener)recordListeners.get(i);
            l.onFieldsChanged(this, fields);
        }
    }

    /**
     * Compares each iterator value with the stored one and records only the fields that differ. It
     * then marks the record loaded and sends the changed subset to listeners.
     */
    private void loadFieldsFrom(TimeSeriesIterator rangeIter) {
        List fieldsChanged = new ArrayList();
        // NaN never equals anything, so the first load reports open, high, low and close as
        // changed even when the bar's value is also NaN.
        if (this.open != rangeIter.getDoubleValue(StandardFields.open)) {
            fieldsChanged.add(StandardActiveFields.open);
            this.open = rangeIter.getDoubleValue(StandardFields.open);
        }
        if (this.high != rangeIter.getDoubleValue(StandardFields.high)) {
            fieldsChanged.add(StandardActiveFields.high);
            this.high = rangeIter.getDoubleValue(StandardFields.high);
        }
        if (this.low != rangeIter.getDoubleValue(StandardFields.low)) {
            fieldsChanged.add(StandardActiveFields.low);
            this.low = rangeIter.getDoubleValue(StandardFields.low);
        }
        if (this.close != rangeIter.getDoubleValue(StandardFields.close)) {
            // Close also backs the last field, so a close change reports both.
            fieldsChanged.add(StandardActiveFields.last);
            fieldsChanged.add(StandardActiveFields.close);
            this.close = rangeIter.getDoubleValue(StandardFields.close);
        }
        // Volume is read as a double and truncated to int before it is compared and stored.
        if (this.volume != (int)rangeIter.getDoubleValue(StandardFields.volume)) {
            fieldsChanged.add(StandardActiveFields.volume);
            this.volume = (int)rangeIter.getDoubleValue(StandardFields.volume);
        }
        if (this.openInterest != rangeIter.getIntValue(StandardFields.openInterest)) {
            fieldsChanged.add(StandardActiveFields.openInterest);
            this.openInterest = rangeIter.getIntValue(StandardFields.openInterest);
        }
        DateTime iterDate = new DateTime();
        rangeIter.seekTo(iterDate);
        if (this.lastBarTime.getTotalMilliseconds() != iterDate.getTotalMilliseconds()) {
            fieldsChanged.add(StandardActiveFields.barTime);
            this.lastBarTime.setTo(iterDate.getTotalMilliseconds());
        }

        // Mark this record as loaded if it is not yet.
        if (this.status != 0) setStatus(0, "Ok");

        // Notify changes.
        notifyFieldsChanged((ActiveField[])fieldsChanged.toArray(new ActiveField[fieldsChanged.size()]));
    }
}
