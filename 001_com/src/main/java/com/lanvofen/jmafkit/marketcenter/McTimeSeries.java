/*
 * Maintains one symbol's price series at tick, intraday, daily, weekly or monthly aggregation for
 * a market-data session. It sends history requests as binary packets, receives bars and
 * time-and-sales replies through the session callbacks, and folds live active-record updates into
 * the newest bar. The bars live in one time-ordered list: mergeBar and insertBar keep it sorted,
 * and the mark methods flag it with split, opinion, dividend, earnings and yearly high and low
 * markers. Symbol info supplies trading sessions, holidays and price adjustment, which drive the
 * nested time iterators and traversers that step through chart times. Observers hear of changes
 * either at once through notifyObservers or as a batched pending range that the refresh timer
 * delivers in onTimerTick, and instances are shared by reference count through clone and dispose.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.Schedule;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeIterator;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.TimeSeriesIterator;
import com.lanvofen.jmaf.charts.TimeSeriesObserver;
import com.lanvofen.jmaf.charts.dividendinfo.DividendInfoListener;
import com.lanvofen.jmaf.charts.dividendinfo.DividendInfoProvider;
import com.lanvofen.jmaf.charts.earningsinfo.EarningsInfoListener;
import com.lanvofen.jmaf.charts.earningsinfo.EarningsInfoProvider;
import com.lanvofen.jmaf.charts.util.CanonicalSession;
import com.lanvofen.jmaf.charts.util.DayTraverser;
import com.lanvofen.jmaf.charts.util.HolidayChecker;
import com.lanvofen.jmaf.charts.util.MonthTraverser;
import com.lanvofen.jmaf.charts.util.SimulatedTimeIterator;
import com.lanvofen.jmaf.charts.util.TickTraverser;
import com.lanvofen.jmaf.charts.util.TickTraverserDataSupplier;
import com.lanvofen.jmaf.charts.util.TimeTraverser;
import com.lanvofen.jmaf.charts.util.TradingSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoProvider;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.applets.DayRangeMask;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

/**
 * Serves as the series, its schedule and the listener for session, info-provider, active-record
 * and timer callbacks at once, so all of these callbacks work on the one shared bar list.
 */
