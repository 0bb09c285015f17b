/*
 * Wraps a shared market-center record for one instrument expiry and presents it as a live record.
 * Its prices are scaled by the session's price-level factor and can be overlaid by values pushed
 * in through update(Map). Each update becomes second-truncated trade and quote ticks and is merged
 * into one-minute bars keyed by minute. Both caches are kept to a rolling window of windowMinutes,
 * pruned by a timer and by each new bar. Reads try the overlay fields first and fall back to the
 * wrapped record, scaled; change events from the wrapped record, from update and from the
 * time-zone placeholder are re-sent to this object's own listeners with this as source, while
 * clone and dispose share one instance by reference count.
 */
package com.lanvofen.jmafkit.pats;

import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecord;
import com.lanvofen.jmaf.extintegration.DelayedActiveRecordListener;
import com.lanvofen.jmaf.extintegration.ExternalUpdateListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.TimeZoneOffsetPlaceholder;
import com.lanvofen.jmafkit.marketcenter.BarData;
import com.lanvofen.jmafkit.marketcenter.McActiveRecord;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

public class PatsActiveRecord implements ErgonomicName, LiveFormatDef, TimeZoneOffset, TimeZoneOffsetListener, DelayedActiveRecord, ExternalUpdateListener, ActiveRecord, ActiveRecordListener, SynchronizedTimerListener
{
    //-- REFERENCE COUNT
    private int refCount = 1;

    //-- WINDOW TIME
    private int windowMinutes = 0;
    /**
     * Ticks in arrival order, not sorted by time. pruneTickCache swaps in a new list, so a list
     * returned earlier by getTickCache stops receiving ticks.
     */
    private List tickCache = new ArrayList();
    /**
     * One-minute bars keyed by the minute's DateTime. TreeMap key order lets getFirstTime and
     * pruneIntradayBars find the earliest bar first.
     */
    private SortedMap intradayBars = new TreeMap();
    /**
     * Earliest sessionDate among the cached ticks, or null when the cache is empty after a prune.
     */
    private DateTime firstTickTime;
    /**
     * Set once any bar has been pruned and never cleared, which changes what getFirstTime reports.
     */
    private boolean intradayTrimmed = false;

    /**
     * Drives onTimerTick; it is set to null by the final dispose().
     */
    private SynchronizedTimer timer;

    private final TimeZone gmtZone = SimpleTimeZone.getTimeZone("GMT");

    private McActiveRecord marketRecord;
    private InstrumentExpiry expiry;
    private PatsSession session;
    /**
     * Becomes true on the first update carrying a complete trade. From then on last, open, high,
     * low, change, percentChange, volume, tradeSize and lastTradeTime are read from the fields
     * below instead of the wrapped record.
     */
    private boolean adjusted;
    /**
     * hasOverride1 and hasOverride2 are set by the first bid and ask in an update; after that
     * overrideValue1 and overrideValue2 answer bid and ask reads unscaled.
     */
    private boolean hasOverride1;
    private boolean hasOverride2;
    private double lastPrice;
    private double highPrice;
    private double lowPrice;
    private double openPrice;
    private long cumulativeVolume;
    private long lastVolume;
    private DateTime lastTime;
    private double overrideValue1;
    private double overrideValue2;
    private SimpleErgonomicName ergonomicName;

    private TimeZoneOffsetPlaceholder timeZoneOffsetPlaceholder;

    // delayed active record
    private List delayedListeners = new ArrayList();

    // external update
    private List externalUpdateListeners = new ArrayList();

    // activerecord
    private List activeRecordListeners = new ArrayList();

    // time zone offset
    private List timeZoneOffsetListeners = new ArrayList();

