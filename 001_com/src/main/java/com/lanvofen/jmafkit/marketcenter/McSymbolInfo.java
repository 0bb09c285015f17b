/*
 * Holds reference-counted trading-session, holiday, DST and split data for one symbol, fetched
 * over the market center session. The constructor registers for communication events and sends a
 * request at once if connected, or later from onConnected. onSymbolInfo accepts only the reply
 * that matches the current symbol and request id, stores it, builds sessions and notifies symbol
 * info listeners. Building sessions can need the symbol's time zone, which may arrive later
 * through the offset listener and trigger a rebuild. Status listeners see each state change, and
 * the DST and split queries read the stored rule and splits.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.charts.util.TradingSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class McSymbolInfo extends CommunicationEventsAdapter implements TimeZoneOffsetListener, SymbolInfoProvider
{
    private static final Logger logger = Logger.getLogger(McSymbolInfo.class);
    private McSession session;
    private String symbol;
    /**
     * Id of the last request sent; onSymbolInfo drops any reply that carries a different id.
     */
    private int requestId;
    /**
     * Set once a matching reply is accepted; after that requestSymbolInfo does nothing, so
     * reconnecting does not fetch again.
     */
    private boolean received = false;
    private boolean symbolInfoValid = false;
    private ActiveRecord activeRecord;
    private TimeZoneOffset timeZoneOffset;
    /**
     * True once the time zone offset is known, either from the active record's gmtOffset field or
     * from an offset change callback; buildSessions needs it for sessions whose day mask is zero.
     */
    private boolean timeZoneReady = false;
    private FastVector symbolInfoListeners;
    /**
     * Starts at 1 for the creator; clone adds one, dispose removes one, and cleanup runs when the
     * count reaches 0.
     */
    private int referenceCount = 1;
    private FastVector statusListeners = new FastVector();
    private int status = 0;
    private SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");
    private SessionInfo[] sessionInfos;
    private DSTRule dstRule;
    private Split[] splits;
    private FastVector tradingSessions = new FastVector();
    private FastVector holidays = new FastVector();
    /**
     * Maps a year to its computed DST start, end and offset, so getSessionIndexAt works out each
     * year's dates only once.
     */
    private Map dstInfoCache = new HashMap();
    /**
     * True when the symbol name ends with -FX, ignoring case.
     */
    private boolean fxSymbol;

    public McSymbolInfo(McSession session, String name) {
        CanonicalSession.fromTradingSessions(new TradingSession[]{ new TradingSession(0, 6, 0, 0) });
        this.session = session;
        setSymbol(name);
        // requestId holds Integer.MIN_VALUE until requestSymbolInfo takes an id from the session
        // counter.
        requestId = Integer.MIN_VALUE;
        symbolInfoListeners = new FastVector();
        // The listener is registered before the connection check, so a later onConnected still
        // sends the request; if the session is already connected, the request goes out now.
        this.session.addCommunicationListener(this);
        if( this.session.isConnected() )
            requestSymbolInfo();
        else
            setState(1, "Downloading");
    }

    /**
     * Clone operation, increases reference count.
     * Object returned is same as original. Must be
     * disposed of by same number of calls to dispose()
     */
    @Override
    public Object clone() {
        if( Debug.assertsEnabled )
            Debug.assertTrue( referenceCount > 0 );
        referenceCount++;
        return this;
    }

    /**
     * Dispose of McSymbolInfo object
     * Frees cached properties
     */
    public void dispose()
    {
        if( Debug.assertsEnabled )
            Debug.assertTrue( referenceCount > 0 );
        referenceCount --;
        // Only the last release frees anything: the active record, the time zone offset and its
        // listener, the session's entry for this symbol and the communication listener.
        if( referenceCount == 0 )   {
            if( Debug.assertsEnabled )
                Debug.assertTrue( symbolInfoListeners.isEmpty() );
            if (activeRecord != null)
                activeRecord.dispose();
            activeRecord = null;
            if (timeZoneOffset != null) {
                timeZoneOffset.removeTimeZoneOffsetListener(this);
                timeZoneOffset.dispose();
            }
            timeZoneOffset = null;
            session.removeSymbolInfo(symbol);
            session.removeCommunicationListener(this);
        }
    }

    /**
     * Recomputes fxSymbol from the new name. A null name clears a non-null symbol and notifies
     * listeners. A non-null name that differs ignoring case replaces the old one without
     * notifying. A name equal ignoring case keeps the stored spelling.
     */
    private void setSymbol(String symbol) {
        fxSymbol = false;
        if (symbol != null && symbol.toUpperCase().endsWith("-FX")) {
            fxSymbol = true;
        }
        if (symbol == null && this.symbol != null) {
            this.symbol = symbol;
            notifySymbolInfoListeners();
        } else if (symbol != null && !symbol.equalsIgnoreCase(this.symbol)) {
            this.symbol = symbol;
        }
    }

    public String getSymbol()
    {
        return symbol;
    }

    public boolean isSymbolInfoValid()
    {
        return symbolInfoValid;
    }

    /**
     * Synchronized so concurrent callers cannot interleave the received check and the request;
     * returns at once after a matching reply has been accepted.
     */
    private synchronized void requestSymbolInfo()
    {
        if( received ) return;


        // The lists are cleared so stale sessions and holidays are not returned while the new
        // reply is pending.
        tradingSessions.clear();
        holidays.clear();
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(ms);
        setState(1, "Downloading...");
        byte[] data;
        try
        {
            // Packet layout: a leading byte 65, the request id as a 4-byte int, then the symbol
            // string as written by IOHelpers.
            outputStream.writeByte( 65 );
            // The id is taken just before it is written, so onSymbolInfo can match the reply to
            // this request.
            requestId = McSession.GetAndIncrementClientData();
            outputStream.writeInt( requestId );
            IOHelpers.writeString(outputStream, symbol);
            outputStream.flush();
            data = ms.toByteArray();
        }
        catch( Exception ex )
        {
            // Any failure while writing to the in-memory buffer is rethrown unchecked as a
            // PackagedException.
            throw new PackagedException( ex );
        }
        session.sendPacket( data );
    }

    /**
     * Lazily fetches the active record and time zone offset for the symbol through the session's
     * facets and registers for offset changes. Marks the time zone ready when gmtOffset holds a
     * value other than Integer.MIN_VALUE. Does nothing if they were already fetched or the symbol
     * is null.
     */
    private void getActiveRecord()
    {
        if( activeRecord == null && symbol != null )    {
            RawSymbolName rawSymbol = new RawSymbolName(symbol);
            activeRecord = ((ActiveRecordSession)session.getFacet(ActiveRecordSession.class))
                    .getActiveRecordFor(rawSymbol, true);
            timeZoneOffset = ((SymbolPropertiesSession)(session.getFacet(SymbolPropertiesSession.class))).getTimeZoneOffsetFor(rawSymbol, true);
            timeZoneOffset.addTimeZoneOffsetListener(this);
            timeZoneReady = activeRecord.readIntField( StandardActiveFields.gmtOffset ) != Integer.MIN_VALUE;
        }
    }

    /**
     * Replaces the status and its description, then tells each status listener the old and new
     * values; a listener that throws is logged and the remaining ones are still called.
     */
    private void setState( int state, String description ) {
        int oldStatus = status;
        status = state;
        statusDescription = new SimpleStatusDescription(description);
        for (int n = 0; n < statusListeners.size(); n++)    {
            try {
                ((StatusListener)statusListeners.get(n)).onStatusChanged(this, oldStatus, status );
            }
            catch (Exception ex)    {
                logger.error("", ex);
            }
        }
    }

    private void notifySymbolInfoListeners()    {
        // Iterates a snapshot array so listeners can add or remove themselves during the callback;
        // exceptions are swallowed and logged only when asserts are enabled.
        SymbolInfoListener[] listenerList = (SymbolInfoListener[])symbolInfoListeners.toArray(new SymbolInfoListener[0]);
        for( int n = 0; n < listenerList.length; n++ )  {
            try {
                SymbolInfoListener listener = listenerList[n];
                listener.onSymbolInfoChanged();
            }
            catch( Exception ex )   {
                if( Debug.assertsEnabled )   {
                    Debug.logUnwrapped(ex);
                }
            }
        }
    }

    /**
     * Converts each received SessionInfo into a TradingSession and stores them in tradingSessions
     * in the same order. The list is cleared first, so an early return while the time zone is
     * unknown leaves no sessions until onTimeZoneOffsetChanged calls this again.
     */
    private void buildSessions(  )   {
        tradingSessions.clear();
        if( sessionInfos != null )    {
            TradingSession[] sessions = new TradingSession[sessionInfos.length];
            for (int i = 0; i < sessionInfos.length; i++) {
                SessionInfo sessionInfo = sessionInfos[i];
                int dayOfWeek;
                //      rotate the 7-bit day mask right by one bit, bit 0 moves to bit 6
                dayOfWeek = (sessionInfo.days >> 1) | ((sessionInfo.days << 6) & 0x40);

                // A zero mask means no day bits were sent, so the mask is chosen from whether the
                // session crosses midnight once shifted by the symbol's UTC offset.
                if( dayOfWeek == 0 )    {
                    if( !timeZoneReady  )   {       //  We don't know TZ yet
                        getActiveRecord();
                        if( !timeZoneReady )    {
                            //      Not ready - no TZ info acquired yet
                            return;
                        }
                    }
                    // Both ends are shifted by the offset and wrapped into 0..1439. Example: start
                    // 60 with offset -300 gives -240, which wraps to 1200.
                    int offset = timeZoneOffset.getOffsetFromUTCInMinutes();
                    int startMinute = sessionInfo.startMinute + offset;
                    if( startMinute < 0 )
                        startMinute += 1440;
                    else if( startMinute >= 1440 )
                        startMinute -= 1440;
                    int endMinute = sessionInfo.endMinute + offset;
                    if( endMinute < 0 )
                        endMinute += 1440;
                    else if( endMinute >= 1440 )
                        endMinute -= 1440;
                    // A session that still starts before it ends gets mask 31 (bits 0 to 4), and
                    // one that wraps past midnight gets 79 (bits 0 to 3 and 6). The minutes stored
                    // below stay unshifted; the offset only picks the mask.
                    if( startMinute < endMinute )    {
                        dayOfWeek = 31;
                    }   else    {
                        dayOfWeek = 79;
                    }
                }
                sessions[i] = new TradingSession( dayOfWeek, sessionInfo.startMinute, sessionInfo.endMinute );
            }
            for (TradingSession session : sessions) {
                tradingSessions.addElement(session);
            }
            CanonicalSession[] canons = CanonicalSession.fromTradingSessions(sessions);

            for( int i = 0; i < canons.length - 1; i++ )    {
                if( canons[i].getStartingMinuteOfWeek() + canons[i].getLength() == canons[i + 1].getStartingMinuteOfWeek() ) {
                    //  Adjust non-last session to not extend past 1 min.
                    canons[i] = new CanonicalSession( canons[i].getStartingMinuteOfWeek(),
                            canons[i].getLength() - 1,
                            canons[i].getSessionNumber(),
                            canons[i].getLogicalLength() );
                }
            }
            CanonicalSession lastSession = canons[ canons.length - 1 ];
            if( lastSession.getStartingMinuteOfWeek() + lastSession.getLength() == 10080 )    {
                //  Adjust last session not to extend past 1 min, if it does
                canons[ canons.length - 1 ] = new CanonicalSession( lastSession.getStartingMinuteOfWeek(),
                        lastSession.getLength() - 1,
                        lastSession.getSessionNumber(),
                        lastSession.getLogicalLength() );
            }
            if (fxSymbol) {
                // add Saturday Open
                CanonicalSession[] updatedCanons = new CanonicalSession[canons.length + 1];
                System.arraycopy(canons, 0,
                               updatedCanons, 0, canons.length);
                updatedCanons[canons.length] = new CanonicalSession(10020, 59, 0, 61);
            }
        }
    }

    /**
     * Sends the request on each connection until a reply has been accepted.
     */
    public void onConnected( )
    {
        requestSymbolInfo();
    }

    /**
     * Sets state 3 on disconnect; data already received stays in place.
     */
    public void onDisconnected()
    {
        setState(3, "OK");
    }

    /**
     * Accepts only a reply whose symbol matches ignoring case and whose id equals the last request
     * sent; earlier or foreign replies are ignored.
     */
    public void onSymbolInfo(
            int requestId,
            String symbol,
            SessionInfo[] sessionInfos,
            ConstDateTime[] holidays,
            DSTRule dstInfo,
            Split[] splitInfos
    ) {
        if( !symbol.equalsIgnoreCase(this.symbol) || this.requestId != requestId ) return;
        this.sessionInfos = sessionInfos;
        // Holidays are replaced, not merged, and a null array leaves the list empty.
        this.holidays.clear();
        if( holidays != null )    {
            for( ConstDateTime holiday : holidays ) {
                this.holidays.addElement(holiday);
            }
        }

        this.dstRule = dstInfo;
        this.splits = splitInfos;
        received = true;
        buildSessions();
        // Each split's ratio becomes the running product of numerator/denominator over that split
        // and all splits before it in array order. Example: 2/1 then 3/2 gives ratios 2 and 3. A
        // split with denominator 0 keeps the previous product.
        if( splits != null && this.splits.length > 0 ) {
            double cumulSplitRatio = 1;
            for( Split split : this.splits ) {
                if( split.denominator != 0 )
                    cumulSplitRatio = cumulSplitRatio * split.numerator / split.denominator;

                split.ratio = cumulSplitRatio;
            }
        }

        // The data is marked valid and state 0 is set only after every field is stored, and
        // listeners are notified last so they read complete data.
        symbolInfoValid = true;
        setState(0, "OK.");

        notifySymbolInfoListeners();
    }

    //
    //  SymbolInfoProvider
    //
    public int getSessionCount() {
        return tradingSessions.size();
    }

    /**
     * An index outside 0..count-1 yields null instead of throwing.
     */
    public TradingSession getTradingSession(int index) {
        if( index >= 0 && index < tradingSessions.size() )
            return (TradingSession)tradingSessions.get(index);
        else
            return null;
    }

    public TradingSession[] getTradingSessions() {
        // Fills a newly allocated array, so resizing or reordering it does not touch the stored
        // list.
        TradingSession[] sessions = new TradingSession[getSessionCount()];
        tradingSessions.copyInto(sessions);
        return sessions;
    }

    public int getHolidayCount() {
        return holidays.size();
    }

    public ConstDateTime getHoliday(int index) {
        // Out-of-range indexes yield null, as for trading sessions.
        if( index >= 0 && index < holidays.size() )
            return (ConstDateTime)holidays.get(index);
        else
            return null;
    }
    public ConstDateTime[] getHolidays() {
        ConstDateTime[] dates = new ConstDateTime[getHolidayCount()];
        holidays.copyInto(dates);
        return dates;
    }

    /**
     * Returns the DST offset that applies at the given date time,
     * or 0 when no DST rule applies
     */
    public final int getSessionIndexAt(DateTime date) {
        // Returns 0 when there is no rule, either rule has type 0, or the date is null.
        int offset = 0;
        if(dstRule == null || dstRule.startRule.type == 0 || dstRule.endRule.type == 0 || date == null) return offset;
        int year = date.getYear();
        // The first call for a year computes the start from startRule and the end from endRule and
        // caches both. The end is shifted by dstRule.fromYear minutes more than the start.
        DSTInfo dstInfo = (DSTInfo)dstInfoCache.get(year);
        if (dstInfo == null) {
            logger.info("Finding DST Dates for "+dstRule.zoneName+", year = "+year);
            DateTime startDate = new DateTime(year, 1, 1);
            startDate = computeDSTDate(dstRule.startRule, startDate, year, 0);
            DateTime endDate = new DateTime(year, 12, 31);
            endDate = computeDSTDate(dstRule.endRule, endDate, year, dstRule.fromYear);
            logger.info("Begin Date = "+ startDate);
            logger.info("End Date = "+endDate);
            dstInfo = new DSTInfo(startDate, endDate, dstRule.fromYear);
            dstInfoCache.put(year, dstInfo);
        }
        int sessionIndex = 0;
        // When the start is not before the end, the period wraps the year end, so the offset
        // applies on or after the start or before the end. Otherwise it applies from the start,
        // inclusive, up to the end, exclusive. Example: start in October and end in April gives a
        // January date the offset.
        if (dstInfo.startDate.millis >= dstInfo.endDate.millis) {
            if (date.millis >= dstInfo.startDate.millis || date.millis < dstInfo.endDate.millis) sessionIndex += dstInfo.offset;
        } else {
            if (date.millis >= dstInfo.startDate.millis && date.millis < dstInfo.endDate.millis) sessionIndex += dstInfo.offset;
        }
        // The result is dstInfo.offset, which holds dstRule.fromYear, or 0 outside the period.
        return sessionIndex;
    }
    /**
     * Returns dstRule.toYear, the same value computeDSTDate subtracts as minutes, or 0 when no
     * rule is stored.
     */
    public int getGMTOffset() {
        return dstRule != null ? dstRule.toYear : 0;
    }

    /**
     * Builds the transition date for the year from a rule, then moves it earlier by (toYear +
     * baseOffset) minutes. Type 4 uses the fixed month and day, type 3 the week-th given weekday
     * of the month, type 2 the last such weekday, and any other nonzero type the first. Type 0
     * returns the passed date unchanged.
     */
    private DateTime computeDSTDate(DSTRuleDate rule, DateTime date, int year, int baseOffset) {
        if (rule.type == 0) return date;
        if( rule.type == 4)    {
            date = new DateTime(year, rule.month, rule.day);
        } else {
            Calendar cal = Calendar.getInstance(Locale.US);
            cal.set(Calendar.YEAR,  year);
            // rule.month is 1-based and is converted to Calendar's 0-based month.
            cal.set(Calendar.MONTH, rule.month - 1);

            cal.set(Calendar.DAY_OF_WEEK, rule.dayOfWeek );
            cal.set(Calendar.HOUR_OF_DAY, 12);
            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
            if (rule.type == 3) {
                cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, rule.week);
            } else if (rule.type == 2) {
                while (cal.get(Calendar.MONTH) == rule.month - 1) cal.add(Calendar.WEEK_OF_YEAR, 1);
                // The loop steps forward a week at a time until the month changes, and this step
                // goes back one week, landing on the month's last occurrence of the weekday.
                // Example: month 3 and Sunday stop in April, then step back to the last Sunday of
                // March.
                cal.add(Calendar.WEEK_OF_YEAR, -1);
            }
            date = new DateTime(year, rule.month, cal.get(Calendar.DAY_OF_MONTH));
        }
        // Converts minutes to milliseconds at 60000 per minute. Example: toYear 60 with baseOffset
        // 0 subtracts 3,600,000 ms.
        date.subtractMillis2((dstRule.toYear + baseOffset) * 60000L);
        return date;
    }

    /**
     * Adjust instantaneous price by the cumulative ratio of splits that apply at the given date
     */
    public final double adjustPrice(double arg, DateTime date) {
        // Walks the splits in array order, keeping the ratio of each split dated at or after date
        // and stopping at the first split dated before it. Example: with ratios 2 and 3, a date
        // after the first split's date stops at once and leaves the price unchanged, and a date
        // before both multiplies by 3. A null splits array or date returns the price unchanged.
        if( splits != null && date != null)    {
            double cumulSplitRatio = 1;
            for( Split split : splits ) {
                if (date.millis > split.date.millis) {
                    break;
                }
                cumulSplitRatio = split.ratio;
            }
            arg *= cumulSplitRatio;
        }
        return arg;
    }

    public DateTime[] getSplitDates() {
        // Returns null when no splits have been received; otherwise the dates in stored order.
        if (splits == null) return null;
        DateTime[] dates = new DateTime[splits.length];
        for (int i = 0; i < splits.length; i++) {
            dates[i] = splits[i].date;
        }
        return dates;
    }
    /**
     * Returns an HTML tooltip for the first split in array order dated at or before date, showing
     * the symbol, the split date and denominator:numerator. Returns null when no split matches or
     * an input is null.
     */
    public final String formatDate(DateTime date) {
        if( splits != null && date != null)    {
            for( Split split : splits ) {
                if (date.millis >= split.date.millis) {
                    String str = symbol+"&nbsp;("+split.date.toDateString()+"):&nbsp;&nbsp;<b>" + split.denominator +
                            ":" + split.numerator+"</b>";
                    return LCToolTip.wrapHtml(str);
                }
            }
        }
        return null;
    }
    /**
     * Finds the same split as formatDate and returns 2 when its numerator exceeds its denominator
     * and 1 otherwise. Returns 0 when no split matches or an input is null.
     */
    public final int getHolidayIndexAt(DateTime date) {
        if( splits != null && date != null)    {
            for( Split split : splits ) {
                if (date.millis >= split.date.millis) {
                    return split.numerator > split.denominator ? 2 : 1;
                }
            }
        }
        return 0;
    }
    /**
     * Add SymbolInfoListener. SymbolInfoListener will be called
     * whenever information regarding this symbol's trading
     * sessions is updated.  An update may be an initial download
     * of data or a notification of a change following an initial
     * download.
     *
     * @param listener SymbolInfoListener
     */
    public final void addListener(SymbolInfoListener listener)    {
        // Duplicates are ignored, so each listener is notified once per change.
        if (!symbolInfoListeners.contains(listener))    {
            symbolInfoListeners.add(listener);
        }
    }

    /**
     * Remove SymbolInfoListener
     */
    public final void removeListener(SymbolInfoListener listener)    {
        symbolInfoListeners.remove(listener);
    }

    public int getStatus() {
        return status;
    }
    public OpinionInfoListener getStatusDescription() {
        return statusDescription;
    }

    /**
     * Requires a non-null listener and reports the current status to it at once through
     * onStatusSet. Duplicates are not checked here, unlike symbol info listeners.
     */
    public void addStatusListener(StatusListener listener)
    {
        Debug.requireTrue(listener != null);
        statusListeners.add(listener);
        listener.onStatusSet(this, status);
    }


    public void removeStatusListener(StatusListener listener)
    {
        // Removing a listener that is not registered fails the requireTrue check; a removed
        // listener then gets onStatusCleared with the current status.
        Debug.requireTrue(statusListeners.contains(listener));
        statusListeners.remove(listener);
        listener.onStatusCleared(this, status);
    }

    /**
     * Disposes the held offset, keeps a clone of the new one, marks the time zone ready and
     * rebuilds sessions, which completes any build that returned early for lack of a time zone.
     */
    public void onTimeZoneOffsetChanged(TimeZoneOffset timeZoneOffset)
    {
        if (this.timeZoneOffset != null)
            this.timeZoneOffset.dispose();
        this.timeZoneOffset = (TimeZoneOffset)timeZoneOffset.clone();
        timeZoneReady = true;
        buildSessions();
    }

    /**
     * Per-year cache entry holding the DST start and end instants and the value getSessionIndexAt
     * adds inside that range, filled from dstRule.fromYear.
     */
    final class DSTInfo    {
        final DateTime startDate;
        final DateTime endDate;
        final int offset;
        public DSTInfo(DateTime startDate, DateTime endDate, int offset) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.offset = offset;
        }
    }
}