public class McTimeSeries
   extends CommunicationEventsAdapter
   implements Schedule, TimeSeries, DividendInfoListener, EarningsInfoListener,
   TickTraverserDataSupplier, OpinionInfoListener, SymbolInfoListener, ActiveRecordListener, SynchronizedTimerListener
{
   /**
    * Last volume field read from the active record, kept so each realtime update can be turned
    * into a volume delta; Integer.MIN_VALUE means it has not been read yet, and the first
    * onFieldsChanged call seeds it.
    */
   private int cachedTickCountH = Integer.MIN_VALUE;
   /**
    * Same as cachedTickCountH but for the cumulativeVolume field; while it is still
    * Integer.MIN_VALUE, onFieldsChanged falls back to the trade size as the update's volume.
    */
   private int cachedTickCountR = Integer.MIN_VALUE;

   static {
      String [] weekdayNames = { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun", };
   }

   private static final int MINUTES_PER_DAY = 24 * 60; // Number of minutes in one day.
   /**
    * 10080; buildSessions and the padding in onSymbolInfoChanged treat it as the end of a week
    * counted in minutes from its start.
    */
   private static final int MINUTES_PER_WEEK = 7 * MINUTES_PER_DAY; // Number of minutes in one week.
   /**
    * Both sessions and paddedSessions point to this shared default until onSymbolInfoChanged
    * builds real ones from the symbol info.
    */
   private static CanonicalSession [] defaultSessions =
      CanonicalSession.fromTradingSessions(new TradingSession [] {
         new TradingSession(0, 6, 0, 0),
      });

   /**
    * Sessions in minutes of the week, ordered by start; findSession scans them backwards, and the
    * intraday iterators index them by sessionIndex in step with paddedSessions, so both arrays
    * need the same length.
    */
   private CanonicalSession [] sessions = McTimeSeries.defaultSessions;
   /**
    * Copy of sessions widened so the gaps between sessions are shared out; the iterators use it to
    * collect bars that fall just outside a regular session. Only intraday series rebuild it.
    */
   private CanonicalSession [] paddedSessions = McTimeSeries.defaultSessions;
   private HolidayChecker holidayChecker = null;
   /**
    * Filled by onBarsSet with history dates outside its weekday mask, then consulted by the daily
    * ImprovedDayTraverser.
    */
   private TradingDayChecker tradingDayChecker = new TradingDayChecker();

   // Delivers the pending changed range to the observers.
   private SynchronizedTimer refreshTimer;
   /**
    * Union of the changed ranges since the last timer tick; null means nothing is pending. Both
    * fields are only touched by the synchronized recordPendingRange and onTimerTick.
    */
   private ConstDateTime pendingStart = null;
   private ConstDateTime pendingEnd = null;

   /**
    * Bounds that markAllDirty records, so the next tick reports the whole series as changed.
    */
   private static final ConstDateTime MIN_TIME = new ConstDateTime(1, 1, 1);
   private static final ConstDateTime MAX_TIME = new ConstDateTime(3000, 1, 1);

   /**
    * Search helper bound to this series; findBarIndex sets its target before every search,
    * replacing the previous one.
    */
   private FinderSmallerOrEqual finder = new FinderSmallerOrEqual(this);
   /**
    * Reported by getFields; the iterators pick values by each field's ordinal, not by its place in
    * this array.
    */
   private static final TimeSeriesField [] fields = new TimeSeriesField [] {
      StandardFields.defaultValue,
      StandardFields.open,
      StandardFields.high,
      StandardFields.low,
      StandardFields.close,
      StandardFields.bid,
      StandardFields.ask,
      StandardFields.volume,
      StandardFields.openInterest,
      StandardFields.split,
      StandardFields.hasSplit,
      StandardFields.opinion,
      StandardFields.hasOpinion,
      StandardFields.dividend,
      StandardFields.hasDividend,
      StandardFields.earnings,
      StandardFields.hasEarnings,
      StandardFields.yearlyHigh,
      StandardFields.hasYearlyHigh,
      StandardFields.yearlyLow,
      StandardFields.hasYearlyLow,
   };

   private static final TimeSeriesField [][] fieldCombinations =
      new TimeSeriesField [][] {
      fields,
   };

   /**
    * Notified directly by notifyObservers and with batched ranges by onTimerTick.
    */
   private FastVector observers = new FastVector();
   private FastVector statusListeners = new FastVector();

   /**
    * Changed only through setState: 1 while downloading, 0 after data arrives, 2 after an error, 3
    * after disconnect. History paging from the iterators starts only while it is 0.
    */
   private int status = 0;
   private SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");

   /**
    * Starts at 1 for the creator; clone adds a user and dispose removes one, releasing everything
    * at zero.
    */
   protected int refCount = 1;
   protected McSession session;

   private RawSymbolName symbolName;
   protected String symbol;

   private boolean isFx;
   private boolean isIndexSymbol;

   private McActiveRecord activeRecord;
   private SymbolInfoProvider symbolInfo;
   private OpinionInfoProvider opinionInfo;
   private DividendInfoProvider dividendInfo;
   private EarningsInfoProvider earningsInfo;

   /**
    * 0 until requestHistory sets it: -1 daily, -2 weekly, -3 monthly, or intradayMinutes for
    * intraday; tick series keep 0. Code throughout tests barPeriod > 0 for intraday and < 0 for
    * daily, weekly and monthly, and replies are matched against it.
    */
   protected short barPeriod = 0;
   protected Aggregation aggregation = null;
   protected int intradayMinutes = -1;

   private boolean cumulativeVoi;

   protected boolean showAllSessions;
   private boolean gaplessIntraday;
   /**
    * Selects which tick records are kept: in onTimeAndSales the values 0 and 2 keep paired type 0
    * and type 1 records, and the values 0 and 1 keep type 2 records.
    */
   protected int tickFilterType;

   /**
    * Bars in ascending sessionDate order; mergeBar and insertBar keep that order, and onBarsSet
    * and onTimeAndSales swap in a new list on each reply.
    */
   private FastVector bars = new FastVector();
   /**
    * False until the first history reply; onFieldsChanged drops live updates while it is false.
    */
   protected boolean loaded;
   /**
    * True for daily, weekly and monthly series until the active record reports a snapshot that
    * onFieldsChanged accepts.
    */
   private boolean snapshotPending;
   /**
    * Session date of the newest bar of the first history reply, compared with the snapshot day in
    * onFieldsChanged.
    */
   protected DateTime snapshotTime;
   /**
    * Lets the first live update after a reset add the record's volume field once for weekly and
    * monthly series; daily series only set the flag.
    */
   private boolean firstBarAdjusted;

   /**
    * Id written into the latest tick or paged request; replies and errors carrying another id are
    * ignored.
    */
   protected int clientDataId;

   // Used as the last time while there are no bars.
   private DateTime currentTime = DateTime.getCurrentUTCTime();

   /**
    * Start of the most recently requested range, paired with endTime. While the two are equal no
    * paged range exists yet, and onBarsSet then adopts the first and last bar times.
    */
   protected DateTime lastRequestTime;
   private ConstDateTime endTime;
   /**
    * Step length for paging back through history, taken from the current range span when still 0
    * and halved by onBarsWithClientDataError when a range returns no value.
    */
   private long retryBackoffMillis = 0L;
   private OvernightSessions overnightSessions;
   protected boolean symbolInfoApplied = false;

   /**
    * Exchange offset in minutes, read from the gmtOffset field on the first record update;
    * Integer.MAX_VALUE means unknown, and the iterators then use 0.
    */
   private int exchangeOffset = Integer.MAX_VALUE;
   /**
    * Set by onBarsSet when a reply carries no nonzero volume; new bars then get NaN volume so
    * volume stays hidden.
    */
   private boolean ignoreTickClose = false;
   /**
    * Once set, requestBars returns at once, so no more history is asked for.
    */
   private boolean reachedEnd = false;

   // Used only while building bars.
   private double currentOpen;
   private double currentHigh;
   private double currentLow;

   private static final TimeSeriesField defaultField = StandardFields.defaultValue;
   private static final DateTime beginningOfTime = new DateTime(1, 1, 1);

   /**
    * Creates the series and requests its history when the session is connected.
    */
   public McTimeSeries(McSession session,
      RawSymbolName symbol,
      Aggregation aggregation,
      int intradayMinutes,
      boolean cumulativeVoi,
      boolean showAllSessions,
      boolean gaplessIntraday,
      int tickFilterType)
   {
      // The trimmed upper-case symbol is the key that every session callback compares with equals,
      // and the key used to release the series in dispose.
      this.symbol = symbol.toString();
      this.symbol = this.symbol.trim().toUpperCase(Locale.US);
      // A -FX suffix marks a currency pair: it forces showAllSessions, counts bid and ask changes
      // as volume, skips session alignment in bucketBar and adds an extra weekly session in
      // buildSessions. A leading $ marks an index, whose intraday volume is zeroed.
      isFx = this.symbol.toUpperCase().endsWith("-FX");
      isIndexSymbol = this.symbol.startsWith("$");
      reachedEnd = false;

      this.session = session;
      this.symbolName = symbol;

      this.aggregation = aggregation;
      this.intradayMinutes = intradayMinutes;

      this.cumulativeVoi = cumulativeVoi;

      this.showAllSessions = isFx ? true : showAllSessions;
      this.gaplessIntraday = gaplessIntraday;
      this.tickFilterType = tickFilterType;

      loaded = false;
      // Daily, weekly and monthly series wait for a snapshot before a snapshot can start a new
      // bar.
      snapshotPending =
         aggregation == Aggregation.daily ||
         aggregation == Aggregation.weekly ||
         aggregation == Aggregation.monthly;
      this.snapshotTime = null;
      this.firstBarAdjusted = false;

      currentLow = Double.NaN;
      currentHigh = Double.NaN;
      currentOpen = Double.NaN;

      overnightSessions = new OvernightSessions();

      // With no bars yet both come from currentTime, so they start equal.
      lastRequestTime = (DateTime) getLastDateTime();
      endTime = getLastDateTime();

      // A blank symbol gets no timer, listeners or providers; dispose checks the same condition
      // before releasing them.
      if ("".equals(this.symbol)) {
         return;
      }

      // Tick series use 200 and other series 500 for both the timer and the listener registration;
      // onTimerTick then delivers the batched changes.
      refreshTimer = new SynchronizedTimer(this.aggregation == Aggregation.tick ? 200L : 500L, 5);
      refreshTimer.addListener(this, this.aggregation == Aggregation.tick ? 200L : 500L);

      this.session.addCommunicationListener(this);
      symbolInfo = this.session.getSymbolInfoFor(this.symbol);
      symbolInfo.addListener(this);
      opinionInfo = this.session.getOpinionInfoFor(this.symbol);
      dividendInfo = this.session.getDividendInfoFor(this.symbol);
      dividendInfo.addListener(this);
      earningsInfo = this.session.getEarningsInfoFor(this.symbol);
      earningsInfo.addListener(this);

      // When not yet connected, onConnected sends the history request later, and the status
      // meanwhile reports downloading.
      if (this.session.isConnected()) {
         requestHistory();
         return;
      }
      // Delay history request until we connect.
      setState(1, "Downloading");
   }

   public String getSymbol()
   {
      return symbol;
   }

   /**
    * Returns this same object, not a copy: the series is shared and only its reference count
    * grows, so each clone must be matched by one dispose.
    */
   @Override
   public Object clone()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      refCount++;
      return this;
   }

   public void dispose()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      refCount--;

      // At zero every listener and provider is released; observers are expected to be gone
      // already, and the session drops its entry keyed by symbol, aggregation, minutes and
      // showAllSessions.
      if (refCount == 0) {
         // No more clients, release everything.
         if (Debug.assertsEnabled) {
            Debug.assertTrue(observers.isEmpty());
         }
         if (!"".equals(symbol)) {
            refreshTimer.removeListener(this);
            session.removeCommunicationListener(this);
            unsubscribeActiveRecord();
            symbolInfo.removeListener(this);
            symbolInfo.dispose();
            opinionInfo.dispose();
            dividendInfo.removeListener(this);
            dividendInfo.dispose();
            earningsInfo.removeListener(this);
            earningsInfo.dispose();
         }
         session.removeTimeSeries(symbol, aggregation, intradayMinutes, showAllSessions);
      }
   }

   /**
    * Uses no cumulative volume, all sessions, no gapless layout and tick filter 0.
    */
   public McTimeSeries(McSession session, RawSymbolName symbol,
      Aggregation aggregation, int intradayMinutes)
   {
      this(session, symbol, aggregation, intradayMinutes, false, true, false, 0);
   }

   /**
    * Handles a live update from the active record: it classifies the changed fields, tracks the
    * running OHLC, checks daily-style snapshots, builds one BarData for the update and passes it
    * to processTick, processIntradayBar or processDWMBar before telling observers.
    */
   public void onFieldsChanged(ActiveRecord activeRecordSource, ActiveField [] fields)
   {
      boolean lastChanged = false;
      boolean extHoursChanged = false;
      boolean volumeChanged = false;
      boolean lastTradeTimeChanged = false;
      boolean snapshotChanged = false;
      boolean localTickCountChanged = false;
      boolean bidChanged = false;
      boolean askChanged = false;
      boolean cumulativeVolumeChanged = false;

      // Set when the record reports a new snapshot.
      boolean newSnapshot = false;

      // gmtOffset is taken as minutes, since alignTime multiplies it by 60000; it is read only
      // once per series.
      if (exchangeOffset == Integer.MAX_VALUE) {
         exchangeOffset = activeRecordSource.readIntField(StandardActiveFields.gmtOffset);
      }

      // Handing the offset over builds the overnight table once the trading sessions are known as
      // well.
      if (!overnightSessions.built) {
         if (!ArrayUtil.containsElement(fields, StandardActiveFields.reservedAp)) {
            overnightSessions.setExchangeOffset(exchangeOffset);
         }
      }

      // Seed both volume caches so the first realtime delta is measured from this reading.
      if (cachedTickCountH == Integer.MIN_VALUE) {
         cachedTickCountH = activeRecordSource.readIntField(StandardActiveFields.volume);
      }
      if (cachedTickCountR == Integer.MIN_VALUE) {
         cachedTickCountR = activeRecordSource.readIntField(StandardActiveFields.cumulativeVolume);
      }
      // The realtime flag is the bit with value 8 of status6; a realtime update is processed even
      // when none of the tracked fields changed.
      boolean realtime = (activeRecordSource.readIntField(StandardActiveFields.status6) & 8) != 0;

      for (int i = 0; i < fields.length; i++) {
         ActiveField field = fields[i];

         // A reservedAp field drops the whole update, although open, high or low fields earlier in
         // the array have already been stored.
         if (field == StandardActiveFields.reservedAp) {
            return;
         } else if (field == StandardActiveFields.last) {
            lastChanged = true;
         } else if (field == StandardActiveFields.extHours) {
            extHoursChanged = true;
         } else if (field == StandardActiveFields.tradeSize) {
            localTickCountChanged = true;
         } else if (field == StandardActiveFields.volume) {
            volumeChanged = true;
         } else if (field == StandardActiveFields.cumulativeVolume) {
            cumulativeVolumeChanged = true;
         } else if (field == StandardActiveFields.lastTradeTime) {
            lastTradeTimeChanged = true;
         } else if (field == StandardActiveFields.bid) {
            bidChanged = true;
         } else if (field == StandardActiveFields.ask) {
            askChanged = true;
         } else if (field == StandardActiveFields.bidSize) {
            bidChanged = true;
         } else if (field == StandardActiveFields.askSize) {
            askChanged = true;
         } else if (field == StandardActiveFields.bidExchange) {
            bidChanged = true;
         } else if (field == StandardActiveFields.askExchange) {
            askChanged = true;
         }

         // Track the record's OHLC as it changes, for the bar built further down.
         if (field == StandardActiveFields.open) {
            currentOpen = activeRecordSource.readDoubleField(StandardActiveFields.open);
         } else if (field == StandardActiveFields.high) {
            currentHigh = activeRecordSource.readDoubleField(StandardActiveFields.high);
         } else if (field == StandardActiveFields.low) {
            currentLow = activeRecordSource.readDoubleField(StandardActiveFields.low);
         }

         // The reserved field signals that the record has a new snapshot.
         if (field == StandardActiveFields.reserved) {
            newSnapshot = true;
         }
      }

      // Snapshots matter only for non-tick series still waiting for one after the first history
      // load has set snapshotTime.
      if (newSnapshot) {
         if (aggregation == Aggregation.tick) {
            return;
         }
         if (!snapshotPending || snapshotTime == null) {
            return;
         }
         DateTime cTime = (DateTime) activeRecordSource.readField(StandardActiveFields.lastTradeTime);
         DateTime locTime;

         {
            // Same local-day arithmetic as alignTime, applied to the last trade time; e.g.
            // exchangeOffset -300 moves the UTC time back 18,000,000 ms, five hours, before the
            // date is cut.
            DateTime ldTime = new DateTime(cTime);
            ldTime.addMillis2((long) (exchangeOffset * 60 * 1000));

            if (overnightSessions.isOvernight(cTime)) {
               // The trade belongs to the next day.
               ldTime.addMillis2(86400000L);
            } else {
               // Skip days which have no trading session.
               long skipMillis = overnightSessions.overnightGapMillis(cTime);
               ldTime.addMillis2(skipMillis);
            }

            locTime = truncateToAggregation(ldTime);
         }

         String locTimeStr = locTime.toDateString();

         if (Debug.assertsEnabled) {
            Debug.logInfo("Local SnapShot Time = " + locTimeStr);
         }

         String stimeStr = snapshotTime.toDateString();
         // For a daily series a snapshot on the day of the last loaded bar ends the update here;
         // weekly and monthly series go on regardless.
         if (stimeStr.compareTo(locTimeStr) == 0 && aggregation != Aggregation.weekly &&
            aggregation != Aggregation.monthly) {
            return;
         }
         // The snapshot is accepted once: snapshotPending is now false, so later snapshots leave
         // at the check above.
         snapshotChanged = true;
         snapshotPending = false;
      }

      // Live updates before the first history reply are dropped.
      if (!loaded) {
         return;
      }

      if (realtime ||
         lastChanged || localTickCountChanged || extHoursChanged || volumeChanged ||
         cumulativeVolumeChanged || lastTradeTimeChanged || bidChanged || askChanged ||
         snapshotChanged) {

         ConstDateTime lastTime = getLastDateTime();
         DateTime newTime = (DateTime) activeRecordSource.readField(StandardActiveFields.time);
         int volume = 0;

         // Volume for this update, first matching case wins: daily takes the record's full volume;
         // FX counts bid and ask changes, 0 to 2; realtime updates use the rise since the cached
         // reading, e.g. cache 1000 and field 1250 give 250, and a fall gives 0; a realtime last
         // change without volume counts 1; with no cumulative reading yet, the trade size;
         // otherwise 0.
         if (aggregation == Aggregation.daily) {
            volume = Math.max(0, activeRecordSource.readIntField(StandardActiveFields.volume));
         } else if (isFx) {
            volume = (bidChanged ? 1 : 0) + (askChanged ? 1 : 0);
         } else if (realtime && volumeChanged && cachedTickCountH != Integer.MIN_VALUE) {
            int volumeH = activeRecordSource.readIntField(StandardActiveFields.volume);
            volume = Math.max(0, volumeH - cachedTickCountH);
            cachedTickCountH = volumeH;
         } else if (realtime && cumulativeVolumeChanged && cachedTickCountR != Integer.MIN_VALUE) {
            int volumeR = activeRecordSource.readIntField(StandardActiveFields.cumulativeVolume);
            volume = Math.max(0, volumeR - cachedTickCountR);
            cachedTickCountR = volumeR;
         } else if (realtime && !volumeChanged && lastChanged) {
            volume = 1;
         } else if (cachedTickCountR == Integer.MIN_VALUE) {
            volume = Math.max(0, activeRecordSource.readIntField(StandardActiveFields.tradeSize));
         }

         // Index symbols carry no intraday volume.
         if (isIndexSymbol && barPeriod > 0) {
            volume = 0;
         }

         // A changed, non-NaN extended-hours price takes precedence over the last price.
         double extHours = Double.NaN, last;
         if (extHoursChanged) {
            extHours = activeRecordSource.readDoubleField(StandardActiveFields.extHours);
         }
         last = extHours;
         if (Double.isNaN(last)) {
            last = activeRecordSource.readDoubleField(StandardActiveFields.last);
         }

         BarData newValues = null;

         // Intraday path: trade-related changes build a one-point bar that bucketBar snaps to the
         // session grid.
         if (barPeriod > 0 && (lastChanged || localTickCountChanged ||
            extHoursChanged || volumeChanged || cumulativeVolumeChanged ||
            realtime || (lastTradeTimeChanged && !bidChanged && !askChanged) ||
            snapshotChanged)) {
            // Ignore trades which are off-session.
            if (showAllSessions || hasSessionAt(newTime)) {
               newValues = new BarData(newTime, newTime, last, ignoreTickClose ? Double.NaN : volume);
               newValues = bucketBar(newValues, true);
            } else {
               return;
            }
         } else {
            // Tick path: the else branch builds a quote tick with bid and ask and no close, taken
            // only for non-index symbols whose bid or ask changed while the filter is 0 or 2. Any
            // other update is a trade tick, dropped for FX or for filters other than 0 and 1.
            if (aggregation == Aggregation.tick) {
               if (isIndexSymbol || (!bidChanged && !askChanged) ||
                  (tickFilterType != 0 && tickFilterType != 2)) {
                  if (isFx || (tickFilterType != 0 && tickFilterType != 1)) {
                     return;
                  }

                  newValues = new BarData(newTime, newTime, last, ignoreTickClose ? Double.NaN : volume);
                  newValues = bucketBar(newValues, false);
                  newValues.bid = Double.NaN;
                  newValues.ask = Double.NaN;
               } else {
                  newValues = new BarData(newTime, newTime, last, ignoreTickClose ? Double.NaN : volume);
                  newValues = bucketBar(newValues, false);
                  newValues.bid = activeRecordSource.readDoubleField(StandardActiveFields.bid);
                  newValues.ask = activeRecordSource.readDoubleField(StandardActiveFields.ask);
                  newValues.close = Double.NaN;
               }
            } else {
               // Daily, weekly and monthly updates need a trade-related change and an existing
               // bar, because getLastBarTime reads the newest bar.
               if (!(localTickCountChanged || lastChanged || volumeChanged ||
                  cumulativeVolumeChanged || realtime || extHoursChanged ||
                  ((lastTradeTimeChanged && !(bidChanged || askChanged)) || snapshotChanged))) {
                  return;
               }

               if (bars.count() == 0) {
                  return;
               }

               // The first live update after a reset adds the record's volume once for weekly and
               // monthly series; daily volume already holds it.
               if (!firstBarAdjusted) {
                  if (aggregation != Aggregation.daily) {
                     volume += Math.max(0, activeRecordSource.readIntField(StandardActiveFields.volume));
                  }
                  firstBarAdjusted = true;
               }

               int openInterest = activeRecordSource.readIntField(StandardActiveFields.openInterest);

               DateTime oldLocTime = getLastBarTime();
               String oldSnapshotStr = oldLocTime.toDateString();

               // alignTime turns the update time into the exchange-local day, week or month key of
               // the bar it belongs to.
               DateTime locTime = alignTime(newTime);

               // A different day, week or month starts a new bar; otherwise the last bar is updated.
               if (!snapshotChanged && oldSnapshotStr.compareTo(locTime.toDateString()) != 0) {
                  int tradeSize = activeRecordSource.readIntField(StandardActiveFields.tradeSize);
                  // A new bar starts from the last price alone, with the trade size as its volume.
                  currentLow = currentHigh = currentOpen = last;
                  BarData newMarketBar = new BarData(locTime, newTime, currentOpen,
                     currentHigh, currentLow, last, Double.NaN, Double.NaN, tradeSize, openInterest);
                  newValues = bucketBar(newMarketBar, false);
               } else {
                  // Complete the OHLC.
                  if (Double.isNaN(currentOpen)) {
                     currentOpen = activeRecordSource.readDoubleField(StandardActiveFields.open);
                  }
                  if (Double.isNaN(currentHigh)) {
                     currentHigh = activeRecordSource.readDoubleField(StandardActiveFields.high);
                  }
                  if (Double.isNaN(currentLow)) {
                     currentLow = activeRecordSource.readDoubleField(StandardActiveFields.low);
                  }

                  // Any OHLC value still unknown after reading the record falls back to the last
                  // price.
                  newValues = new BarData(locTime, newTime,
                     Double.isNaN(currentOpen) ? last : currentOpen,
                     Double.isNaN(currentHigh) ? last : currentHigh,
                     Double.isNaN(currentLow) ? last : currentLow,
                     last, Double.NaN, Double.NaN, ignoreTickClose ? Double.NaN : volume, openInterest);
                  newValues = bucketBar(newValues, false);
               }
            }
         }

         // The subclass hook runs before the bar reaches the list.
         onBarAdded(newValues);

         // Adjust the series.
         boolean barsListChanged;

         // Ticks are inserted, intraday bars merged into their grid bar, and daily-style bars
         // merged by local date.
         if (aggregation == Aggregation.tick) {
            barsListChanged = processTick(newValues);
         } else {
            if (barPeriod > 0) {
               barsListChanged = processIntradayBar(newValues);
            } else {
               barsListChanged = processDWMBar(newValues, activeRecordSource);
            }
         }

         // Notify observers if data is loaded.
         if (loaded) {
            // Tick series notify observers at once; other series mark the whole range dirty and
            // leave delivery to the refresh timer.
            if (aggregation == Aggregation.tick) {
               if (barsListChanged) {
                  notifyObservers();
                  return;
               }
            } else {
               if (barsListChanged) {
                  markAllDirty();
               }
            }
         }
      }
   }

   /**
    * Moves the time to the exchange's local day and truncates it to the aggregation.
    */
   protected final DateTime alignTime(DateTime time)
   {
      // exchangeOffset is in minutes, e.g. +60 adds 3,600,000 ms; working on a copy leaves the
      // caller's time unchanged.
      DateTime locTime = new DateTime(time);
      locTime.addMillis2((long) (exchangeOffset * 60 * 1000));

      // isOvernight and overnightGapMillis look at the UTC time, not the shifted copy. The gap
      // moves weekday 5 on by two days and weekday 6 by one when no session exists there, so both
      // land on weekday 0.
      if (overnightSessions.isOvernight(time)) {
         // The trade belongs to the next day.
         locTime.addMillis2(86400000L);
      } else {
         // Skip days which have no trading session.
         long skipMillis = overnightSessions.overnightGapMillis(time);
         locTime.addMillis2(skipMillis);
      }

      locTime = truncateToAggregation(locTime);
      return locTime;
   }

   /**
    * Inserts the tick in time order with unique millisecond times and reports a change in every
    * case.
    */
   public boolean processTick(BarData newValues)
   {
      insertBar(newValues, true);
      return true;
   }

   /**
    * Process the new intraday bar.
    */
   public boolean processIntradayBar(BarData newValues)
   {
      // Clear the volume if it should not be shown.
      if (ignoreTickClose) {
         newValues.volume = Double.NaN;
      }
      // The bar is bucketed again on the session grid, then merged with any bar at the same time;
      // true is returned even when nothing new was inserted.
      newValues = bucketBar(newValues, true);
      mergeBar(newValues, false, false);
      return true;
   }

   /**
    * Process the new daily, weekly or monthly bar.
    */
   public boolean processDWMBar(BarData newValues, ActiveRecord record)
   {
      // mergeBar returns true only when it inserted a new bar, and liveMode is true for daily
      // series only. For a new daily, weekly or monthly bar the second merge carries the record's
      // volume field, or NaN while volume is hidden.
      if (mergeBar(newValues, false, aggregation == Aggregation.daily) && barPeriod < 0) {
         // A new bar was added: merge it again with the record's total volume.
         BarData history = new BarData(newValues.sessionDate, newValues.startTime,
            newValues.open, newValues.high, newValues.low, newValues.close,
            Double.NaN, Double.NaN,
            ignoreTickClose ? Double.NaN : Math.max(0, record.readIntField(StandardActiveFields.volume)),
            newValues.openInterest);
         mergeBar(history, false, aggregation == Aggregation.daily);
      }

      return true;
   }

   /**
    * Subclasses may override this method to perform some action before a bar is added.
    */
   protected void onBarAdded(BarData newValues)
   {
   }

   @Override
   public void onConnected()
   {
      // Each connection restarts the series: requestHistory clears the bars and subscribes again.
      requestHistory();
   }

   /**
    * Causes complete series reload.
    */
   public void resetSeries()
   {
      // Returns the live-update state to its starting values; the bars themselves are cleared by
      // requestHistory afterwards.
      loaded = false;
      snapshotPending =
         aggregation == Aggregation.daily ||
         aggregation == Aggregation.weekly ||
         aggregation == Aggregation.monthly;
      this.snapshotTime = null;
      this.firstBarAdjusted = false;

      currentLow = Double.NaN;
      currentHigh = Double.NaN;
      currentOpen = Double.NaN;

      overnightSessions = new OvernightSessions();
      lastRequestTime = DateTime.getCurrentUTCTime();
      endTime = DateTime.getCurrentUTCTime();
   }

   /**
    * Sends the history request.
    */
   private void requestHistory()
   {
      setState(1, "Downloading");

      // Resetting before clearing leaves no earlier snapshot or OHLC state behind for the new
      // load.
      resetSeries();
      bars.clearItems();

      // Tick series subscribe now; other series subscribe only once symbol info has been applied.
      subscribeActiveRecord();

      byte [] packet = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(byteStream);
      try {
         // Tick packet: byte 67, a new client id, the symbol, start and end in seconds, then int
         // 800 and bytes 0 and 1. Other aggregations send byte 32, the symbol and the bar period,
         // with no client id.
         if (aggregation == Aggregation.tick) {
            stream.writeByte(67);

            // Insert a client ID.
            clientDataId = McSession.GetAndIncrementClientData();
            stream.writeInt(clientDataId);
         } else {
            stream.writeByte(32);
         }

         IOHelpers.writeString(stream, symbol);
         if (aggregation == Aggregation.tick) {
            // With the bars just cleared this is currentTime; ten days are 864,000,000 ms.
            endTime = getLastDateTime();
            lastRequestTime = new DateTime(endTime);
            // Request the last ten days.
            lastRequestTime.subtractMillis2(864000000L);
            stream.writeInt(IOHelpers.toSeconds(lastRequestTime));
            stream.writeInt(IOHelpers.toSeconds(endTime));
            stream.writeInt(800);
            stream.writeByte(0);
            stream.writeByte(1);
         } else {
            if (aggregation == Aggregation.daily) {
               // barPeriod is set here, before the reply, because onBarsSet and onBarsError match
               // replies against it.
               barPeriod = -1;
            } else if (aggregation == Aggregation.weekly) {
               barPeriod = -2;
            } else if (aggregation == Aggregation.monthly) {
               barPeriod = -3;
            } else if (aggregation == Aggregation.intraday) {
               barPeriod = (short) intradayMinutes;
            }

            stream.writeShort(barPeriod);
         }
         stream.flush();
         packet = byteStream.toByteArray();
      } catch (Exception e) {
         // Stream errors are rethrown wrapped in PackagedException.
         throw new PackagedException(e);
      }

      session.sendPacket(packet);

      // Symbol info that is already valid but not yet applied is applied now.
      if (!symbolInfoApplied && symbolInfo.isSymbolInfoValid()) {
         onSymbolInfoChanged();
      }
   }

   /**
    * Subscribes to the active record for tick charts, or once the symbol info has been applied.
    */
   protected void subscribeActiveRecord()
   {
      // Unsubscribing first keeps at most one record and one listener registration.
      if (symbolInfoApplied || aggregation == Aggregation.tick) {
         unsubscribeActiveRecord();
         this.activeRecord = (McActiveRecord) this.session.getActiveRecordFor(symbolName);
         activeRecord.addActiveRecordListener(this);
      }
   }

   protected void unsubscribeActiveRecord()
   {
      // Clearing the field makes isActiveRecordReferenced false, so onSymbolInfoChanged can
      // subscribe again.
      if (this.activeRecord != null) {
         this.activeRecord.removeActiveRecordListener(this);
         this.activeRecord.dispose();
         this.activeRecord = null;
      }
   }

   @Override
   public void onDisconnected()
   {
      // Status 3 with an OK text; the record stays released until onConnected restarts the series.
      setState(3, "OK");
      unsubscribeActiveRecord();
   }

   @Override
   public void onQuotesError(String symbol, String message)
   {
      // Only errors for this series' symbol change its status.
      if (symbol.equals(this.symbol)) {
         setState(2, message);
      }
   }

   @Override
   public void onBarsSet(int clientDataId, String symbol, short barPeriod, BarData [] series)
   {
      // Replies for another symbol or bar period are ignored, as are replies whose id differs from
      // the latest request's; an id of Integer.MIN_VALUE skips the id check.
      if (!symbol.equals(this.symbol) ||
         this.barPeriod != barPeriod ||
         (clientDataId != Integer.MIN_VALUE &&
            clientDataId != this.clientDataId)) {
         return;
      }

      // Series without any volume get their volume hidden.
      boolean isDefined = false;
      // isDefined turns true at the first bar with nonzero volume.
      for (BarData x : series) {
         if (x.volume != 0.0) {
            isDefined = true;
            break;
         }
      }

      // A series already loaded with visible volume keeps it visible even when a page has none.
      if (!isDefined && loaded && !ignoreTickClose) {
         isDefined = true;
      }

      // With no volume at all every bar of the reply gets NaN volume; otherwise NaN volumes
      // already in the list become 0, so earlier hidden volumes now show as 0.
      if (!isDefined) {
         for (BarData x : series) {
            x.volume = Double.NaN;
         }
      } else {
         for (int i = 0; i < bars.count(); i++) {
            BarData bd = (BarData) bars.itemAt(i);
            if (Double.isNaN(bd.volume)) {
               bd.volume = 0.0;
            }
         }
      }
      // Example: a first reply of three bars all with volume 0 sets their volume to NaN and
      // ignoreTickClose to true.
      ignoreTickClose = !isDefined;

      // Convert to common structure.
      FastVector rawBars = new FastVector(series.length);
      for (int i = 0; i < series.length; i++) {
         // Each bar is bucketed to the aggregation, then intraday prices are adjusted by the
         // symbol info.
         BarData history = adjustForSymbolInfo(normalizeBar(series[i]));

         // Daily, weekly and monthly bars are rebuilt around their truncated date key, with a
         // start one period earlier: 1, 7 or 31 days.
         if (this.barPeriod < 0) {
            DateTime locTime = truncateToAggregation(history.sessionDate);
            DateTime startTime = new DateTime(locTime);
            if (this.barPeriod == -1) {
               startTime.addDays(-1);
            } else if (this.barPeriod == -2) {
               startTime.addDays(-7);
            } else if (this.barPeriod == -3) {
               startTime.addDays(-31); // No need to be exact.
            }
            history = new BarData(locTime, startTime,
               history.open, history.high, history.low, history.close,
               Double.NaN, Double.NaN, history.volume, history.openInterest);
         }

         rawBars.appendItem(history);

         // Remember trading days outside the usual weekdays.
         DateTime sessionDate = history.sessionDate;
         // dayMask holds weekdays 0 to 4, so e.g. a bar dated on weekday 5 is added to tradingDays
         // and the daily traverser will stop on that date.
         if (!DayRangeMask.isDayInBits(sessionDate, tradingDayChecker.dayMask)) {
            tradingDayChecker.tradingDays.add(sessionDate);
         }
      }

      // First load: the reply becomes the list and any earlier bars are merged into it. Later
      // replies are merged into the list with bars of equal time replaced. Either way every mark
      // is recomputed.
      if (!loaded) {
         // Set the price series all at once.
         FastVector oldBars = bars;
         bars = rawBars;

         refreshDerivedSeries(oldBars, false);

         // The newest loaded bar is the reference day for snapshot checks.
         if (snapshotPending && bars.count() > 0) {
            this.snapshotTime = ((BarData) bars.itemAt(bars.count() - 1)).sessionDate;
         }

         loaded = true;
      } else {
         refreshDerivedSeries(rawBars, true);
      }

      // An empty reply means the history has ended when the first bar, or currentTime with no
      // bars, lies further from the requested start than 30,240,000,000 ms (350 days) for weekly
      // and monthly or 10,368,000,000 ms (120 days) for daily and intraday; e.g. a daily first bar
      // 200 days away sets reachedEnd.
      if (series.length == 0) {
         // An empty answer far enough from the request means there is no more history.
         long startTime = bars.count() > 0 ?
            ((BarData) bars.itemAt(0)).sessionDate.millis : currentTime.millis;

         if (aggregation == Aggregation.weekly &&
            Math.abs(startTime - lastRequestTime.millis) > 30240000000L) {
            reachedEnd = true;
         } else if (aggregation == Aggregation.monthly &&
            Math.abs(startTime - lastRequestTime.millis) > 30240000000L) {
            reachedEnd = true;
         } else if (aggregation == Aggregation.daily &&
            Math.abs(startTime - lastRequestTime.millis) > 10368000000L) {
            reachedEnd = true;
         } else if (aggregation == Aggregation.intraday &&
            Math.abs(startTime - lastRequestTime.millis) > 10368000000L) {
            reachedEnd = true;
         }
      }

      // While no paged range exists yet, the range becomes the span of the bars, so the next
      // requestBars pages back from the first bar by that span.
      if (getElementCount() > 0 && lastRequestTime.millis == endTime.millis) {
         lastRequestTime = getSeriesElement(0).sessionDate;
         endTime = getSeriesElement(getElementCount() - 1).sessionDate;
      }

      // Reset status indicating new data is received.
      setState(0, "OK.");

      // Observers hear of the change at once, and the whole range is also queued for the next
      // timer tick.
      if (paddedSessions != null) {
         notifyObservers();
      }

      markAllDirty();
   }

   @Override
   public void onTimeAndSales(int clientDataId, String symbol, BarData [] tickSeries, boolean isCancelled)
   {
      // Only the reply to the latest tick request, for this symbol and a tick series, is taken.
      if (this.clientDataId != clientDataId) {
         return;
      }

      if (!symbol.equals(this.symbol) || aggregation != Aggregation.tick) {
         return;
      }

      FastVector tempList = new FastVector();

      int i = 0;
      while (i < tickSeries.length) {
         BarData history = tickSeries[i++];
         BarData lastTrade;

         // A record of type 0 may be followed by a matching record of type 1.
         if ((lastTrade = normalizeBar(history)).type == 0 &&
            i < tickSeries.length - 1 &&
            (tickFilterType == 0 || tickFilterType == 2)) {
            // When pairing is tried the type-0 record is kept and the record after it is consumed
            // too.
            tempList.appendItem(lastTrade);

            history = tickSeries[i++];
            BarData offer = normalizeBar(history);
            // A type-1 record in the same whole second completes the pair: its close becomes the
            // ask, and the kept record loses close and volume. Otherwise the following record is
            // kept on its own, with bid and ask cleared when it is type 2, or else the type-0
            // record loses its volume.
            if (offer.type == 1 &&
               lastTrade.sessionDate.millis / 1000L == offer.sessionDate.millis / 1000L) {
               lastTrade.ask = offer.close;
               lastTrade.close = Double.NaN;
               lastTrade.volume = Double.NaN;
            } else {
               if (offer.type == 2) {
                  offer.bid = Double.NaN;
                  offer.ask = Double.NaN;
               } else {
                  lastTrade.volume = Double.NaN;
               }
               tempList.appendItem(offer);
            }
         } else {
            // Unpaired records are kept only when they are type 2 and the filter is 0 or 1, with
            // bid and ask cleared.
            if (lastTrade.type == 2 &&
               (tickFilterType == 0 || tickFilterType == 1)) {
               tempList.appendItem(lastTrade);
               lastTrade.bid = Double.NaN;
               lastTrade.ask = Double.NaN;
            }
         }
      }

      // Reverse the ticks into increasing order, keeping the times unique.
      int length = tempList.count();
      FastVector lastTradeList = new FastVector();

      BarData previous = null;
      for (int j = 0; j < length; j++) {
         // Reading from the end reverses the list; the assert below expects the reversed ticks to
         // ascend, so the reply arrives newest first.
         BarData current = (BarData) tempList.itemAt(length - j - 1);
         long currentTime = current.sessionDate.millis;

         // A time not after the previous one, within the same second, becomes the previous time
         // plus 1 ms; e.g. two ticks at 10:00:05.000 become .000 and .001.
         if (previous != null &&
            currentTime <= previous.sessionDate.millis) {
            long previousTime = previous.sessionDate.millis;
            // Ticks of an earlier second must not follow later ones.
            if (currentTime / 1000L < previousTime / 1000L) {
               Debug.assertTrue(false);
            } else {
               current.sessionDate.setTo(previousTime + 1L);
            }
         }
         lastTradeList.appendItem(current);

         previous = current;
      }

      // The reply becomes the list and the old ticks are inserted into it. On the first load an
      // old tick survives only when insertBar can append it after the reply's last tick, since
      // without isContingent it drops earlier ones.
      if (!loaded) {
         FastVector oldBars = bars;
         bars = lastTradeList;
         insertBars(oldBars, false);
         loaded = true;
      } else {
         FastVector oldBars = bars;
         bars = lastTradeList;
         insertBars(oldBars, true);
      }

      // A cancelled reply keeps its ticks but leaves status and observers untouched.
      if (isCancelled) {
         return;
      }

      int prevStatus = getStatus();
      // Reset status indicating new data is received.
      setState(0, "OK.");

      notifyObservers();

      // An empty series after an idle status asks for the next ten days further back.
      if (getBarCount() == 0 && prevStatus == 0) {
         setState(1, "Downloading");

         requestBars(lastRequestTime);
         return;
      }
      // Save the earliest received time.
      if (bars.count() > 0) {
         // The next request ends one second before the earliest tick held.
         lastRequestTime = new DateTime(((BarData) bars.get(0)).sessionDate);
         lastRequestTime.subtractMillis2(1000L);
      }
   }

   /**
    * Converts the trading sessions to minutes of the week and shortens them so no session ends
    * exactly where the next starts or at the end of the week. It reads the last element, so it
    * expects at least one session.
    */
   private CanonicalSession [] buildSessions(TradingSession [] oSessions)
   {
      CanonicalSession [] tSessions = CanonicalSession.fromTradingSessions(oSessions);

      // Shorten sessions that end where the next one starts by one minute.
      for (int i = 0; i < tSessions.length - 1; i++) {
         // Example: a session at minute 570 with length 390 ends at 960; if the next starts at 960
         // the length becomes 389, while the logical length is kept.
         if (tSessions[i].getStartingMinuteOfWeek() + tSessions[i].getLength() ==
            tSessions[i + 1].getStartingMinuteOfWeek()) {
            tSessions[i] = new CanonicalSession(tSessions[i].getStartingMinuteOfWeek(),
               tSessions[i].getLength() - 1,
               tSessions[i].getSessionNumber(),
               tSessions[i].getLogicalLength());
         }
      }

      // The last session must not end at the end of the week.
      CanonicalSession lastSession = tSessions [tSessions.length - 1];
      // A last session ending at minute 10080 loses one minute the same way.
      if (lastSession.getStartingMinuteOfWeek() + lastSession.getLength() == MINUTES_PER_WEEK) {
          tSessions [tSessions.length - 1] = new CanonicalSession (lastSession.getStartingMinuteOfWeek (),
              lastSession.getLength () - 1, lastSession.getSessionNumber (),
              lastSession.getLogicalLength ());
      }

      // The FX session starts 60 minutes before the week ends with length 59; its logical length
      // 61 exceeds its length, which findSession uses to let it cover the start of the week.
      if (isFx) {
         // Add an extra session at the end of the week.
         CanonicalSession [] tmp = tSessions;
         tSessions = new CanonicalSession [tSessions.length + 1];
         System.arraycopy(tmp, 0, tSessions, 0, tmp.length);
         tSessions [tmp.length] = new CanonicalSession(10020, 59, 0, 61);
      }

      return tSessions;
   }

   protected final boolean hasSessionAt(DateTime time)
   {
      // True when the time lies within a session, end minute included.
      return findSession(time, true) != null;
   }

   /**
    * Finds the session containing or preceding the time's minute of week. With checkIn the time
    * must lie inside it; without, a time before the first session maps to the last session of the
    * previous week.
    */
   private CanonicalSession findSession(DateTime time, boolean checkIn)
   {
      if (sessions == null || sessions.length == 0) {
         return null;
      }

      // Linear scan from the last session back to the first whose start is not after the minute.
      int moi = minuteOfWeek(time);
      int s = sessions.length - 1;
      while (s >= 0) {
         if (sessions [s].getStartingMinuteOfWeek() <= moi) {
            break;
         } else {
            s--;
         }
      }
      if (s == -1) {
         if (checkIn) {
            return null;
         } else {
            return sessions [sessions.length - 1];
         }
      } else {
         if (checkIn) {
            // Example: a session starting at 570 with length 390 covers minutes 570 to 960, so
            // minute 1000 gives null.
            if (sessions [s].getStartingMinuteOfWeek() + sessions [s].getLength() < moi) {
               return null;
            }
         }

         // When the last session's logical length is greater than its real length,
         // it may cover the start of the week.
         if (s == 0 && sessions [sessions.length - 1].getLogicalLength () > sessions [sessions.length - 1].getLength ()) {
             return sessions [sessions.length - 1];
         } else {
             return sessions [s];
         }
      }
   }

   /**
    * Weekday times 1440 plus the minute of the day; e.g. weekday 2 at 09:30 gives 2880 + 570 =
    * 3450. PrimarySessionIntradayTimeIterator has its own copy of this formula.
    */
   private static int minuteOfWeek(ConstDateTime time)
   {
      return time.getWeekday() * MINUTES_PER_DAY +
         time.getHour() * 60 + time.getMinute();
   }

   /**
    * Inserts the given ticks one by one into the current list.
    */
   private void insertBars(FastVector newBars, boolean isContingent)
   {
      for (int i=0; i<newBars.count(); i++) {
         BarData bar = (BarData) newBars.itemAt(i);
         insertBar(bar, isContingent);
      }
   }

   /**
    * Merges the given bars into the list, replacing bars with equal times when isContingent is
    * true and combining them otherwise, then recomputes every mark because bar positions may have
    * moved.
    */
   private void refreshDerivedSeries(FastVector newBars,
      boolean isContingent)
   {
      for (int i = 0; i < newBars.count(); i++) {
         BarData rawBar = (BarData) newBars.itemAt(i);
         mergeBar(rawBar, isContingent, false);
      }

      markSplits();
      markOpinions();
      markActiveRecordPrices();
      markDividends();
      markEarnings();
   }

   /*
    * Inserts a tick, keeping the times unique.
    */
   private void insertBar(BarData bar, boolean isContingent)
   {
      DateTime barDate = bar.sessionDate;
      long barMillis = barDate.millis;
      long curMillis = 0L;

      int barIndex = bars.count() - 1;
      BarData curBar;
      DateTime curBarDate;
      // Searches back for the last tick whose whole second is not after the new tick's second.
      while (barIndex >= 0) {
         curBar = (BarData) bars.itemAt(barIndex);
         curBarDate = curBar.sessionDate;
         curMillis = curBarDate.millis;
         if (curMillis / 1000L <= barMillis / 1000L) {
            break;
         } else {
            barIndex--;
         }
      }

      // With an empty list barIndex is -1, which equals count - 1, so the tick is appended.
      if (barIndex == bars.count() - 1) { // Append to end.
         // Same second as the last tick: the new tick goes 1 ms after it; e.g. a last tick at
         // 12:00:01.003 turns a new 12:00:01.000 into 12:00:01.004.
         if (curMillis / 1000L == barMillis / 1000L) {
            bar.sessionDate.setTo(curMillis + 1L);
         }
         bars.appendItem(bar);
      } else {
         // Ticks that belong before the end are inserted only when isContingent; otherwise they
         // are dropped.
         if (isContingent) {
            if (barIndex >= 0) {
               if (curMillis / 1000L == barMillis / 1000L) {
                  bar.sessionDate.setTo(curMillis + 1L);
               }
               bars.insertItemAt(bar, barIndex + 1);
            } else {
               bars.insertItemAt(bar, 0);
            }
         }
      }
   }

   /**
    * Inserts the bar at its time, or merges it with the bar of the same time.
    *
    * @return true if a new bar was inserted.
    */
   private boolean mergeBar(BarData newBar,
      boolean isContiguous, boolean liveMode)
   {
      boolean appended = false;
      BarData curBar = null;
      long newBarMillis = newBar.sessionDate.millis;

      int maxIndex = bars.count() - 1;

      // Searches back for the last bar not later than the new one.
      while (maxIndex >= 0) {
         curBar = (BarData) bars.itemAt(maxIndex);
         if (curBar.sessionDate.millis <= newBarMillis) {
            break;
         }
         maxIndex--;
      }

      if (maxIndex >= 0) {
         long curBarMillis = curBar.sessionDate.millis;
         // Example: with bars at 9:30 and 9:35, a new 9:33 bar is inserted between them and true
         // is returned; a new 9:35 bar replaces or merges with the existing one and false is
         // returned.
         if (curBarMillis < newBarMillis) {
            bars.insertItemAt(newBar, maxIndex + 1);
            appended = true;
         } else if (curBarMillis == newBarMillis) {
            // isContiguous replaces the bar outright; otherwise BarData.merge combines the two,
            // with liveMode passed through.
            if (isContiguous) {
               bars.removeItemAt(maxIndex);
               bars.insertItemAt(newBar, maxIndex);
            } else {
               BarData bar = curBar.merge(newBar, liveMode);
               bars.removeItemAt(maxIndex);
               bars.insertItemAt(bar, maxIndex);
            }
         } else { // Impossible by the search above.
            Debug.assertTrue(false);
         }
      } else {
         // Insert at the beginning.
         bars.insertItemAt(newBar, 0);
         appended = true;
      }

      return appended;
   }

   /**
    * Adjusts intraday prices with the symbol info.
    */
   private BarData adjustForSymbolInfo(BarData oldBar)
   {
      // Only intraday bars are adjusted, and only after symbol info is applied and valid; the new
      // bar uses sessionDate as its start time and keeps volume, open interest and type.
      if (symbolInfoApplied && symbolInfo.isSymbolInfoValid() && barPeriod > 0) {
         double open = symbolInfo.adjustPrice(oldBar.open, oldBar.sessionDate);
         double close = symbolInfo.adjustPrice(oldBar.close, oldBar.sessionDate);
         double high = symbolInfo.adjustPrice(oldBar.high, oldBar.sessionDate);
         double low = symbolInfo.adjustPrice(oldBar.low, oldBar.sessionDate);

         double ask = symbolInfo.adjustPrice(oldBar.ask, oldBar.sessionDate);
         double bid = symbolInfo.adjustPrice(oldBar.bid, oldBar.sessionDate);
         BarData newBar = new BarData(oldBar.sessionDate, oldBar.sessionDate,
            open, high, low, close, bid, ask, oldBar.volume,
            oldBar.openInterest, oldBar.type);
         oldBar = newBar;
      }
      return oldBar;
   }

   /**
    * Marks the bars that follow split dates.
    */
   private void markSplits()
   {
      if (symbolInfoApplied && symbolInfo != null &&
          symbolInfo.isSymbolInfoValid()) {
         if (aggregation == Aggregation.tick) {
            return;
         }
         DateTime [] splitDates = symbolInfo.getSplitDates();

         if (splitDates == null) {
            return;
         }

         // Walks bars from newest to oldest while stepping through the split dates from index 0,
         // so the dates are expected newest first. At the first bar older than the current split
         // date, the bar after it gets isPreOpen; the newest bar flags itself. Example: bars Mon
         // to Fri and a split on Wed: Fri, Thu and Wed are not older, Tue is, so Wed is flagged.
         int barIndex = bars.count() - 1;
         BarData curBar;
         DateTime curBarDate;
         int splitIndex = 0;

         for (; splitIndex < splitDates.length && barIndex >= 0; barIndex--) {
            curBar = (BarData) bars.itemAt(barIndex);
            curBarDate = curBar.sessionDate;
            if (curBarDate.millis < splitDates[splitIndex].millis) {
               ((BarData) bars.itemAt((barIndex < bars.count() - 1) ? barIndex + 1 : barIndex)).isPreOpen = true;
               splitIndex++;
            }
         }
      }
   }

   private void markOpinions()
   {
      if (opinionInfo != null && opinionInfo.isOpinionInfoValid()) {
         if (aggregation == Aggregation.tick) {
            return;
         }
         DateTime [] opinionDates = opinionInfo.getOpinionDates();

         if (opinionDates == null) {
            return;
         }

         // Flags with isPostClose the newest bar dated on or before each opinion date, walking
         // bars and dates from newest to oldest together.
         int barIndex = bars.count() - 1;
         int opinionIndex = 0;
         BarData curBar;
         DateTime curBarDate;

         for (; opinionIndex < opinionDates.length &&
            barIndex >= 0; barIndex--) {
            curBar = (BarData) bars.itemAt(barIndex);
            curBarDate = curBar.sessionDate;
            if (curBarDate.millis <= opinionDates[opinionIndex].millis) {
               curBar.isPostClose = true;
               opinionIndex++;
            }
         }
      }
   }

   /**
    * Marks the bars of past dividend dates.
    */
   private void markDividends()
   {
      if (dividendInfo != null && dividendInfo.isDividendInfoValid()) {
         if (aggregation == Aggregation.tick) {
            return;
         }
         DateTime [] dividendDates = dividendInfo.getDividendDates();

         if (dividendDates == null || dividendDates.length == 0) {
            return;
         }

         // Today's midnight in the default time zone; dividend dates after it count as future.
         DateTime lastDate = new DateTime(Calendar.getInstance());
         lastDate.truncateToDay();

         int barIndex = bars.count() - 1;
         int dividendIndex = 0;
         BarData curBar;
         DateTime curBarDate;

         // Bars and dates are walked newest first together; a future date is skipped, otherwise
         // the current bar gets isSettlement when it is not after the date and the walk moves to
         // the next date.
         for (; dividendIndex < dividendDates.length &&
            barIndex >= 0; barIndex--) {
            curBarDate = dividendDates[dividendIndex];
            // Skip future dates.
            if (curBarDate.millis > lastDate.millis) {
               dividendIndex++;
            } else {
               curBar = (BarData) bars.itemAt(barIndex);
               curBarDate = curBar.sessionDate;

               if (curBarDate.millis <= dividendDates[dividendIndex].millis) {
                  curBar.isSettlement = true;
                  dividendIndex++;
               }
            }
         }
      }
   }

   private void markEarnings()
   {
      if (earningsInfo != null && earningsInfo.isEarningsInfoValid()) {
         if (aggregation == Aggregation.tick) {
            return;
         }
         DateTime [] earningsDates = earningsInfo.getEarningsDates();

         if (earningsDates == null || earningsDates.length == 0) {
            return;
         }

         // Same walk as markDividends, flagging isEstimated for earnings dates up to today's
         // midnight.
         DateTime lastDate = new DateTime(Calendar.getInstance());
         lastDate.truncateToDay();

         int barIndex = bars.count() - 1;
         int earningsIndex = 0;
         BarData curBar;
         DateTime curBarDate;

         for (; earningsIndex < earningsDates.length &&
            barIndex >= 0; barIndex--) {
            curBarDate = earningsDates[earningsIndex];
            // Skip future dates.
            if (curBarDate.millis > lastDate.millis) {
               earningsIndex++;
            } else {
               curBar = (BarData) bars.itemAt(barIndex);
               curBarDate = curBar.sessionDate;

               if (curBarDate.millis <= earningsDates[earningsIndex].millis) {
                  curBar.isEstimated = true;
                  earningsIndex++;
               }
            }
         }
      }
   }

   /**
    * Marks the bars of the yearly (or contract) high and low dates.
    */
   private void markActiveRecordPrices()
   {
      if (activeRecord == null || !activeRecord.isInitialized()) {
         return;
      }

      boolean spreadMarked = false;
      boolean correctedMarked = false;

      DateTime highDate;
      DateTime lowDate;

      // The 52-week high date is used while the 52-week high price is valid, otherwise the
      // contract high date; it is cut to midnight so whole-day bars can match it. The low date is
      // chosen the same way.
      if (Price.isValid(
         activeRecord.readDoubleField(StandardActiveFields.fiftyTwoWeekHigh))) {
         highDate = (DateTime) activeRecord.readField(
            StandardActiveFields.fiftyTwoWeekHighDate);
      } else {
         highDate = (DateTime) activeRecord.readField(
            StandardActiveFields.contractHighDate);
      }
      if (highDate != null) {
         highDate.truncateToDay();
      }

      if (Price.isValid(
         activeRecord.readDoubleField(StandardActiveFields.fiftyTwoWeekLow))) {
         lowDate = (DateTime) activeRecord.readField(
            StandardActiveFields.fiftyTwoWeekLowDate);
      } else {
         lowDate = (DateTime) activeRecord.readField(
            StandardActiveFields.contractLowDate);
      }
      if (lowDate != null) {
         lowDate.truncateToDay();
      }

      if (highDate == null && lowDate == null) {
         return;
      }

      int barIndex = bars.count() - 1;
      BarData curBar = null;
      DateTime curBarDate = null;

      // The newest bar on or before each date gets the flag, isSpread for the high and isCorrected
      // for the low; the walk stops once both are set.
      while (barIndex >= 0) {
         curBar = (BarData) bars.itemAt(barIndex);
         curBarDate = curBar.sessionDate;

         if (!spreadMarked && highDate != null) {
            if (curBarDate.millis <= highDate.millis) {
               ((BarData) bars.itemAt(barIndex)).isSpread = true;
               spreadMarked = true;
            }
         }

         if (!correctedMarked && lowDate != null) {
            if (curBarDate.millis <= lowDate.millis) {
               ((BarData) bars.itemAt(barIndex)).isCorrected = true;
               correctedMarked = true;
            }
         }
         if (spreadMarked && correctedMarked) {
            return;
         }
         barIndex--;
      }
   }

   /**
    * Buckets a history bar without snapping it to the session grid.
    */
   protected final BarData normalizeBar(BarData oldBar)
   {
      return bucketBar(oldBar, false);
   }

   /**
    * Returns a version of the bar with its time aligned to the aggregation.
    *
    * @param oldBar the entry to normalize.
    * @param contiguous whether intraday times are aligned to the session start.
    * @return new BarData of aggregation.
    */
   private BarData bucketBar(BarData oldBar, boolean contiguous)
   {
      DateTime oldBarDate = oldBar.sessionDate;

      // Tick times are cut to whole seconds, e.g. 12:00:01.734 becomes 12:00:01.000, and open
      // interest is set to Integer.MIN_VALUE.
      if (aggregation == Aggregation.tick) {
         long sec = oldBarDate.getTotalMilliseconds() / 1000L;
         DateTime newBarDate = new DateTime(sec * 1000L);
         return new BarData(
            newBarDate, oldBar.startTime,
            oldBar.open, oldBar.high,
            oldBar.low, oldBar.close,
            oldBar.bid, oldBar.ask,
            oldBar.volume, Integer.MIN_VALUE, oldBar.type);
      }
      if (barPeriod > 0) {
         DateTime newBarDate;
         // Contiguous intraday times snap to the session's bar grid: the minutes since the session
         // start are floored to barPeriod. Example: session start 09:30, barPeriod 15 and time
         // 09:52 give offset 22, trimmed to 15, so 09:45.
         if (contiguous) {
            newBarDate = oldBarDate;
            CanonicalSession session = findSession(oldBarDate, false);
            if (session != null && !isFx) {
               int minuteOfWeek = minuteOfWeek(oldBarDate);
               int sessionWoW = session.getStartingMinuteOfWeek();

               // The session started in the previous week.
               if (minuteOfWeek < sessionWoW) {
                  sessionWoW -= MINUTES_PER_WEEK;
               }

               int offset = (minuteOfWeek - sessionWoW);
               int trimmedOffset = ((offset / barPeriod) * barPeriod);

               newBarDate = new DateTime(oldBarDate);
               newBarDate.subtractMillis2(offset * 60000L);
               newBarDate.addMillis2(trimmedOffset * 60000L);
               newBarDate.truncateToMinute();
            } else if (getElementCount() > 0) {
               // Outside of the sessions, align to the last bar.
               BarData lb = getSeriesElement(getElementCount() - 1);
               // FX times, or times without a session, snap to the last bar's grid; e.g. last bar
               // 10:00, time 10:37 and barPeriod 15 give 37 minutes, trimmed to 30, so 10:30. With
               // no session and no bars the time is kept as it is.
               int offset = (int) ((oldBarDate.millis - lb.sessionDate.millis) / 60000L);
               int trimmedOffset = ((offset / barPeriod) * barPeriod);

               newBarDate = new DateTime(lb.sessionDate);
               newBarDate.addMillis2(trimmedOffset * 60000L);
            }
         } else {
            // Non-contiguous intraday times only lose their seconds.
            newBarDate = new DateTime(
               oldBarDate.getYear(),
               oldBarDate.getMonth(),
               oldBarDate.getDay(),
               oldBarDate.getHour(),
               oldBarDate.getMinute(), 0);
         }
         // Intraday bars are built without bid and ask.
         return new BarData(
            newBarDate, oldBar.startTime,
            oldBar.open, oldBar.high,
            oldBar.low, oldBar.close,
            Double.NaN, Double.NaN,
            oldBar.volume);
      }
      // Daily, weekly and monthly bars are keyed by truncateToAggregation, with the key also used
      // as the start time.
      DateTime newBarDate = truncateToAggregation(oldBarDate);
      return new BarData(
         newBarDate, newBarDate,
         oldBar.open, oldBar.high,
         oldBar.low, oldBar.close,
         Double.NaN, Double.NaN,
         oldBar.volume, oldBar.openInterest);
   }

   /**
    * Cuts the time of day; weekly keys move forward to the next weekday 4, or stay on it, and
    * monthly keys go to day 1. Example: a weekday 1 date moves 3 days ahead.
    */
   private DateTime truncateToAggregation(DateTime oldBarDate)
   {
      DateTime newBarDate = new DateTime(oldBarDate.getYear(),
         oldBarDate.getMonth(),
         oldBarDate.getDay());

      if (barPeriod == -2) {
         newBarDate = new DateTime(oldBarDate.getYear(),
            oldBarDate.getMonth(),
            oldBarDate.getDay());
         // Wind forward to weekday 4.
         while (newBarDate.getWeekday() != 4) {
            newBarDate.addDays(1);
         }
      } else if (barPeriod == -3) {
         newBarDate = new DateTime(oldBarDate.getYear(),
            oldBarDate.getMonth(),
            1);
      }
      return newBarDate;
   }

   @Override
   public void onBarsError(String symbol, short barPeriod, String message)
   {
      // Errors are matched to this series by symbol and bar period.
      if (symbol.equals(this.symbol) &&
         this.barPeriod == barPeriod) {
         setState(2, message);
      }
   }

   @Override
   public void onBarsWithClientDataError(int clientDataId, int error,
      String message)
   {
      if (this.clientDataId == clientDataId) {
         // For a noValue error the paging step is halved and, while still positive,
         // lastRequestTime is set to endTime minus the new step before requestBars pages back by
         // that step again; e.g. a 40-day step becomes 20 days and the request covers 40 to 20
         // days before endTime. Other errors, or a step halved to zero, set the error status.
         if (error == McSession.noValue) {
            // Retry with a smaller range.
            retryBackoffMillis /= 2L;

            if (retryBackoffMillis > 0L) {
               lastRequestTime = new DateTime(endTime);
               lastRequestTime.subtractMillis2(retryBackoffMillis);
               requestBars(lastRequestTime);
               return;
            }
         }

         setState(2, message);
      }
   }

   public TimeSeriesField [] getFields()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      return fields;
   }

   public TimeSeriesField [][] getPossibleFieldCombinations()
   {
      return fieldCombinations;
   }

   public TimeSeriesField getDefaultField()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      return defaultField;
   }

   public TimeSeriesIterator getLastBarIterator()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      // Starts at the newest bar, or at the head (-1) when there are none.
      return new SeriesIterator(getElementCount() - 1, getAggregation());
   }

   public ConstDateTime getLastTime()
   {
      return getLastDateTime();
   }

   public ConstDateTime getFirstTime(StretchPeriod period)
   {
      // Today's view starts at the start of the current trading day, the two-day and yesterday
      // views at the previous one, and the three-day view two trading days back; other periods
      // keep the StretchPeriod start. The result is snapped to a chart time at or before it.
      ConstDateTime startTime = StretchPeriod.getStartTime(getLastTime(), period);

      if (period == StretchPeriod.oneDayToday) {
         startTime = getStartOfTradingDay(0);
      } else if (period != StretchPeriod.twoDays && period != StretchPeriod.oneDayYesterday) {
         if (period == StretchPeriod.threeDays) {
            startTime = getStartOfTradingDay(2);
         }
      } else {
         startTime = getStartOfTradingDay(1);
      }

      TimeIterator it = getSmallerOrEqualTimeIterator(startTime);
      DateTime firstTime = new DateTime();
      it.getTime(firstTime);

      return firstTime;
   }

   public ConstDateTime getLastTime(StretchPeriod period)
   {
      ConstDateTime endTime = StretchPeriod.getEndTime(getLastTime(), period);

      if (period == StretchPeriod.oneDayYesterday) {
         // One bar before the start of today's trading day.
         ConstDateTime startOfToday = getStartOfTradingDay(0);
         DateTime d = new DateTime(startOfToday);
         // Steps back one bar period, or one minute for non-intraday series; e.g. a start at 09:30
         // with 5-minute bars gives an end of 09:25.
         d.addMillis2(-1 * (barPeriod <= 0 ? (short) 1 : barPeriod) * 60000L);
         endTime = d;
      }

      TimeIterator it = getSmallerOrEqualTimeIterator(endTime);
      DateTime lastTime = new DateTime();
      it.getTime(lastTime);

      return lastTime;
   }

   /**
    * Walks primary sessions back from the last time and returns the start of the first session of
    * the trading day offsetDays back, 0 being the current day. A day boundary is a session whose
    * local end day is earlier than the one before it and is not a holiday.
    */
   private ConstDateTime getStartOfTradingDay(int offsetDays)
   {
      // Iterate over the primary sessions only.
      PrimarySessionIntradayTimeIterator it = new PrimarySessionIntradayTimeIterator(
         (exchangeOffset == Integer.MAX_VALUE) ? 0 : exchangeOffset, getLastTime(), holidayChecker);

      // Stand on a session start before the walk begins.
      if (!it.isAtSessionStart()) {
         it.rewindToStart();
      }

      DateTime startTime = new DateTime();
      it.getTime(startTime);
      DateTime prevEndTime = new DateTime();
      it.getEndTime(prevEndTime);
      DateTime prevTime = new DateTime();
      DateTime endTime = new DateTime();

      int daysBack = 0;

      // Each turn moves to the previous session's start; startTime trails one session behind, so
      // at a boundary it holds the earliest session of the day just passed. The loop ends only
      // through the return.
      while (true) {
         it.rewindToStart();
         it.getTime(prevTime);
         it.getEndTime(endTime);

         // Step over holidays.
         if (holidayChecker != null && holidayChecker.isHoliday(prevEndTime) &&
            !holidayChecker.isHoliday(endTime)) {
            // A holiday end day followed by a normal one continues the current day instead of
            // counting a boundary.
            startTime.setTo(prevTime);
            prevEndTime.setTo(endTime);
         }

         // A session ending on an earlier day starts another trading day.
         if (endTime.millis < prevEndTime.millis &&
            (holidayChecker == null || !holidayChecker.isHoliday(endTime))) {
            // Example with offsetDays 0: the first session that ends on a day before today's
            // returns the start of today's earliest session.
            if (++daysBack > offsetDays) {
               return startTime;
            }
            prevEndTime.setTo(endTime);
         }
         startTime.setTo(prevTime);
      }
   }

   public TimeSeriesIterator getSmallerOrEqualIterator(ConstDateTime time)
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }

      int index = findBarIndex(time);

      // Request more history if the time is before the first bar.
      if (index == -1 && getStatus() == 0) {
         requestBars(time);
      }
      // Index -1 is the head, before the first bar.
      return new SeriesIterator(index, getAggregation());
   }

   public TimeSeriesIterator getHead()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      return new SeriesIterator(-1, getAggregation());
   }

   /**
    * Requests older history reaching back to the given time.
    */
   private void requestBars(ConstDateTime time)
   {
      // Entered when history has ended, the requested start is already before the time, or the
      // symbol is blank. Only reachedEnd returns for every series; gapless all-session intraday
      // series also return when the time is over four days (345,600,000 ms) past the requested
      // start, when there are no bars, or when the first bar is already before the time. Every
      // other case goes on to send a request.
      if (reachedEnd || lastRequestTime.millis < time.millis || "".equals(symbol)) {
         if (reachedEnd) {
            return;
         }
         if (showAllSessions && gaplessIntraday && this.aggregation == Aggregation.intraday) {
            if (time.millis - lastRequestTime.millis > 4 * MINUTES_PER_DAY * 60000L || bars.count() <= 0) {
               return;
            }
            if (((BarData) bars.itemAt(0)).sessionDate.millis < time.millis) {
               return;
            }
         }
      }

      setState(1, "Downloading");

      byte [] packet = null;
      ByteArrayOutputStream overheadStream = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(overheadStream);

      // Tick paging: the new window ends where the previous one started and reaches ten days
      // further back; the packet has the layout used in requestHistory, with a fresh client id.
      if (aggregation == Aggregation.tick) {
         try {
            stream.writeByte(67);

            // Insert a client ID.
            clientDataId = McSession.GetAndIncrementClientData();
            stream.writeInt(clientDataId);
            IOHelpers.writeString(stream, symbol);
            endTime = lastRequestTime;
            lastRequestTime = new DateTime(endTime);
            // Request the ten days before the previous request.
            lastRequestTime.subtractMillis2(864000000L);
            stream.writeInt(IOHelpers.toSeconds(lastRequestTime));
            stream.writeInt(IOHelpers.toSeconds(endTime));
            stream.writeInt(800);
            stream.writeByte(0);
            stream.writeByte(1);
            packet = overheadStream.toByteArray();
            session.sendPacket(packet);
            return;
         } catch (Exception e) {
            throw new PackagedException(e);
         }
      }

      // Later pages slide the window back by retryBackoffMillis, taken from the current span when
      // still 0; e.g. a range of day 1 to day 30 gives a 29-day step, so the next request covers
      // day 1 minus 29 days to day 1. The first request instead asks from the given time to the
      // newest bar, or to currentTime when there are none.
      if (lastRequestTime.millis != endTime.millis) {
         // Keep the range of the first request.
         if (retryBackoffMillis == 0L) {
            retryBackoffMillis = endTime.millis - lastRequestTime.millis;
         }

         endTime = lastRequestTime;
         lastRequestTime = new DateTime(endTime);
         lastRequestTime.subtractMillis2(retryBackoffMillis);
      } else {
         lastRequestTime = (DateTime) time;
         endTime = getLastDateTime();
      }

      // Never go before the beginning of time.
      if (lastRequestTime.getTotalMilliseconds() - 62135596800000L <= 0L) {
         lastRequestTime.setTo(62135596801000L);
      }
      if (endTime.getTotalMilliseconds() - 62135596800000L <= 0L) {
         endTime = new ConstDateTime(62135596801000L);
         reachedEnd = true;
      }

      try {
         // Paged packet: byte 64, a new client id, the symbol, the bar period and the range in
         // seconds.
         stream.writeByte(64);

         // Insert a client ID.
         clientDataId = McSession.GetAndIncrementClientData();
         stream.writeInt(clientDataId);
         IOHelpers.writeString(stream, symbol);
         stream.writeShort(barPeriod);
         stream.writeInt(IOHelpers.toSeconds(lastRequestTime));
         stream.writeInt(IOHelpers.toSeconds(endTime));
         stream.flush();
         packet = overheadStream.toByteArray();
         session.sendPacket(packet);
         return;
      } catch (Exception e) {
         throw new PackagedException(e);
      }
   }

   public TimeIterator getSmallerOrEqualTimeIterator(ConstDateTime t)
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }

      TimeIterator iterator = null;

      // A null time returns null unless the series is intraday without showAllSessions.
      if (t == null && (aggregation != Aggregation.intraday || showAllSessions)) {
         return null;
      }

      // Daily steps over weekdays 0 to 4 plus recorded trading days, skipping holidays without
      // bars; weekly steps over weekday 4, the key that truncateToAggregation uses.
      if (aggregation == Aggregation.daily) {
         iterator = new SimulatedTimeIterator(t, new ImprovedDayTraverser(0, 4, holidayChecker, tradingDayChecker));
      } else if (aggregation == Aggregation.weekly) {
         iterator = new SimulatedTimeIterator(t, new DayTraverser(4, 4));
      } else if (aggregation == Aggregation.monthly) {
         iterator = new SimulatedTimeIterator(t, new MonthTraverser());
      } else if (aggregation == Aggregation.intraday) {
         // Intraday picks the gapless, all-session or primary-session iterator; the last two get
         // exchangeOffset, or 0 while it is unknown, as their first argument.
         if (gaplessIntraday) {
            iterator = new GaplessIntradayTimeIterator(t, this);
         } else {
            if (showAllSessions) {
               iterator = new ImprovedIntradayTimeIterator(
                  (exchangeOffset == Integer.MAX_VALUE) ? 0 : exchangeOffset,
                  t, holidayChecker);
            } else {
               iterator = new PrimarySessionIntradayTimeIterator(
                  (exchangeOffset == Integer.MAX_VALUE) ? 0 : exchangeOffset,
                  t, holidayChecker);
            }
         }
      } else if (aggregation == Aggregation.tick) {
         // Tick times come from the bars, with this series acting as the
         // TickTraverserDataSupplier.
         iterator = new SimulatedTimeIterator(t, new TickTraverser(this));
      }

      return iterator;
   }

   /**
    * Returns a time iterator pointing at the last time.
    */
   public TimeIterator getLastTimeIterator()
   {
      if (Debug.assertsEnabled) {
         Debug.assertTrue(refCount > 0);
      }
      return getSmallerOrEqualTimeIterator(getLastDateTime());
   }

   public Object getIdentity()
   {
      return this;
   }

   public Aggregation getAggregation()
   {
      return this.aggregation;
   }

   public int getIntradayMinutesAggregation()
   {
      return intradayMinutes;
   }

   public boolean areAggregationsCompatible()
   {
      return true;
   }

   public boolean getShowAllSessions()
   {
      return showAllSessions;
   }

   public boolean getGaplessIntraday()
   {
      return this.gaplessIntraday;
   }

   public int getTickFilterType()
   {
      return this.tickFilterType;
   }

   public CanonicalSession [] getSessions()
   {
      return new CanonicalSession [] {
      };
   }

   public boolean isCumulativeVOI()
   {
      return cumulativeVoi;
   }

   public void addObserver(TimeSeriesObserver observer)
   {
      observers.addItem(observer);
   }

   public void removeObserver(TimeSeriesObserver observer)
   {
      observers.removeItem(observer);
   }

   public void addStatusListener(StatusListener listener)
   {
      // A new listener immediately receives the current status.
      Debug.requireTrue(listener != null);

      statusListeners.addItem(listener);
      listener.onStatusSet(this, status);
   }

   public void removeStatusListener(StatusListener listener)
   {
      // Must already exist.
      Debug.requireTrue(statusListeners.containsItem(listener));
      statusListeners.removeItem(listener);
      // The removed listener is told its status is cleared.
      listener.onStatusCleared(this, status);
   }

   public int getStatus()
   {
      return status;
   }

   public SimpleStatusDescription getStatusDescription()
   {
      return statusDescription;
   }

   private long getConvenientTimeAndSalesTimeDifference()
   {
      long timeDifference = 60L * 60L * 1000L;
      return timeDifference;
   }

   /**
    * Tells all observers that the visible range has changed.
    */
   protected final void notifyObservers()
   {
      ConstDateTime change = null;

      for (int i = observers.count(); i-- > 0;) {
         TimeSeriesObserver observer = (TimeSeriesObserver) (observers.itemAt(i));
         // A failing observer does not stop the others; its exception is logged only when asserts
         // are enabled.
         try {
            observer.onVisibleRangeChanged(change, null);
         } catch (Exception ex) {
            if (Debug.assertsEnabled) {
               Debug.logUnwrapped(ex);
            }
         }
      }
   }

   /**
    * Extends the pending changed range; onTimerTick() reports it.
    */
   private synchronized void recordPendingRange(ConstDateTime start,
      ConstDateTime end)
   {
      // Widens the pending range to the union; e.g. pending 10:00 to 10:05 plus 09:55 to 10:02
      // gives 09:55 to 10:05. The bounds are copied into new ConstDateTime objects.
      if (pendingStart == null ||
         pendingStart.millis > start.millis) {
         pendingStart = new ConstDateTime(start);
      }
      if (pendingEnd == null ||
         pendingEnd.millis < end.millis) {
         pendingEnd = new ConstDateTime(end);
      }
   }

   protected final void markAllDirty()
   {
      recordPendingRange(MIN_TIME, MAX_TIME);
   }

   /**
    * Executed by SynchronizedTimer.
    */
   public synchronized void onTimerTick()
   {
      // Both this method and recordPendingRange synchronize on this series, so a range recorded
      // during delivery waits and is reported on the next tick.
      if (pendingStart == null) {
         return;
      }

      for (int i = observers.count(); i-- > 0;) {
         TimeSeriesObserver observer = (TimeSeriesObserver) (observers.itemAt(i));
         try {
            observer.onSeriesChanged(this, pendingStart, pendingEnd);
         } catch (Exception ex) {
            if (Debug.assertsEnabled) {
               Debug.logUnwrapped(ex);
            }
         }
      }

      // Clearing after delivery starts a fresh union.
      pendingStart = null;
      pendingEnd = null;
   }

   private void setState(int newStatus, String status)
   {
      // Listeners get the old and new status codes; the text lives only in the replaced
      // description. Listener exceptions are logged and skipped.
      int oldStatus = this.status;
      this.status = newStatus;
      statusDescription = new SimpleStatusDescription(status);

      for (int i = 0; i < this.statusListeners.count(); i++) {
         try {
            StatusListener listener =
               (StatusListener) statusListeners.get(i);
            listener.onStatusChanged(this, oldStatus, this.status);
         } catch (Exception e) {
            Debug.logInfo(e.toString());
         }
      }
   }

   private ConstDateTime getLastDateTime()
   {
      DateTime dateTime;

      // With no bars this is currentTime, the construction time. The returned object is the stored
      // DateTime itself, not a copy.
      if (bars.isEmpty()) {
         dateTime = currentTime;
      } else {
         int count = bars.count();
         BarData lastBar = (BarData) bars.get(count - 1);
         dateTime = lastBar.sessionDate;
      }
      return dateTime;
   }

   protected DateTime getLastBarTime()
   {
      // Expects at least one bar; onFieldsChanged checks this before calling.
      BarData lastBar = (BarData) bars.itemAt(bars.count() - 1);
      return lastBar.sessionDate;
   }

   final BarData getSeriesElement(int index)
   {
      int count = bars.count();
      // Bounds are only asserted when asserts are enabled.
      if (Debug.assertsEnabled) {
         Debug.assertTrue(count != 0);
         Debug.assertTrue(index < count);
      }

      return (BarData) bars.get(index);
   }

   private int getElementCount()
   {
      return bars.count();
   }

   public int getBarCount()
   {
      return getElementCount();
   }

   public ConstDateTime getDateTimeOf(int i)
   {
      return getSeriesElement(i).sessionDate;
   }

   /**
    * @return the index of the last bar not later than the target, or -1.
    */
   private int findBarIndex(ConstDateTime targetDate)
   {
      finder.setTarget(targetDate);
      return finder.find(0, getElementCount() - 1);
   }

   public DateTime GetTimeGreaterThanOrEqualTo(ConstDateTime reference, DateTime result)
   {
      // result is both a bound and the fallback. Scanning forward from the bar at or before
      // reference, the first bar at or after reference is returned, but a bar below reference that
      // is later than result's time makes result the answer; result is also returned when no bar
      // qualifies.
      long targetTime = reference.millis;
      long minTime = result.millis;

      int count = getElementCount();
      int barIndex = findBarIndex(reference);
      if (barIndex == -1) {
         barIndex = 0;
      }
      while (barIndex < getElementCount()) {
         DateTime currentTime = getSeriesElement(barIndex).sessionDate;
         if (currentTime.millis >= targetTime) {
            return currentTime;
         } else if (currentTime.millis > minTime) {
            return result;
         }
         barIndex++;
      }
      return result;
   }

   public DateTime GetTimeLessThan(ConstDateTime reference, DateTime result)
   {
      if (getElementCount() == 0) {
         return result;
      }

      // result acts as a lower bound: scanning back from the bar at or before reference, the first
      // bar strictly before reference is returned unless a bar earlier than result is met first.
      // Example: bars 10:00, 10:05 and 10:10 with reference 10:10 and result 10:02 give 10:05;
      // result 10:07 gives 10:07.
      long targetTime = reference.millis;
      long maxTime = result.millis;

      int barIndex = findBarIndex(reference);
      while (barIndex >= 0) {
         DateTime currentTime = getSeriesElement(barIndex).sessionDate;
         if (currentTime.millis < maxTime) {
            return result;
         } else if (currentTime.millis < targetTime) {
            return currentTime;
         }
         barIndex--;
      }
      return result;
   }

   public DateTime GetTimeLessThanOrEqualTo(ConstDateTime reference, DateTime result)
   {
      if (getElementCount() == 0) {
         return result;
      }

      // As GetTimeLessThan, but the bar may equal reference: bars 10:00, 10:05 and 10:10 with
      // reference 10:10 and result 10:02 give 10:10.
      long targetTime = reference.millis;
      long maxTime = result.millis;

      int barIndex = findBarIndex(reference);
      while (barIndex >= 0) {
         DateTime currentTime = getSeriesElement(barIndex).sessionDate;
         if (currentTime.millis < maxTime) {
            return result;
         } else if (currentTime.millis <= targetTime) {
            return currentTime;
         }
         barIndex--;
      }
      return result;
   }

   public void onSymbolInfoChanged()
   {
      if (symbolInfo.isSymbolInfoValid()) {
         // Overnight sessions take the trading sessions only until they are built.
         if (!overnightSessions.built) {
            overnightSessions.setTradingSessions(symbolInfo.getTradingSessions());
         }
         // No holidays means no checker, and the traversers and iterators then treat every day as
         // open.
         this.holidayChecker = symbolInfo.getHolidayCount() == 0 ? null :
            new HolidayChecker(symbolInfo.getHolidays());

         TradingSession [] sessions = symbolInfo.getTradingSessions();

         // Tick series rebuild sessions only when there is at least one session and none has zero
         // length.
         if (this.aggregation == Aggregation.tick) {
            boolean twosd = sessions.length != 0;
            for (int i = 0; i < sessions.length; i++) {
               if (sessions [i].getLengthInMinutes() == 0) {
                  twosd = false;
                  break;
               }
            }
            if (twosd) {
               this.sessions = buildSessions(sessions);
               notifyObservers();
            }
         } else {
            // Only intraday series rebuild sessions and padded sessions here; with one session the
            // loop below does nothing and both arrays hold the same sessions.
            if (barPeriod > 0) {
               // Build sessions and padded sessions.
               this.sessions = buildSessions(sessions);
               this.paddedSessions = new CanonicalSession [this.sessions.length];
               System.arraycopy(this.sessions, 0, this.paddedSessions, 0, this.sessions.length);

               // Split the gaps between sessions among neighbouring padded sessions.
               for (int i = 0; i < paddedSessions.length - 1; i++) {
                  // Example: a session at 570 with length 390 and the next at 1020 leave a
                  // 60-minute gap; with 20-minute bars half of it, 30, is rounded down to 20 and
                  // moves the next start to 1000, and the remaining 60 - 20 - 1 = 39 extends the
                  // earlier session to end at 999.
                  int sessionDelta = paddedSessions [i + 1].getStartingMinuteOfWeek() -
                     paddedSessions [i].getStartingMinuteOfWeek();
                  int diff = sessionDelta - paddedSessions [i].getLength();
                  int leftPadding = diff / 2;

                  leftPadding = leftPadding - (leftPadding % this.intradayMinutes);
                  int rightPadding = (diff - leftPadding) - 1;

                  // Add padding to previous session.
                  if (i == 0) { // The first session starts at the beginning of the week.
                     // The first padded session is pulled back to minute 0 and grows by its old
                     // start minute.
                     paddedSessions [i] =
                        new CanonicalSession(0,
                           paddedSessions [i].getLength() +
                              paddedSessions [i].getStartingMinuteOfWeek() +
                              rightPadding,
                           paddedSessions [i].getSessionNumber());
                  } else {
                     paddedSessions [i] =
                        new CanonicalSession(paddedSessions [i].getStartingMinuteOfWeek(),
                           paddedSessions [i].getLength() + rightPadding,
                           paddedSessions [i].getSessionNumber());
                  }

                  // Add padding to the next session.
                  if (i == paddedSessions.length - 2) { // The last session lasts until the end of the week.
                     // The last padded session is stretched to end at minute 10079.
                     paddedSessions [i + 1] =
                        new CanonicalSession(paddedSessions [i + 1].getStartingMinuteOfWeek() - leftPadding,
                           (MINUTES_PER_WEEK - (paddedSessions [i + 1].getStartingMinuteOfWeek() - leftPadding)) - 1,
                           paddedSessions [i + 1].getSessionNumber());
                  } else {
                     paddedSessions [i + 1] =
                        new CanonicalSession(paddedSessions [i + 1].getStartingMinuteOfWeek() - leftPadding,
                           paddedSessions [i + 1].getLength() + leftPadding,
                           paddedSessions [i + 1].getSessionNumber());
                  }
               }

               notifyObservers();
            }
         }
         // symbolInfoApplied must be true before the loop below because adjustForSymbolInfo checks
         // it; wasApplied keeps bars from being adjusted twice.
         boolean wasApplied = symbolInfoApplied;
         symbolInfoApplied = true;

         // Non-tick series wait for symbol info before subscribing to the record.
         if ((aggregation != Aggregation.tick) && !isActiveRecordReferenced()) {
            subscribeActiveRecord();
         }

         if (!wasApplied) {
            for (int i = 0; i < bars.count(); i++) {
               BarData oldBar = (BarData) bars.itemAt(i);
               BarData newBar = adjustForSymbolInfo(oldBar);
               this.bars.setItemAt(newBar, i);
            }
         }

         notifyObservers();
      }
   }

   protected boolean isActiveRecordReferenced()
   {
      return this.activeRecord != null;
   }

   public void onOpinionInfoChanged()
   {
      // Marks are recomputed and observers notified; tick series carry no marks. The dividend and
      // earnings handlers below work the same way.
      if (opinionInfo.isOpinionInfoValid() && (aggregation != Aggregation.tick)) {
         markOpinions();
         notifyObservers();
      }
   }

   public void onDividendInfoChanged()
   {
      if (dividendInfo.isDividendInfoValid() && (aggregation != Aggregation.tick)) {
         markDividends();
         notifyObservers();
      }
   }

   public void onEarningsInfoChanged()
   {
      if (earningsInfo.isEarningsInfoValid() && (aggregation != Aggregation.tick)) {
         markEarnings();
         notifyObservers();
      }
   }

   /**
    * Iterates over the bars, continuing with the bar period outside of them.
    */
   final class GaplessIntradayTimeIterator
      implements TimeIterator
   {
      private McTimeSeries series;
      private DateTime current;

      public GaplessIntradayTimeIterator(ConstDateTime current, McTimeSeries oser)
      {
         this.series = oser;
         // The start is copied and cut to the minute.
         this.current = new DateTime(current.getTotalMilliseconds());
         this.current.truncateToMinute();
         int ipos = this.series.findBarIndex(new ConstDateTime(this.current.getTotalMilliseconds()));
         if (ipos >= 0) {
            ConstDateTime lastBar = this.series.getDateTimeOf(ipos);
            // Past the last bar the time snaps to the bar-period grid counted from the last bar;
            // e.g. last bar 15:55, 5-minute bars and 16:12 give 17 minutes, 3 whole periods, so
            // 16:10. Within the bars it snaps to the bar at or before it; before the first bar it
            // stays as it is.
            if (ipos == this.series.getBarCount() - 1 &&
               this.current.getTotalMilliseconds() > lastBar.getTotalMilliseconds()) {
               // After the last bar, align to the bar period.
               long wl = (this.current.getTotalMilliseconds() - lastBar.getTotalMilliseconds());
               long diff = wl / (this.series.getIntradayMinutesAggregation() * 60000L);
               this.current = new DateTime(lastBar.getTotalMilliseconds()
                  + diff * this.series.getIntradayMinutesAggregation() * 60000L);
               return;
            }
            this.current = new DateTime(lastBar.getTotalMilliseconds());
         }
      }

      public final void moveForward()
      {
         // Between bars the next bar time is used; from the last bar on the time steps one bar
         // period.
         int ordinal = this.series.findBarIndex(new ConstDateTime(this.current.getTotalMilliseconds()));
         if (ordinal >= 0 && ordinal < this.series.getBarCount() - 1) {
            this.current = new DateTime(this.series.getDateTimeOf(ordinal + 1).getTotalMilliseconds());
            return;
         }
         this.current.addMillis2(this.series.getIntradayMinutesAggregation() * 60000L);
      }

      public final void moveBackward()
      {
         // Steps to the latest bar strictly before the current time, unless the current time lies
         // past the last bar or before the first, where it steps back one bar period.
         int ordinal = this.series.findBarIndex(new ConstDateTime(this.current.getTotalMilliseconds() - 1L));
         if (ordinal >= 0) {
            ConstDateTime lastBar = this.series.getDateTimeOf(ordinal);
            if (ordinal != this.series.getBarCount() - 1 ||
               this.current.getTotalMilliseconds() <= lastBar.getTotalMilliseconds()) {
               this.current = new DateTime(lastBar.getTotalMilliseconds());
               return;
            }
         }
         this.current.subtractMillis2(this.series.getIntradayMinutesAggregation() * 60000L);
      }

      public final void getTime(DateTime time)
      {
         time.setTo(current);
      }

      public final TimeIterator copy()
      {
         // The copy re-snaps the current time through the constructor.
         return McTimeSeries.this.new GaplessIntradayTimeIterator(this.current, this.series);
      }
   }

   /**
    * Traverses days, skipping holidays without bars.
    */
   public class ImprovedDayTraverser
      implements TimeTraverser
   {
      private int weekdayMask;
      private HolidayChecker holidays;
      private TradingDayChecker tradingDays;

      public ImprovedDayTraverser(int openingWeekday, int closingWeekday)
      {
         this(openingWeekday, closingWeekday, null, null);
      }

      public ImprovedDayTraverser(int openingWeekday,
         int closingWeekday,
         HolidayChecker holidays,
         TradingDayChecker tradingDays)
      {
         this(DayRangeMask.dayRangeBits(openingWeekday, closingWeekday),
            holidays, tradingDays);
      }

      public ImprovedDayTraverser(int weekdayMask,
         HolidayChecker holidays, TradingDayChecker tradingDays)
      {
         if (Debug.parametersChecked) {
            Debug.requireTrue(weekdayMask != 0);
         }
         this.weekdayMask = weekdayMask;
         this.holidays = holidays;
         this.tradingDays = tradingDays;
      }

      /**
       * Steps at least one day and keeps going until the day is in the weekday mask or a recorded
       * trading day, and is traversable; the return value is always 0.
       */
      public final int next(DateTime dateTime, int minutes)
      {
         do {
            dateTime.addDays(1);
         }
         while (!(DayRangeMask.isDayInBits(dateTime, weekdayMask) ||
            (this.tradingDays != null && this.tradingDays.isTradingDay(dateTime))) ||
            !isTraversable(dateTime));
         return 0;
      }

      public final int previous(DateTime dateTime, int minutes)
      {
         do {
            dateTime.subtractDays(1);
         }
         while (!(DayRangeMask.isDayInBits(dateTime, weekdayMask) ||
            (this.tradingDays != null && this.tradingDays.isTradingDay(dateTime))) ||
            !isTraversable(dateTime));
         return 0;
      }

      /**
       * Aligns to the start of the day, moving back until the weekday is in the mask and the day
       * is traversable.
       */
      public final int alignTo(DateTime destination, ConstDateTime source)
      {
         destination.setTo(source);
         destination.truncateToDay();
         while (!DayRangeMask.isDayInBits(destination, weekdayMask) ||
            !isTraversable(destination)) {
            destination.subtractDays(1);
         }
         return 0;
      }

      /**
       * A holiday is traversable only if the series has a bar on it.
       */
      private boolean isTraversable(DateTime dateTime)
      {
         // Without a holiday checker every day passes. A holiday passes only when the bar found at
         // or before it has exactly that day's time.
         if (this.holidays == null) {
            return true;
         }
         boolean traversable = !this.holidays.isHoliday(dateTime);
         int barIndex;
         if (!traversable && (barIndex = McTimeSeries.this.findBarIndex(dateTime)) >= 0) {
            if (McTimeSeries.this.getSeriesElement(barIndex).sessionDate.millis == dateTime.millis) {
               traversable = true;
            }
         }
         return traversable;
      }

      ImprovedDayTraverser()
      {
      }
   }

   /**
    * Iterates over the bar times of all sessions, padded to cover the whole week.
    */
   final class ImprovedIntradayTimeIterator
      implements TimeIterator
   {
      private HolidayChecker holidays;
      /**
       * Holds the constructor's first argument, which isValidSlot uses as a shift in minutes.
       */
      private int barMinutes;
      private int sessionIndex;
      /**
       * Positions from backBarCount (zero or negative) to -1 are extra bars before the session
       * start, 0 to barCount - 1 are grid slots from currentStart, and barCount up to lastBarIndex
       * are extra bars after the last slot.
       */
      private int barIndex;
      private DateTime currentStart;
      private int barCount;
      private int logicalLength;
      private int backBarCount;
      private int lastBarIndex;
      private Vector backBars;
      private Vector forwardBars;

      public ImprovedIntradayTimeIterator(int barMinutes, ConstDateTime current, HolidayChecker checker)
      {
         this.barMinutes = barMinutes;
         this.holidays = checker;
         initAt(current);
      }

      private void initAt(ConstDateTime current)
      {
         // Start of the week containing the time.
         int minuteOfWeek = McTimeSeries.minuteOfWeek(current);
         // date becomes the start of the week containing the time.
         DateTime date = new DateTime(current);
         date.truncateToMinute();
         date.subtractMillis2(minuteOfWeek * 60000L);

         // With no bars the plain sessions are searched, otherwise the padded ones, so a time in a
         // gap belongs to a neighbouring session.
         CanonicalSession [] lookup = (getElementCount() == 0) ? sessions : paddedSessions;
         int index;
         for (index = lookup.length - 1; index >= 0 &&
            lookup [index].getStartingMinuteOfWeek() > minuteOfWeek; index--) {
         }
         if (index == -1) {
            // The time is before the first session, use the last one of the previous week.
            sessionIndex = lookup.length - 1;
            date.subtractDays(7);
         } else {
            sessionIndex = index;
         }

         setupSession(date);
         // Sessions on holidays without bars are skipped backwards.
         while (!isValidSlot()) {
            stepBackSession();
         }

         // Steps forward to the first slot not before the time; a later slot steps back one, into
         // the previous session's last position if needed, leaving the latest position at or
         // before the time.
         barIndex = backBarCount;
         while (barIndex < lastBarIndex) {
            DateTime candidateTime = new DateTime();
            getTime(candidateTime);
            if (candidateTime.millis < current.millis) {
               barIndex++;
               continue;
            }
            if (candidateTime.millis > current.millis) {
               barIndex--;
               if (barIndex < backBarCount) {
                  stepBackSession();
                  barIndex = lastBarIndex;
                  return;
               }
            }
            break;
         }
      }

      private void setupSession(DateTime date)
      {
         DateTime paddedStartTime = new DateTime(date);
         paddedStartTime.addMillis2(paddedSessions [this.sessionIndex].getStartingMinuteOfWeek() * 60000L);
         DateTime paddedEndTime = new DateTime(paddedStartTime);
         paddedEndTime.addMillis2(paddedSessions [this.sessionIndex].getLength() * 60000L);

         DateTime reg = new DateTime(date);
         reg.addMillis2(sessions [this.sessionIndex].getStartingMinuteOfWeek() * 60000L);
         DateTime regEndTime = new DateTime(reg);
         regEndTime.addMillis2(sessions [this.sessionIndex].getLength() * 60000L);
         this.currentStart = reg;

         this.logicalLength = sessions [this.sessionIndex].getLogicalLength();

         // Align the session start with the first bar inside the session.
         int firstBarIndex = findBarIndex(reg);
         if (firstBarIndex == -1) {
            firstBarIndex = 0;
         }
         while (firstBarIndex < getElementCount()) {
            ConstDateTime factBarTime = getSeriesElement(firstBarIndex).sessionDate;
            if (factBarTime.millis > regEndTime.millis) {
               break;
            }
            if (factBarTime.millis < reg.millis) {
               firstBarIndex++;
               continue;
            }
            // The grid is shifted by the first bar's remainder; e.g. session start 09:30, 5-minute
            // bars and a first bar at 09:32 give remainder 2, so slots run 09:32, 09:37 and on.
            int ordinal = ((int) ((factBarTime.millis - reg.millis) / 60000L)) % barPeriod;
            this.currentStart = new DateTime(reg);
            this.currentStart.addMillis2(ordinal * 60000L);
            break;
         }

         // Bars between the padded start and the session start.
         this.backBars = new Vector();
         backBarCount = 0;
         // backBars fill newest first, so its index 0 is the bar nearest the session start,
         // reached with barIndex -1.
         for (int i = findBarIndex(this.currentStart); i >= 0; i--) {
            BarData exambar = getSeriesElement(i);
            if (exambar.sessionDate.millis < paddedStartTime.millis) {
               break;
            }
            if (exambar.sessionDate.millis != this.currentStart.millis) {
               this.backBars.addElement(exambar);
               backBarCount--;
            }
         }

         // One slot more than the whole periods from currentStart to the session end; e.g. 390
         // minutes with 5-minute bars give 79 slots.
         this.barCount = 1 + (int) ((regEndTime.getTotalMilliseconds() - this.currentStart.getTotalMilliseconds()) / 60000L) / intradayMinutes;
         DateTime lastTime = new DateTime(this.currentStart);
         lastTime.addMillis2((this.barCount - 1) * 60000L * intradayMinutes);

         // Bars between the last regular bar and the padded end.
         this.forwardBars = new Vector();
         lastBarIndex = this.barCount - 1;
         // Bars after the last slot up to the padded end are appended in time order.
         int i = findBarIndex(lastTime);
         i++;
         for (; i < getElementCount(); i++) {
            BarData exambar = getSeriesElement(i);
            if (exambar.sessionDate.millis > paddedEndTime.millis) {
               break;
            }
            if (exambar.sessionDate.millis > lastTime.millis) {
               this.forwardBars.addElement(exambar);
               lastBarIndex++;
            }
         }
      }

      /**
       * A session on a holiday is valid only if the series has bars in it.
       */
      private boolean isValidSlot()
      {
         if (this.holidays == null) {
            return true;
         }
         // The holiday test uses the day of the session's last logical millisecond, shifted by
         // barMinutes minutes. A holiday still counts when a bar at or before that point lies
         // inside the session.
         DateTime day = new DateTime(this.currentStart);
         day.addMillis2(this.logicalLength * 60000L - 1L);
         day.addMillis2(barMinutes * 60000L);
         DateTime testBar = new DateTime(day);
         day.truncateToDay();
         boolean valid = !this.holidays.isHoliday(day);
         int index;
         if (!valid && (index = findBarIndex(testBar)) >= 0) {
            if (getSeriesElement(index).sessionDate.millis >= this.currentStart.millis) {
               valid = true;
            }
         }
         return valid;
      }

      public final void moveForward()
      {
         barIndex++;
         if (barIndex > this.lastBarIndex) {
            do {
               // Advancing past the last position moves to the next session; wrapping to index 0
               // moves into the next week.
               sessionIndex = (sessionIndex + 1) % sessions.length;
               int minuteOfWeek = McTimeSeries.minuteOfWeek(this.currentStart);
               DateTime nextDate = new DateTime(this.currentStart);
               nextDate.subtractMillis2(minuteOfWeek * 60000L);
               if (this.sessionIndex == 0) {
                  nextDate.addDays(7);
               }
               setupSession(nextDate);
            } while (!isValidSlot());
            // A new session starts at its first extra bar, or at slot 0 when there is none.
            barIndex = backBarCount;
         }
      }

      public final void moveBackward()
      {
         this.barIndex--;
         if (this.barIndex < backBarCount) {
            do {
               stepBackSession();
            } while (!isValidSlot());
            barIndex = lastBarIndex;
         }
      }

      private void stepBackSession()
      {
         // Wrapping to the last index moves into the previous week.
         sessionIndex = (sessionIndex - 1 + sessions.length) % sessions.length;
         int minuteOfWeek = McTimeSeries.minuteOfWeek(this.currentStart);
         DateTime previous = new DateTime(this.currentStart);
         previous.subtractMillis2(minuteOfWeek * 60000L);
         if (this.sessionIndex == sessions.length - 1) {
            previous.subtractDays(7);
         }
         setupSession(previous);
      }

      public final void getTime(DateTime time)
      {
         // Slots map to currentStart plus whole bar periods; higher positions read forwardBars and
         // negative ones read backBars.
         if (barIndex >= 0 && barIndex < this.barCount) {
            int incrementMinutes = barIndex * intradayMinutes;
            DateTime nextTime = new DateTime(this.currentStart);
            nextTime.addMillis2(incrementMinutes * 60000L);
            time.setTo(nextTime);
            return;
         }
         if (barIndex >= this.barCount) {
            BarData bar = (BarData) this.forwardBars.elementAt(barIndex - barCount);
            time.setTo(new DateTime(bar.sessionDate));
            return;
         }
         BarData bar = (BarData) this.backBars.elementAt(-1 - barIndex);
         time.setTo(new DateTime(bar.sessionDate));
      }

      public final TimeIterator copy()
      {
         DateTime lastTime = new DateTime();
         getTime(lastTime);
         // The copy is rebuilt at the current time instead of sharing session state.
         return McTimeSeries.this.new ImprovedIntradayTimeIterator(barMinutes, lastTime, holidays);
      }
   }

   /**
    * The overnight session starting on one day of the week.
    * The start and end are stored in seconds.
    */
   final class OvernightSession
   {
      /**
       * Seconds of the day in practice: rebuild passes minutes and setSessionTimes multiplies them
       * by 60. Integer.MIN_VALUE marks no overnight session.
       */
      int startMinute;
      int endMinute;
      /**
       * When set, isOvernight treats every time on that weekday as overnight.
       */
      private boolean onlySessionInStartingDay = false;
      /**
       * Whether any session overlaps the local day; overnightGapMillis uses it for weekdays 5 and
       * 6.
       */
      boolean sessionExistsInStartingDay = false;

      public OvernightSession()
      {
         reset();
      }

      public final void setSessionTimes(int startHour, int endHour)
      {
         startMinute = startHour * 60;
         endMinute = endHour * 60;
      }

      public final boolean isOnlyTradingSessionInStartingDay()
      {
         return onlySessionInStartingDay;
      }

      public final void setOnlyTradingSessionInStartingDay(boolean b)
      {
         onlySessionInStartingDay = b;
      }

      public final void setTradingSessionExistsInStartingDay(boolean startingDayCount)
      {
         sessionExistsInStartingDay = startingDayCount;
      }

      public final void reset()
      {
         startMinute = Integer.MIN_VALUE;
         endMinute = Integer.MIN_VALUE;
      }

      public final boolean isValid()
      {
         boolean isValid = false;
         if (startMinute != Integer.MIN_VALUE) {
            isValid = true;
         }
         return isValid;
      }
   }

   final class OvernightSessions
   {
      /**
       * One entry per weekday index as returned by getWeekday.
       */
      private OvernightSession [] perDay = new OvernightSession [7];
      /**
       * Set by rebuild, which runs once both the trading sessions and the exchange offset are
       * known, from whichever setter comes second.
       */
      boolean built = false;
      private TradingSession [] tradingSessions;

      private int exchangeOffset = Integer.MIN_VALUE;

      public OvernightSessions()
      {
         for (int i = 0; i < 7; i++) {
            perDay [i] = new OvernightSession();
         }
      }

      public final void setTradingSessions(TradingSession [] ts)
      {
         // The sessions array is copied.
         tradingSessions = new TradingSession [ts.length];
         System.arraycopy(ts, 0, tradingSessions, 0, ts.length);
         if (exchangeOffset != Integer.MIN_VALUE) {
            rebuild();
         }
      }

      public final void setExchangeOffset(int exchangeOffset)
      {
         this.exchangeOffset = exchangeOffset;
         if (tradingSessions != null) {
            rebuild();
         }
      }

      private void rebuild()
      {
         for (int i = 0; i < 7; i++) {
            perDay [i].reset();
         }

         // UTC minute at which the local day starts; e.g. exchangeOffset -300 gives (300 + 1440) %
         // 1440 = 300, so local midnight is 05:00 UTC.
         int minuteOffset = (-this.exchangeOffset + 1440) % 1440;

         for (int c = 0; c < 7; c++) {
            OvernightSession dayRange = perDay [c];

            // Day bit for the session covering this local day: the previous weekday's bit (6 for
            // 0) when the offset is positive, otherwise the same weekday; Math.pow(2, n) equals 1
            // << n here.
            int ik = (int) Math.pow(2.0, this.exchangeOffset > 0 ? (double) (c > 0 ? (c - 1) : 6) : c);
            // The whole local day starting at midnight.
            TradingSession oos = new TradingSession(ik,
               minuteOffset, (minuteOffset + MINUTES_PER_DAY - 1) % MINUTES_PER_DAY);
            // Count the sessions overlapping that day.
            int startingDayCount = 0;
            // Counts overlaps with each session; a multi-day session is split into one-day
            // sessions, one per set bit of sessionDayMap, each counted on its own.
            for (int j = 0; j < tradingSessions.length; j++) {
               TradingSession otherSession = tradingSessions [j];
               int totalOverlaps = 0;
               if (otherSession.getNumberOfTradingDays() == 1) {
                  totalOverlaps = otherSession.overlaps(oos) ? 1 : 0;
               } else {
                  // Check each day of a multi-day session separately.
                  for (int k = 0; k < 7; k++) {
                     if ((otherSession.sessionDayMap & (1 << k)) != 0) {
                        TradingSession dayTradingSession = new TradingSession(1 << k,
                           otherSession.startingMinute, otherSession.endingMinute);
                        if (dayTradingSession.overlaps(oos)) {
                           totalOverlaps++;
                        }
                     }
                  }
               }

               startingDayCount += totalOverlaps;
            }

            dayRange.setTradingSessionExistsInStartingDay(startingDayCount > 0);

            // A one-minute session at local midnight, on the next weekday's bit for offsets up to
            // 0 and on the same weekday for positive ones; a session overlapping it runs across
            // local midnight.
            int iz = (int) Math.pow(2.0, (this.exchangeOffset <= 0 ? (double) ((c + 1) % 7) :
               (double) (c)));
            // The first minute of the local day.
            TradingSession cds = new TradingSession(iz,
               minuteOffset, minuteOffset + 1);

            for (int j = 0; j < tradingSessions.length; j++) {
               TradingSession otherSession = tradingSessions [j];

               // Stop at a session lasting the whole day.
               if (otherSession.getStartingMinute() == 0 &&
                  otherSession.getLengthInMinutes() == MINUTES_PER_DAY) {
                  break;
               }
               // A session running over midnight is an overnight session.
               if (otherSession.overlaps(cds)) {
                  int startingMinute = otherSession.getStartingMinute();
                  // The overnight range runs from the session start to local midnight, a day later
                  // when midnight falls before the start in UTC minutes; e.g. start 1320 with
                  // minuteOffset 300 ends at 1740.
                  dayRange.setSessionTimes(startingMinute,
                     (minuteOffset < startingMinute ? minuteOffset + MINUTES_PER_DAY : minuteOffset));
                  // A single session on that day makes every time of the day count as overnight.
                  dayRange.setOnlyTradingSessionInStartingDay(startingDayCount == 1);
                  break;
               }
            }
         }

         built = true;
      }

      public final boolean isOvernight(DateTime oDate)
      {
         boolean ret = false;
         if (!built) {
            return ret;
         }
         // Uses the weekday and seconds of the UTC time; the second test adds 86,400 seconds for
         // ranges that end after midnight, e.g. 02:00 is 7,200 seconds and is also tested as
         // 93,600.
         int ilt = oDate.getWeekday();
         OvernightSession currentDay = perDay [ilt];
         int timeInSeconds = oDate.getHour() * 60 * 60 + oDate.getMinute() * 60 + oDate.getSecond();
         ret = currentDay.isValid() &&
            ((currentDay.startMinute <= timeInSeconds &&
            currentDay.endMinute > timeInSeconds) ||
            (currentDay.startMinute <= timeInSeconds + MINUTES_PER_DAY * 60 &&
            currentDay.endMinute > timeInSeconds + MINUTES_PER_DAY * 60));
         ret |= perDay [ilt].isOnlyTradingSessionInStartingDay();
         return ret;
      }

      public final long overnightGapMillis(DateTime oDate)
      {
         long ret = 0L;
         if (!built) {
            return ret;
         }

         int ilt = oDate.getWeekday();

         // Weekday 5 without a session moves two days on and weekday 6 one day, in milliseconds.
         if (ilt == 5 && !perDay [ilt].sessionExistsInStartingDay) {
            ret = 2 * MINUTES_PER_DAY * 60 * 1000L;
         } else if (ilt == 6 && !perDay [ilt].sessionExistsInStartingDay) {
            ret = MINUTES_PER_DAY * 60 * 1000L;
         }

         return ret;
      }
   }

   /**
    * Iterates over the bar times of the regular sessions.
    */
   final class PrimarySessionIntradayTimeIterator
      implements TimeIterator
   {
      private HolidayChecker holidays;
      private int exchangeOffset;
      private int sessionIndex;
      private int barIndex;
      private DateTime currentStart;
      private int barCount;
      private int logicalLength;
      private int backBarCount;
      private int lastBarIndex;
      private Vector backBars;
      private Vector forwardBars;

      public PrimarySessionIntradayTimeIterator(int exchangeOffset, ConstDateTime current, HolidayChecker checker)
      {
         this.exchangeOffset = exchangeOffset;
         this.holidays = checker;
         // With no time, the iterator is placed at the last bar and walked back until its time is
         // before the first bar, ending one position before the first bar. With no time and no
         // bars initAt returns at once.
         if (current == null && bars.count() > 0) {
            // Walk from the last bar back to the first one.
            DateTime lastBarTime = ((BarData) bars.get(bars.count() - 1)).sessionDate;
            initAt(lastBarTime);
            ConstDateTime firstBarTime = ((BarData) bars.get(0)).sessionDate;
            DateTime time = new DateTime(lastBarTime);
            while (true) {
               if (time.millis < firstBarTime.millis) {
                  return;
               }
               moveBackward();
               getTime(time);
            }
         }
         initAt(current);
      }

      private void initAt(ConstDateTime current)
      {
         if (current == null) {
            return;
         }
         // Start of the week containing the time.
         int minuteOfWeek = minuteOfWeek(current);
         DateTime date = new DateTime(current);
         date.truncateToMinute();
         date.subtractMillis2(minuteOfWeek * 60000L);

         int index;
         for (index = sessions.length - 1; index >= 0 &&
            sessions [index].getStartingMinuteOfWeek() > minuteOfWeek; index--) {
         }
         if (index == -1) {
            // The time is before the first session, use the last one of the previous week.
            sessionIndex = sessions.length - 1;
            date.subtractDays(7);
         } else {
            sessionIndex = index;
         }

         setupSession(date);
         while (!isValidSlot()) {
            stepBackSession();
         }

         barIndex = backBarCount;
         while (barIndex < lastBarIndex) {
            DateTime candidateTime = new DateTime();
            getTime(candidateTime);
            if (candidateTime.millis < current.millis) {
               barIndex++;
               continue;
            }
            if (candidateTime.millis > current.millis) {
               barIndex--;
               if (barIndex < backBarCount) {
                  stepBackSession();
                  barIndex = lastBarIndex;
                  return;
               }
            }
            break;
         }
      }

      private void setupSession(DateTime date)
      {
         // Same layout as ImprovedIntradayTimeIterator.setupSession, except that the end uses the
         // logical length when it is one minute longer, the slot count rounds up, and extra bars
         // around the session may be removed from the series.
         this.logicalLength = sessions [this.sessionIndex].getLogicalLength();
         DateTime paddedStartTime = new DateTime(date);
         paddedStartTime.addMillis2(paddedSessions [this.sessionIndex].getStartingMinuteOfWeek() * 60000L);
         DateTime paddedEndTime = new DateTime(paddedStartTime);
         paddedEndTime.addMillis2(paddedSessions [this.sessionIndex].getLength() * 60000L);

         DateTime reg = new DateTime(date);
         reg.addMillis2(sessions [this.sessionIndex].getStartingMinuteOfWeek() * 60000L);
         DateTime regEndTime = new DateTime(reg);
         // Example: length 389 with logical length 390 ends 390 minutes after the start, undoing
         // the shortening in buildSessions.
         regEndTime.addMillis2((this.logicalLength == 1 + sessions [this.sessionIndex].getLength() ?
            this.logicalLength : sessions [this.sessionIndex].getLength()) * 60000L);
         this.currentStart = reg;

         // Align the session start with the first bar inside the session.
         int firstBarIndex = findBarIndex(reg);
         if (firstBarIndex == -1) {
            firstBarIndex = 0;
         }
         while (firstBarIndex < getElementCount()) {
            ConstDateTime factBarTime = getSeriesElement(firstBarIndex).sessionDate;
            if (factBarTime.millis > regEndTime.millis) {
               break;
            }
            if (factBarTime.millis < reg.millis) {
               firstBarIndex++;
               continue;
            }
            // barPeriod 0 uses 1, which aligns to the first bar itself.
            int ordinal = ((int) ((factBarTime.millis - reg.millis) / 60000L)) % (barPeriod == 0 ? (short) 1 : barPeriod);
            this.currentStart = new DateTime(reg);
            this.currentStart.addMillis2(ordinal * 60000L);
            break;
         }

         // Marks seen on extra bars, so they can be applied again to the remaining bars.
         boolean hasSplit = false;
         boolean hasOpinion = false;
         boolean hasDividend = false;
         boolean hasEarnings = false;
         boolean hasYearlyHigh = false;
         boolean hasYearlyLow = false;

         // Bars between the padded start and the session start.
         this.backBars = new Vector();
         backBarCount = 0;
         for (int i = findBarIndex(this.currentStart); i >= 0; i--) {
            BarData exambar = getSeriesElement(i);
            if (exambar.sessionDate.millis < paddedStartTime.millis) {
               break;
            }
            if (exambar.sessionDate.millis != this.currentStart.millis) {
               if (exambar.isPreOpen) {
                  hasSplit = true;
               }
               if (exambar.isPostClose) {
                  hasOpinion = true;
               }
               if (exambar.isSettlement) {
                  hasDividend = true;
               }
               if (exambar.isEstimated) {
                  hasEarnings = true;
               }
               if (exambar.isSpread) {
                  hasYearlyHigh = true;
               }
               if (exambar.isCorrected) {
                  hasYearlyLow = true;
               }
               this.backBars.addElement(exambar);
               backBarCount--;
            }
         }

         // Slots round up: 390 minutes with 5-minute bars give 78, 392 give 79, and an empty
         // session gets one.
         int sessionMinutes = (int) ((regEndTime.getTotalMilliseconds() - this.currentStart.getTotalMilliseconds()) / 60000L);
         this.barCount = sessionMinutes / intradayMinutes;
         if (sessionMinutes == 0 || this.barCount * intradayMinutes < sessionMinutes) {
            this.barCount++;
         }
         DateTime lastTime = new DateTime(this.currentStart);
         lastTime.addMillis2((this.barCount - 1) * 60000L * intradayMinutes);

         // Bars between the last regular bar and the padded end.
         this.forwardBars = new Vector();
         lastBarIndex = this.barCount - 1;
         int i = findBarIndex(lastTime);
         i++;
         for (; i < getElementCount(); i++) {
            BarData exambar = getSeriesElement(i);
            if (exambar.sessionDate.millis > paddedEndTime.millis) {
               break;
            }
            // Bars at or after the last slot time, up to the padded end, are collected.
            if (exambar.sessionDate.millis >= lastTime.millis) {
               if (exambar.isPreOpen) {
                  hasSplit = true;
               }
               if (exambar.isPostClose) {
                  hasOpinion = true;
               }
               if (exambar.isSettlement) {
                  hasDividend = true;
               }
               if (exambar.isEstimated) {
                  hasEarnings = true;
               }
               if (exambar.isSpread) {
                  hasYearlyHigh = true;
               }
               if (exambar.isCorrected) {
                  hasYearlyLow = true;
               }
               this.forwardBars.addElement(exambar);
               lastBarIndex++;
            }
         }

         // Once symbol info is applied the extra bars are deleted from the shared bar list and the
         // whole range is marked dirty, so building or moving this iterator can change the series.
         if (symbolInfoApplied) {
            // Drop the bars outside of the regular session from the series.
            for (int j = 0; j < backBars.size(); j++) {
               bars.deleteItem(backBars.elementAt(j));
            }
            backBars.clear();
            backBarCount = 0;
            for (int j = 0; j < forwardBars.size(); j++) {
               bars.deleteItem(forwardBars.elementAt(j));
            }
            forwardBars.clear();
            lastBarIndex = this.barCount - 1;
            if (hasSplit) {
               markSplits();
            }
            markAllDirty();
         }
         // Move the marks of removed bars onto the remaining ones.
         if (hasOpinion) {
            markOpinions();
         }
         if (hasDividend) {
            markDividends();
         }
         if (hasSplit) {
            markSplits();
         }
         if (hasYearlyHigh || hasYearlyLow) {
            markActiveRecordPrices();
         }
         if (hasEarnings) {
            markEarnings();
         }
      }

      /**
       * Gets the day on which the current session ends.
       */
      public final void getEndTime(DateTime time)
      {
         // Local day of the session's last logical millisecond; e.g. start 14:30 UTC, logical
         // length 390 and offset -300 give 20:59:59.999 UTC, 15:59:59.999 local, so that day.
         DateTime end = new DateTime(this.currentStart);
         end.addMillis2(this.logicalLength * 60000L - 1L);
         end.addMillis2(exchangeOffset * 60000L);
         end.truncateToDay();
         time.setTo(end);
      }

      /**
       * A session on a holiday is valid only if the series has bars in it.
       */
      private boolean isValidSlot()
      {
         if (this.holidays == null) {
            return true;
         }
         // Same test as in ImprovedIntradayTimeIterator, shifted by the exchange offset so the
         // holiday is checked on the local day.
         DateTime day = new DateTime(this.currentStart);
         day.addMillis2(this.logicalLength * 60000L - 1L);
         day.addMillis2(exchangeOffset * 60000L);
         DateTime testBar = new DateTime(day);
         day.truncateToDay();
         boolean valid = !this.holidays.isHoliday(day);
         int index;
         if (!valid && (index = findBarIndex(testBar)) >= 0) {
            if (getSeriesElement(index).sessionDate.millis >= this.currentStart.millis) {
               valid = true;
            }
         }
         return valid;
      }

      private int minuteOfWeek(ConstDateTime time)
      {
         return time.getWeekday() * 24 * 60 + time.getHour() * 60 + time.getMinute();
      }

      public final void moveForward()
      {
         barIndex++;
         if (barIndex > this.lastBarIndex) {
            do {
               sessionIndex = (sessionIndex + 1) % sessions.length;
               int minuteOfWeek = minuteOfWeek(this.currentStart);
               DateTime nextDate = new DateTime(this.currentStart);
               nextDate.subtractMillis2(minuteOfWeek * 60000L);
               if (this.sessionIndex == 0) {
                  nextDate.addDays(7);
               }
               setupSession(nextDate);
            } while (!isValidSlot());
            barIndex = backBarCount;
         }
      }

      public final boolean isAtSessionStart()
      {
         // True at the first position of a session, extra bars before it included.
         return barIndex == backBarCount;
      }

      /**
       * Moves back to the start of the previous session.
       */
      public final void rewindToStart()
      {
         // Moves at least once, so from a session start it reaches the start of the previous
         // session.
         do {
            moveBackward();
         } while (barIndex > backBarCount);
      }

      public final void moveBackward()
      {
         this.barIndex--;
         if (this.barIndex < backBarCount) {
            do {
               stepBackSession();
            } while (!isValidSlot());
            barIndex = lastBarIndex;
         }
      }

      private void stepBackSession()
      {
         sessionIndex = (sessionIndex - 1 + sessions.length) % sessions.length;
         int minuteOfWeek = minuteOfWeek(this.currentStart);
         DateTime previous = new DateTime(this.currentStart);
         previous.subtractMillis2(minuteOfWeek * 60000L);
         if (this.sessionIndex == sessions.length - 1) {
            previous.subtractDays(7);
         }
         setupSession(previous);
      }

      public final void getTime(DateTime time)
      {
         if (barIndex >= 0 && barIndex < this.barCount) {
            int incrementMinutes = barIndex * intradayMinutes;
            DateTime nextTime = new DateTime(this.currentStart);
            nextTime.addMillis2(incrementMinutes * 60000L);
            time.setTo(nextTime);
            return;
         }
         if (barIndex >= this.barCount) {
            BarData bar = (BarData) this.forwardBars.elementAt(barIndex - barCount);
            time.setTo(new DateTime(bar.sessionDate));
            return;
         }
         BarData bar = (BarData) this.backBars.elementAt(-1 - barIndex);
         time.setTo(new DateTime(bar.sessionDate));
      }

      public final TimeIterator copy()
      {
         DateTime lastTime = new DateTime();
         getTime(lastTime);
         return McTimeSeries.this.new PrimarySessionIntradayTimeIterator(exchangeOffset, lastTime, holidays);
      }
   }

   /**
    * Iterates over the bars of the series.
    */
   final class SeriesIterator
      implements TimeSeriesIterator
   {
      /**
       * Bar index, -1 being the head before the first bar.
       */
      private int index;
      private Aggregation aggregation;

      SeriesIterator(int barIndex, Aggregation aggregation)
      {
         if (Debug.assertsEnabled) {
            Debug.assertTrue(-1 <= barIndex &&
               barIndex < getElementCount());
            Debug.assertTrue(aggregation != null);
         }
         this.index = barIndex;
         this.aggregation = aggregation;
      }

      public final boolean moveForward()
      {
         if (index < getElementCount() - 1) {
            index++;
            return true;
         }

         return false;
      }

      public final boolean moveBackward()
      {
         // At the head nothing moves; older history is requested when the status is idle and the
         // history has not ended.
         if (index != -1) {
            index--;
            return true;
         }

         // Request more history at the head.
         if (getStatus() == 0 &&
            !reachedEnd) {
            requestBars(lastRequestTime);
         }

         return false;
      }

      public final void seekTo(DateTime dateTime)
      {
         // At the head the time becomes beginningOfTime.
         if (index != -1) {
            dateTime.setTo(getSeriesElement(index).sessionDate);
            return;
         }
         dateTime.setTo(beginningOfTime);
      }

      public final boolean isAtHead()
      {
         if (index == -1) {
            return true;
         }

         return false;
      }

      public final Object getValue(TimeSeriesField field)
      {
         return getValueAt(field, 0);
      }

      public final int getIntValue(TimeSeriesField field)
      {
         return getIntValueAt(field, 0);
      }

      public final double getDoubleValue(TimeSeriesField field)
      {
         return getDoubleValueAt(field, 0);
      }

      public final boolean isHistoryAvailable()
      {
         return true;
      }

      public final Object getValueAt(TimeSeriesField field, int offset)
      {
         Object out = null;
         // Positions outside the bars yield null.
         int absologicalIndex = index + offset;

         if (absologicalIndex >= 0 && absologicalIndex < bars.count()) {
            if (Debug.assertsEnabled) {
               Debug.assertTrue(absologicalIndex >= 0);
               Debug.assertTrue(field != null);
            }
            BarData bar = getSeriesElement(absologicalIndex);

            // Ordinals 13, 16, 18, 20, 22 and 24 return the flags set by markSplits, markOpinions,
            // markDividends, markEarnings and markActiveRecordPrices; 14, 19, 21, 23 and 25 return
            // display text built from the info providers or the record.
            switch (field.getOrdinal()) {
               case 13:
                  out = Boolean.valueOf(bar.isPreOpen);
                  break;

               case 14:
                  if (symbolInfoApplied && symbolInfo.isSymbolInfoValid()) {
                     out = symbolInfo.formatDate(bar.sessionDate);
                  }
                  break;

               case 16:
                  out = Boolean.valueOf(bar.isPostClose);
                  break;

               case 17:
                  if (opinionInfo != null) {
                     opinionInfo.isOpinionInfoValid();
                  }
                  break;

               case 18:
                  out = Boolean.valueOf(bar.isSettlement);
                  break;

               case 19:
                  if (dividendInfo != null && dividendInfo.isDividendInfoValid() && activeRecord != null) {
                     out = dividendInfo.formatDividendDate(bar.sessionDate, activeRecord.getFormatDefinition());
                  }
                  break;

               case 20:
                  out = Boolean.valueOf(bar.isEstimated);
                  break;

               case 21:
                  if (earningsInfo != null && earningsInfo.isEarningsInfoValid() && activeRecord != null) {
                     out = earningsInfo.formatEarningsDate(bar.sessionDate, activeRecord.getFormatDefinition());
                  }
                  break;

               case 22:
                  out = Boolean.valueOf(bar.isSpread);
                  break;

               case 23:
                  if (activeRecord != null && activeRecord.isInitialized()) {
                     // HTML tooltip text with the symbol and the date and price of the high, using
                     // the 52-week values while the 52-week high is valid and the contract values
                     // otherwise, as markActiveRecordPrices does.
                     out = LCToolTip.wrapHtml((
                        new StringBuilder().
                           append(symbol).
                           append("&nbsp;(").
                           append(ActiveFieldFormatter.formatField(activeRecord,
                              Price.isValid(activeRecord.
                                 readDoubleField(StandardActiveFields.fiftyTwoWeekHigh)) ?
                                 StandardActiveFields.fiftyTwoWeekHighDate :
                                 StandardActiveFields.contractHighDate, null, false)).
                           append("):&nbsp;&nbsp;<b>").
                           append(ActiveFieldFormatter.formatField(activeRecord,
                              Price.isValid(activeRecord.readDoubleField(StandardActiveFields.fiftyTwoWeekHigh)) ?
                                 StandardActiveFields.fiftyTwoWeekHigh : StandardActiveFields.contractHigh,
                              activeRecord.getFormatDefinition(), false)).
                           append("</b>").toString()));
                  }
                  break;

               case 24:
                  out = Boolean.valueOf(bar.isCorrected);
                  break;

               case 25:
                  if (activeRecord != null && activeRecord.isInitialized()) {
                     out = LCToolTip.wrapHtml(
                        (new StringBuilder().
                           append(symbol).
                           append("&nbsp;(").
                           append(ActiveFieldFormatter.formatField(activeRecord,
                              Price.isValid(
                                 activeRecord.readDoubleField(StandardActiveFields.fiftyTwoWeekLow)) ?
                                 StandardActiveFields.fiftyTwoWeekLowDate :
                                 StandardActiveFields.contractLowDate,
                              null, false)).
                           append("):&nbsp;&nbsp;<b>").
                           append(ActiveFieldFormatter.formatField(activeRecord,
                              Price.isValid(
                                 activeRecord.readDoubleField(StandardActiveFields.fiftyTwoWeekLow)) ?
                                 StandardActiveFields.fiftyTwoWeekLow : StandardActiveFields.contractLow,
                              activeRecord.getFormatDefinition(), false)).
                           append("</b>").toString()));
                  }
                  break;

               default:
                  if (Debug.assertsEnabled) {
                     Debug.assertTrue(false);
                  }
            }
         }

         return out;
      }

      public final int getIntValueAt(TimeSeriesField field, int offset)
      {
         // Integer.MIN_VALUE means no value: outside the bars or an unknown ordinal.
         int out = Integer.MIN_VALUE;
         final int absologicalIndex = index + offset;

         if (absologicalIndex >= 0 &&
            absologicalIndex < bars.count()) {
            if (Debug.assertsEnabled) {
               Debug.assertTrue(absologicalIndex >= 0);
               Debug.assertTrue(field.getFieldClass() == int.class);
            }
            BarData bar = getSeriesElement(absologicalIndex);

            switch (field.getOrdinal()) {
               case 5:
                  out = bar.openInterest;
                  break;

               case 15:
                  // Holiday index from the symbol info, or 0 before it is applied.
                  if (symbolInfoApplied && symbolInfo.isSymbolInfoValid()) {
                     out = symbolInfo.getHolidayIndexAt(bar.sessionDate);
                  } else {
                     out = 0;
                  }
                  break;

               default:
                  if (Debug.assertsEnabled) {
                     Debug.assertTrue(false);
                  }
                  out = Integer.MIN_VALUE;
            }
         }

         return out;
      }

      public final double getDoubleValueAt(TimeSeriesField field, int offset)
      {
         double out = Double.NaN;
         final int absologicalIndex = index + offset;
         if (absologicalIndex >= 0
            && absologicalIndex < bars.count()) {
            // Integer fields go through getIntValueAt, with Integer.MIN_VALUE turned into NaN.
            if (field.getFieldClass() == int.class) {
               int v = getIntValueAt(field, offset);
               out = (v == Integer.MIN_VALUE) ? Double.NaN : v;
            } else {
               if (Debug.assertsEnabled) {
                  Debug.assertTrue(absologicalIndex >= 0);
                  Debug.assertTrue(field.getFieldClass() == double.class);
               }

               BarData bar = getSeriesElement(absologicalIndex);

               switch (field.getOrdinal()) {
                  case 0:
                     out = bar.open;
                     break;

                  case 1:
                     out = bar.high;
                     break;

                  case 2:
                     out = bar.low;
                     break;

                  // Ordinals 3, 8 and 9 all return the close.
                  case 3:
                  case 8:
                  case 9:
                     out = bar.close;
                     break;

                  case 4:
                     out = bar.volume;
                     break;

                  // Midpoint of high and low: high 10 and low 8 give 9.
                  case 6:
                     out = (bar.high + bar.low) / 2.0;
                     break;

                  // Mean of the four prices: 9, 10, 8 and 9.5 give 9.125.
                  case 7:
                     out = (bar.open + bar.high + bar.low + bar.close) / 4.0;
                     break;

                  case 10:
                     if (aggregation == Aggregation.intraday) {
                        out = bar.volume;
                     } else {
                        // Non-intraday series return -2.147483648E9, Integer.MIN_VALUE as a
                        // double.
                        out = -2.147483648E09;
                     }
                     break;

                  case 11:
                     out = bar.bid;
                     break;

                  case 12:
                     out = bar.ask;
                     break;

                  default:
                     if (Debug.assertsEnabled) {
                        Debug.assertTrue(false);
                     }
                     out = Double.NaN;
               }
            }
         } else {
            out = Double.NaN;
         }

         return out;
      }

      public final TimeSeriesIterator copy()
      {
         // The copy starts at the same bar index.
         return new SeriesIterator(this.index, this.aggregation);
      }

      public final int getBarIndex()
      {
         return index;
      }

      private BarData getSeriesElement(int i)
      {
         return McTimeSeries.this.getSeriesElement(i);
      }

      private int getElementCount()
      {
         return McTimeSeries.this.getElementCount();
      }
   }

   /**
    * Remembers trading days outside of the usual weekdays.
    */
   final class TradingDayChecker
   {
      /**
       * Weekdays 0 to 4 as a DayRangeMask bit set.
       */
      int dayMask = DayRangeMask.dayRangeBits(0, 4);
      Set tradingDays = new HashSet();

      public final boolean isTradingDay(ConstDateTime d)
      {
         // A date counts when the set holds an equal DateTime, as recorded by onBarsSet from bar
         // session dates.
         return tradingDays.contains(d);
      }
   }
}