    public PatsActiveRecord(PatsSession session, McActiveRecord marketRecord, InstrumentExpiry expiry) {
        this.marketRecord = marketRecord;
        // The returned value is ignored; clone() is called for its effect on the wrapped record,
        // and the final dispose() pairs it with one marketRecord.dispose().
        this.marketRecord.clone();
        this.expiry = expiry;
        this.session = session;
        String name = expiry.toString();
        ergonomicName = new SimpleErgonomicName(name, name, 0);

        // The placeholder takes its offset from the wrapped record and reports changes to
        // onTimeZoneOffsetChanged below.
        timeZoneOffsetPlaceholder = new TimeZoneOffsetPlaceholder(this.marketRecord);
        timeZoneOffsetPlaceholder.addTimeZoneOffsetListener(this);
        // Routes the wrapped record's field changes into onFieldsChanged, where they are forwarded
        // with this record as source.
        this.marketRecord.addActiveRecordListener(this);
        timer = new SynchronizedTimer(1000L, 1);
        // Registers this object so that the timer calls onTimerTick, which prunes both caches even
        // when no updates arrive.
        timer.addListener(this, 15000L);

        // NaN marks prices that no update has supplied. Once adjusted is true, reading such a
        // field returns NaN rather than the wrapped record's value.
        this.overrideValue2 = Double.NaN;
        this.overrideValue1 = Double.NaN;
        this.lastPrice = Double.NaN;
        this.lowPrice = Double.NaN;
        this.highPrice = Double.NaN;
        this.openPrice = Double.NaN;
        // Integer.MIN_VALUE marks volumes not yet received; readIntField casts them back to int
        // unchanged.
        this.lastVolume = Integer.MIN_VALUE;
        this.cumulativeVolume = Integer.MIN_VALUE;
    }

    /**
     * Returns the same instance, not a copy, so every holder sees the same caches and overlay
     * values. Each call must be matched by one dispose().
     */
    public Object clone() {
        this.refCount++;
        return this;
    }

    public void dispose() {
        // Only the call that drops the count to 0 tears down. Later calls make the count negative
        // and do nothing more.
        if (--this.refCount == 0) {
            this.timer.removeListener(this);
            this.timer = null;
            marketRecord.removeActiveRecordListener(this);
            timeZoneOffsetPlaceholder.removeTimeZoneOffsetListener(this);
            timeZoneOffsetPlaceholder.dispose();
            this.ergonomicName.dispose();
            this.marketRecord.dispose();
            // Tells the session that this expiry's record is gone, after all listeners have been
            // detached.
            session.unregisterRecord(expiry);
        }
    }

    public void onFieldsChanged(ActiveRecord record, ActiveField[] fieldsChanged)
    {
        // Delayed listeners receive the wrapped record itself as source, while the active-record
        // listeners below receive this wrapper.
        for (Iterator i = delayedListeners.iterator(); i.hasNext();) {
            ((DelayedActiveRecordListener) i.next()).onDelayedFieldsChanged(record, fieldsChanged);
        }

        // The window is read from the wrapped record's minutesDelayed on each change until it is
        // non-zero, and then stays fixed. While it is 0, pruning keeps only ticks stamped at or
        // after the current time.
        if (windowMinutes == 0)
        {
            windowMinutes = record.readIntField(StandardActiveFields.minutesDelayed);
        }

        for (Iterator i = activeRecordListeners.iterator(); i.hasNext();) {
            ((ActiveRecordListener) i.next()).onFieldsChanged(this, fieldsChanged);
        }
    }

    public List getTickCache()
    {
        return tickCache;
    }

    public DateTime getFirstTickTime()
    {
        return firstTickTime;
    }

    public Collection get1minIntradayCache()
    {
        return intradayBars.values();
    }

    public DateTime getFirstTime()
    {
        // Returns null when no bars are cached.
        if (intradayBars.size() == 0) return null;

        DateTime firstTime = (DateTime) intradayBars.keySet().iterator().next();
        BarData firstBar = (BarData)intradayBars.get(firstTime);
        // Before any pruning this is the trade time of the oldest bar's first trade. After pruning
        // it is the bar's minute boundary, e.g. 10:15:00 rather than 10:15:23.
        if (this.intradayTrimmed)
            return firstBar.sessionDate;
        else
            return firstBar.startTime;
    }

    /**
     * Builds up to two ticks. A trade tick needs last, lastTradeTime and tradeSize; a quote tick
     * needs time plus bid or ask, and the missing side is NaN. A map with both sets yields two
     * ticks, and a map with neither yields an empty list.
     */
    public List formTicks(Map fields) {
        List ticks = new ArrayList();

        if (fields.containsKey(StandardActiveFields.last) && fields.containsKey(StandardActiveFields.lastTradeTime) && fields.containsKey(StandardActiveFields.tradeSize)) {
            double p = ((Double) fields.get(StandardActiveFields.last)).doubleValue();
            DateTime pTime = (DateTime) fields.get(StandardActiveFields.lastTradeTime);
            long v = ((Long) fields.get(StandardActiveFields.tradeSize)).longValue();
            ticks.add(truncateToSecond(new BarData(pTime,
                    pTime,
                    p,
                    v
            )));
        }

        if (fields.containsKey(StandardActiveFields.time) &&
                (   fields.containsKey(StandardActiveFields.bid) || fields.containsKey(StandardActiveFields.ask))) {
            // With only ask present, bid is NaN and ask carries the value, so one-sided quotes
            // still produce a tick.
            double bid = (fields.containsKey(StandardActiveFields.bid)) ? ((Double)fields.get(StandardActiveFields.bid)).doubleValue() : Double.NaN;
            double ask = (fields.containsKey(StandardActiveFields.ask)) ? ((Double)fields.get(StandardActiveFields.ask)).doubleValue() : Double.NaN;
            DateTime pTime = (DateTime) fields.get(StandardActiveFields.time);
            BarData bd = new BarData(pTime, pTime, Double.NaN, Double.NaN);
            bd.bid = bid;
            bd.ask = ask;
            ticks.add(truncateToSecond(bd));
        }

        return ticks;
    }

    private static BarData truncateToSecond(BarData bd)
    {
        // Drops the milliseconds by integer division. For example, 5750 ms past a minute becomes 5
        // s, then 5000 ms. startTime keeps the exact time.
        long millisecondInSeconds = bd.sessionDate.getTotalMilliseconds() / 1000;
        DateTime sessionDate = new DateTime(millisecondInSeconds * 1000);
        return new BarData(sessionDate, bd.startTime,
                    bd.open, bd.high, bd.low, bd.close, bd.bid, bd.ask,
                    bd.volume,
                    Integer.MIN_VALUE, bd.type);
    }

    /**
     * Returns at most one bar, only for a complete trade, keyed by the trade's minute with seconds
     * set to 0. For example, a trade at 14:37:42 becomes a bar keyed 14:37:00 whose startTime is
     * still 14:37:42.
     */
    public List form1minIntradayBar(Map fields) {
        List _1minBars = new ArrayList();

        if (fields.containsKey(StandardActiveFields.last) && fields.containsKey(StandardActiveFields.lastTradeTime) && fields.containsKey(StandardActiveFields.tradeSize)) {
            double p = ((Double) fields.get(StandardActiveFields.last)).doubleValue();
            DateTime pTime = (DateTime) fields.get(StandardActiveFields.lastTradeTime);
            long v = ((Long) fields.get(StandardActiveFields.tradeSize)).longValue();
            BarData bd = new BarData(pTime,
                    pTime,
                    p,
                    v
            );
            DateTime sessionDate = bd.sessionDate;
            // Year to minute are copied from the trade time, so any seconds and milliseconds are
            // dropped from the key.
            DateTime _1min = new DateTime(sessionDate.getYear(),
                    sessionDate.getMonth(),
                    sessionDate.getDay(),
                    sessionDate.getHour(),
                    sessionDate.getMinute(), 0);
            // Bid and ask are NaN because a bar is built only from trades.
            _1minBars.add(new BarData(_1min,
                    bd.startTime, bd.open,
                    bd.high, bd.low, bd.close, Double.NaN, Double.NaN,
                    bd.volume));
        }

        return _1minBars;
    }

    /**
     * Needs last, lastTradeTime, tradeSize and volume; otherwise it returns an empty list. Missing
     * open, high or low default to the last price.
     */
    public List formBarsForDailyAndWeeklyMonthly(Map fields) {
        List candles = new ArrayList();
        if (fields.containsKey(StandardActiveFields.last) && fields.containsKey(StandardActiveFields.lastTradeTime)
                && fields.containsKey(StandardActiveFields.tradeSize) && fields.containsKey(StandardActiveFields.volume)) {
            double p = ((Double) fields.get(StandardActiveFields.last)).doubleValue();
            double o = (fields.containsKey(StandardActiveFields.open)) ? (Double)(fields.get(StandardActiveFields.open)) : p;
            double h = (fields.containsKey(StandardActiveFields.high)) ? (Double)(fields.get(StandardActiveFields.high)) : p;
            double l = (fields.containsKey(StandardActiveFields.low)) ? (Double)(fields.get(StandardActiveFields.low)) : p;
            DateTime t = (DateTime) fields.get(StandardActiveFields.lastTradeTime);
            long v = ((Long) fields.get(StandardActiveFields.tradeSize)).longValue();
            long cumVol = ((Long) fields.get(StandardActiveFields.volume)).longValue();
            // Both candles carry the same prices and time. The first has the cumulative volume and
            // the second has the single trade size.
            candles.add(new BarData(t, t, o, h, l, p, Double.NaN, Double.NaN, cumVol));
            candles.add(new BarData(t, t, o, h, l, p, Double.NaN, Double.NaN, v));
        }
        return candles;
    }

    public void update(Map fields) {
        // Order matters: the caches are fed first, then external listeners see the raw map, and
        // only then are the overlay fields set. A listener that reads this record during its
        // update call still sees the previous values.
        List ticks = this.formTicks(fields);
        for (Iterator ticksIterator = ticks.iterator(); ticksIterator.hasNext();)
        {
            BarData tick = (BarData) ticksIterator.next();
            tickCache.add(tick);
            // Keeps firstTickTime as the minimum, since ticks may arrive out of time order.
            if (firstTickTime == null || tick.sessionDate.millis < firstTickTime.millis) {
                firstTickTime = tick.sessionDate;
            }
        }

        List bars = this.form1minIntradayBar(fields);
        for (Iterator barsIterator = bars.iterator(); barsIterator.hasNext();)
        {
            BarData _1MinBar = (BarData) barsIterator.next();
            // add the 1-min bar, merging it into an existing bar of the same minute
            DateTime barTime = _1MinBar.sessionDate;
            if (intradayBars.containsKey(barTime)) {
                BarData existingBar = (BarData) intradayBars.get(barTime);
                // A second trade in the same minute is merged into that minute's bar rather than
                // replacing it.
                intradayBars.put(barTime, existingBar.merge(_1MinBar, false));
            } else {
                intradayBars.put(barTime, _1MinBar);
            }
            // Uses the new bar's time as "now", so a bar older than the window relative to the
            // latest trade is dropped without waiting for the timer.
            pruneIntradayBars(barTime);
        }

        for (Iterator i = this.externalUpdateListeners.iterator(); i.hasNext();) {
            ((ExternalUpdateListener) i.next()).update(fields);
        }

        // IMPLEMENTATION OF ActiveRecord - PRO
        List changedFields = new ArrayList();
        // A trade needs all three fields. A map with only last leaves lastPrice untouched and
        // adjusted unchanged.
        if (fields.containsKey(StandardActiveFields.last) && fields.containsKey(StandardActiveFields.lastTradeTime)
                && fields.containsKey(StandardActiveFields.tradeSize)) {
            adjusted = true;
            lastPrice = ((Double) fields.get(StandardActiveFields.last)).doubleValue();
            lastVolume = ((Long) fields.get(StandardActiveFields.tradeSize)).longValue();
            lastTime = (DateTime) fields.get(StandardActiveFields.lastTradeTime);
            changedFields.add(StandardActiveFields.last);
            changedFields.add(StandardActiveFields.tradeSize);
            changedFields.add(StandardActiveFields.lastTradeTime);
            // change and percentChange are reported too because readDoubleField derives both from
            // lastPrice.
            changedFields.add(StandardActiveFields.change);
            changedFields.add(StandardActiveFields.percentChange);
        }
        if (fields.containsKey(StandardActiveFields.open)) {
            openPrice = ((Double) fields.get(StandardActiveFields.open)).doubleValue();
            changedFields.add(StandardActiveFields.open);
        }
        if (fields.containsKey(StandardActiveFields.high)) {
            highPrice = ((Double) fields.get(StandardActiveFields.high)).doubleValue();
            changedFields.add(StandardActiveFields.high);
        }
        if (fields.containsKey(StandardActiveFields.low)) {
            lowPrice = ((Double) fields.get(StandardActiveFields.low)).doubleValue();
            changedFields.add(StandardActiveFields.low);
        }
        if (fields.containsKey(StandardActiveFields.volume)) {
            cumulativeVolume = ((Long) fields.get(StandardActiveFields.volume)).longValue();
            changedFields.add(StandardActiveFields.volume);
        }
        if (fields.containsKey(StandardActiveFields.bid)) {
            hasOverride1 = true;
            overrideValue1 = ((Double) fields.get(StandardActiveFields.bid)).doubleValue();
            changedFields.add(StandardActiveFields.bid);
        }
        if (fields.containsKey(StandardActiveFields.ask)) {
            hasOverride2 = true;
            overrideValue2 = ((Double) fields.get(StandardActiveFields.ask)).doubleValue();
            changedFields.add(StandardActiveFields.ask);
        }

        // Listeners are called even when nothing was recognised, and then they receive an empty
        // array.
        for (Iterator i = this.activeRecordListeners.iterator(); i.hasNext();) {
            ((ActiveRecordListener) i.next()).onFieldsChanged(this, (ActiveField[]) changedFields.toArray(new ActiveField[0]));
        }
    }

    public void onTimerTick() {
        // Current time is taken in GMT so it compares with the stored tick and bar times by
        // millis.
        GregorianCalendar now = new GregorianCalendar(gmtZone);
        DateTime nowTime = new DateTime(now);
        pruneTickCache(nowTime);
        pruneIntradayBars(nowTime);
    }

    private void pruneTickCache(DateTime now) {
        final long nowMillis = now.millis;
        List ticks = new ArrayList();
        // Reset here and recomputed as the minimum over the kept ticks, so an empty result leaves
        // it null.
        firstTickTime = null;

        // first prune all the expired ticks
        for (Iterator i = tickCache.iterator(); i.hasNext();) {
            BarData bd;
            DateTime barTime = (bd = (BarData) i.next()).sessionDate;
            ConstDateTime time = bd.sessionDate;
            long millis;
            // A tick is kept when it is at or after now minus the window. With a 15-minute window
            // and now at 10:30:00, a tick at 10:15:00 is kept and one at 10:14:59 is dropped.
            if ((millis = time.millis) >= (nowMillis - windowMinutes * 60000)) {
                ticks.add(bd);
                if (firstTickTime == null) {
                    firstTickTime = barTime;
                } else if (millis < firstTickTime.millis) {
                    firstTickTime = barTime;
                }
            }
        }
        // Replaced rather than edited, so callers holding the old list keep the unpruned ticks.
        tickCache = ticks;
    }

    private void pruneIntradayBars(DateTime now) {
        final long nowMillis = now.millis;
        List expiredTimes = new ArrayList();

        // bars are sorted by time, so stop at the first one still inside the window
        for (Iterator i = intradayBars.keySet().iterator(); i.hasNext();) {
            DateTime barTime = (DateTime) i.next();
            // Unlike ticks, a bar exactly at the cutoff is removed. With a 15-minute window and
            // now at 10:30:00, the bar keyed 10:15:00 goes and 10:16:00 stays.
            if (barTime.millis > (nowMillis - windowMinutes * 60000)) {
                break;
            }
            expiredTimes.add(barTime);
        }
        // Removal happens after the loop so the TreeMap is not changed while its key iterator is
        // in use.
        for (Iterator i = expiredTimes.iterator(); i.hasNext();) {
            // Set only when at least one bar is removed.
            intradayTrimmed = true;
            intradayBars.remove(i.next());
        }
    }

    public ActiveField[] getFields() {
        return marketRecord.getFields();
    }

    public int readIntField(ActiveField activeField) {
        // Reports no delay to readers, even though the window was taken from the wrapped record's
        // delay.
        if (activeField == StandardActiveFields.minutesDelayed) {
            return 0;
        }
        if (activeField == StandardActiveFields.delay) {
            return 0;
        }
        if (activeField == StandardActiveFields.condCode) {
            // Clear bits 0x001, 0x002 and 0x400 of the condition code.
            int code = marketRecord.readIntField(StandardActiveFields.condCode);
            return code & ~0x403;
        } else if (adjusted && activeField == StandardActiveFields.volume) {
            // Cumulative volume is held as a long but returned narrowed to int.
            return (int) cumulativeVolume;
        } else if (adjusted && activeField == StandardActiveFields.tradeSize) {
            return (int) lastVolume;
        }
        return marketRecord.readIntField(activeField);
    }

    public double readDoubleField(ActiveField activeField) {
        // The bid and ask overrides are checked before adjusted, so pushed quotes win whether or
        // not a trade has arrived, and they are returned unscaled.
        if (hasOverride1 && activeField == StandardActiveFields.bid) {
            return overrideValue1;
        } else if (hasOverride2 && activeField == StandardActiveFields.ask) {
            return overrideValue2;
        } else if (adjusted) {
            if (activeField == StandardActiveFields.last) {
                return lastPrice;
            } else if (activeField == StandardActiveFields.open) {
                return openPrice;
            } else if (activeField == StandardActiveFields.high) {
                return highPrice;
            } else if (activeField == StandardActiveFields.low) {
                return lowPrice;
            } else if (activeField == StandardActiveFields.change) {
                double adjustment = this.getPriceLevelAdjustmentQ();
                double lastHack = marketRecord.readDoubleField(StandardActiveFields.last);
                double changeHack = marketRecord.readDoubleField(StandardActiveFields.change);
                // Equals lastPrice minus the scaled previous reference (wrapped last minus wrapped
                // change). With factor 100, wrapped last 1.25 and change 0.05, the reference is
                // 120; a lastPrice of 126 gives 6.
                return lastPrice + adjustment * changeHack - adjustment * lastHack;
            } else if (activeField == StandardActiveFields.percentChange) {
                double adjustment = this.getPriceLevelAdjustmentQ();
                double hack = marketRecord.readDoubleField(StandardActiveFields.change);
                // Rescales the wrapped percent by the ratio of this change to the scaled wrapped
                // change. Continuing: 6 × 4.1667 / (100 × 0.05) = 5.0, which is 6/120 of 100. If
                // the wrapped change is 0 the result is NaN or infinite.
                double percentageChangeHack = (readDoubleField(StandardActiveFields.change) * marketRecord.readDoubleField(StandardActiveFields.percentChange)) / (adjustment * hack);
                return percentageChangeHack;
            } else if (activeField == StandardActiveFields.bid || activeField == StandardActiveFields.ask) {
                // Without pushed quotes, bid and ask still come from the wrapped record, scaled by
                // the factor.
                return this.getPriceLevelAdjustmentQ() * marketRecord.readDoubleField(activeField);
            } else {
                return marketRecord.readDoubleField(activeField);
            }
        } else {
            // Before any trade, every price-like field is scaled by the factor. percentChange is
            // passed through because a ratio does not change under scaling.
            if (activeField == StandardActiveFields.last || activeField == StandardActiveFields.bid || activeField == StandardActiveFields.ask || activeField == StandardActiveFields.open ||
                    activeField == StandardActiveFields.high || activeField == StandardActiveFields.low || activeField == StandardActiveFields.change) {
                return this.getPriceLevelAdjustmentQ() * marketRecord.readDoubleField(activeField);
            } else {
                return marketRecord.readDoubleField(activeField);
            }
        }

    }

    public Object readField(ActiveField activeField) {
        if (adjusted && activeField == StandardActiveFields.lastTradeTime) {
            return lastTime;
        } else if (adjusted && activeField == StandardActiveFields.volume) {
            // Boxed as an Integer from the narrowed int, not as a Long.
            return (int) cumulativeVolume;
        } else {
            return marketRecord.readField(activeField);
        }
    }

    public boolean hasGlobalFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag) {
        return marketRecord.hasGlobalFlag(activeField, activeFieldFlag);
    }

    public void clearGlobalFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag) {
        marketRecord.clearGlobalFlag(activeField, activeFieldFlag);
    }

    public boolean hasValue(ActiveField activeField) {
        return marketRecord.hasValue(activeField);
    }

    /**
     * The factor by which the prices of the underlying record are multiplied for this instrument.
     *
     * @return the price level adjustment factor from the session's symbol translator
     */
    public double getPriceLevelAdjustmentQ() {
        return session.getSymbolTranslator().getPriceQ(expiry);
    }

    public FormatDefinition getFormatDefinitionOverride() {
        return session.getSymbolTranslator().getFormatDefinitionOverride(expiry);
    }

    public boolean amISnapshotRecord() {
        return marketRecord.amISnapshotRecord();
    }

    public void refresh() {
        marketRecord.refresh();
    }

    public String getShortName() {
        return ergonomicName.getShortName();
    }

    public String getLongName() {
        return ergonomicName.getLongName();
    }

    public void addErgonomicNameListener(ErgonomicNameListener ergonomicNameListener) {
    }

    public void removeErgonomicNameListener(ErgonomicNameListener ergonomicNameListener) {
    }

    public void addStatusListener(StatusListener statusListener) {
        this.marketRecord.addStatusListener(statusListener);
    }

    public void removeStatusListener(StatusListener statusListener) {
        this.marketRecord.removeStatusListener(statusListener);
    }

    public int getStatus() {
        return this.marketRecord.getStatus();
    }

    public OpinionInfoListener getStatusDescription() {
        return this.marketRecord.getStatusDescription();
    }

    // IMPLEMENT LIVE FORMAT DEF
    /**
     * Convert the formatting of the fields in the underlying record to match the change in price magnitude.
     *
     * @return the format definition to be used formatting objects in this record.
     */
    public FormatDefinition getFormatDefinition() {
        FormatDefinition altFormatDefinition = this.getFormatDefinitionOverride();
        // A per-expiry format from the symbol translator takes priority over any derived format.
        if (altFormatDefinition != null) {
            return altFormatDefinition;
        }

        FormatDefinition formatDefinition = this.marketRecord.getFormatDefinition();
        double priceLevelAdjustmentQ = getPriceLevelAdjustmentQ();

        // A factor of exactly 1 means prices are not rescaled, so the wrapped format is reused.
        if (priceLevelAdjustmentQ == 1) {
            return formatDefinition;
        }

        if (formatDefinition.isDecimal()) {
            // log10 is truncated toward zero. A factor of 100 gives 2, so 4 logical decimals
            // become 2; 0.01 gives -2, adding two decimals; 50 gives 1. Each count is kept at
            // least 1.
            int priceLevelAdjustmentLog10 = ((int) Math.log10(priceLevelAdjustmentQ));
            int numLogicalDecimalPlaces = formatDefinition.getNumDecimals();
            int numPhysicalDecimalPlaces = formatDefinition.getMaxNumDecimals();

            return new FormatDefinition(
                    formatDefinition.getSubPennyFormatting(),
                    Math.max(1, -priceLevelAdjustmentLog10 + numLogicalDecimalPlaces),
                    Math.max(1, -priceLevelAdjustmentLog10 + numPhysicalDecimalPlaces),
                    1, 1, 1,
                    formatDefinition.getTruncateLastDigit());
        } else if (formatDefinition.isPlatts()) {
            // Platts formats are returned unchanged at any factor.
            return formatDefinition;
        } else if (priceLevelAdjustmentQ < 1) {
            int priceDenominatorLogical = formatDefinition.getPrimaryDenominator();
            int priceDenominatorPhysical = formatDefinition.getSecondaryDenominator();
            int numLogicalDecimalPlaces = formatDefinition.getNumDecimals();
            int numPhysicalDecimalPlaces = formatDefinition.getMaxNumDecimals();
            int totalDenominator = priceDenominatorLogical * priceDenominatorPhysical;

            double nearlyNativeConversionQFactor = (1.0 / totalDenominator) * priceLevelAdjustmentQ;
            // For example, a denominator of 32 × 1 and factor 0.01 give 0.0003125, whose log10 of
            // about -3.5 truncates to -3; with 0 decimals the result is 1 + 3 + 0 = 4 decimals.
            int physicalDenominatorFactor = (int) Math.log10(nearlyNativeConversionQFactor);

            return new FormatDefinition(
                    formatDefinition.getSubPennyFormatting(),
                    Math.max(1, 1 - physicalDenominatorFactor + numLogicalDecimalPlaces),
                    Math.max(1, 1 - physicalDenominatorFactor + numPhysicalDecimalPlaces),
                    1, 1, 1,
                    formatDefinition.getTruncateLastDigit());
        }
        return formatDefinition;
    }

    public void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener formatDefinitionUpdateListener) {
        this.marketRecord.addFormatDefinitionUpdateListener(formatDefinitionUpdateListener);
    }

    public void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener formatDefinitionUpdateListener) {
        this.marketRecord.removeFormatDefinitionUpdateListener(formatDefinitionUpdateListener);
    }

    // MANAGEMENT OF TIME ZONE OFFSET
    /**
     * Get the time zone offset of this record.
     *
     * @return the UTC offset in minutes of this record's underlying record.
     */
    public int getOffsetFromUTCInMinutes() {
        // Read from the placeholder, which follows the wrapped record's offset.
        return timeZoneOffsetPlaceholder.getOffsetFromUTCInMinutes();
    }

    public void addTimeZoneOffsetListener(TimeZoneOffsetListener timeZoneOffsetListener) {
        timeZoneOffsetListeners.add(timeZoneOffsetListener);
    }

    public void removeTimeZoneOffsetListener(TimeZoneOffsetListener timeZoneOffsetListener) {
        timeZoneOffsetListeners.remove(timeZoneOffsetListener);
    }

    public void onTimeZoneOffsetChanged(TimeZoneOffset timeZoneOffset) {
        // Re-sends the placeholder's change with this record as the source, so listeners read the
        // offset through getOffsetFromUTCInMinutes here.
        for (Iterator i = timeZoneOffsetListeners.iterator(); i.hasNext();) {
            ((TimeZoneOffsetListener) i.next()).onTimeZoneOffsetChanged(this);
        }
    }

    //DELAYED ACTIVERECORD IMPL
    public void addDelayedActiveRecordListener(DelayedActiveRecordListener listener) {
        // Plain lists allow a listener to be added twice; remove drops only the first occurrence.
        this.delayedListeners.add(listener);
    }

    public void removeDelayedActiveRecordListener(DelayedActiveRecordListener listener) {
        this.delayedListeners.remove(listener);
    }

    //EXTERNAL UPDATE IMPL
    public void addExternalUpdateListener(ExternalUpdateListener listener) {
        this.externalUpdateListeners.add(listener);
    }

    public void removeExternalUpdateListener(ExternalUpdateListener listener) {
        this.externalUpdateListeners.remove(listener);
    }

    //ACTIVE RECORD IMPL
    public void addActiveRecordListener(ActiveRecordListener listener) {
        this.activeRecordListeners.add(listener);
    }

    public void removeActiveRecordListener(ActiveRecordListener listener) {
        this.activeRecordListeners.remove(listener);
    }
}
