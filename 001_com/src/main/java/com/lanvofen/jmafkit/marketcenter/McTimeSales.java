/*
 * Serves the time-and-sales ticks for one symbol, merging historical ticks with real-time ticks
 * built from active-record field updates. Historical ticks come either from a shared
 * TimeSalesDataCache (loading mode) or from binary request packets whose replies arrive as chunks
 * in onTimeAndSales. The constructor copies the request settings, subscribes the symbol's
 * resources through setSymbol, registers for communication events and starts refreshData. History
 * is stored newest first and real-time ticks oldest first, and getTimeSalesData presents both as
 * one oldest-first row sequence. Status codes go to status listeners and data changes to
 * TimeSalesListeners. One instance is shared through a clone/dispose reference count, and the
 * session and 52-week highs and lows are tracked to flag tick prices.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.mapping.MappingListener;
import com.lanvofen.jmaf.mapping.MappingProvider;
import com.lanvofen.jmaf.mapping.MappingSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.timesales.AskBidTradePrices;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.timesales.TimeSalesListener;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesRequestData;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Every callback interface is registered with this same object, so each registration made in
 * setSymbol, subscribeMapping and the constructor has to be undone when the last reference is
 * disposed.
 */
public class McTimeSales extends CommunicationEventsAdapter
	implements ErgonomicNameListener, FormatDefinitionUpdateListener, StatusListener, TimeZoneOffsetListener,
				MappingListener, SymbolInfoListener, TimeSalesProvider, ActiveRecordListener,
				TimeSalesDataCacheListener
{
	private static final Logger logger = Logger.getLogger(McTimeSales.class);

	// ------------------------
	// Request related members
	// ------------------------

	private McSession session;
	/**
	 * Stays null until the first setSymbol call. Changes are detected case-insensitively.
	 */
	private String symbol;
	/** 0 = local time, 1 = exchange time, otherwise GMT */
	private int timeType = 0;

	/**
	 * When false, onFieldsChanged ignores live updates, and both request paths drop the symbol
	 * subscriptions before asking for history.
	 */
	private boolean dynamic = true;
	private boolean noHistoricalQuotes = false;
	/**
	 * The constructor replaces any value of zero or less with 1200.
	 */
	private int ticksPerRequest = 1200;
	/** Limits the total number of ticks to keep (both historical and real time) */
	private int totalTicsLimit = 0;

	/**
	 * Read again later for the force-server flag (isLoading) and for the block-trade-only mode.
	 */
	private TimeSalesRequestData requestData = null;

	/**
	 * Given in the request's time type. It is converted to GMT before each request, and is ignored
	 * when unlimitedHistory is set.
	 */
	private long timeFrom = -1;
	/**
	 * Converted the same way. A value of zero or less is left unconverted.
	 */
	private long timeTo = -1;
	/**
	 * When set, the cache is asked with -1 as its start, and a server request starts four weeks
	 * before its end.
	 */
	private boolean unlimitedHistory = false;

	// ------------------------
	// Client Data
	// ------------------------

	private ActiveRecord activeRecord;
	private TimeZoneOffset timeZoneOffset;
	private LiveFormatDef formatDef;
	private ErgonomicName ergonomicName;
	private SymbolInfoProvider symbolInfo;

	/**
	 * Holds TimeSalesListeners. addListener skips entries already present.
	 */
	private List listeners = new ArrayList();
	/**
	 * Reference count starting at 1. clone returns this object and increments it. dispose
	 * decrements it and releases everything only when it reaches 0.
	 */
	private int cloneCount = 1;

	private List statusListeners = new ArrayList();
	/**
	 * Code passed to setState. In this class 0 goes with "OK", 1 with "Downloading...", 2 with
	 * errors and 3 with "Not connected!" or a disconnect.
	 */
	private int status = 0;
	private SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");

	/**
	 * Set to 1 when setSymbol subscribes. releaseSymbolResources decrements it and returns at once
	 * when it is 0 or less, so a second release does nothing.
	 */
	private int connectionCount = 0;

	/**
	 * Used to format every tick and may be changed by setTimeDisplayType. timeType keeps the
	 * request's value for converting request times.
	 */
	private int displayTimeType;

	/**
	 * Newest tick at index 0, oldest at the end. In loading mode the whole list is the one
	 * returned by the cache.
	 */
	private List historicalData = new ArrayList();
	/**
	 * Oldest tick at index 0. New ticks are only appended at the end by addRealTimeTick.
	 */
	private List realTimeData = new ArrayList();
	/**
	 * Reference bid, ask and trade prices passed to TimeSalesUtil.classifyTrade. refreshData
	 * resets it to zeros.
	 */
	private AskBidTradePrices lastPrices = new AskBidTradePrices(0, 0, 0);
	private AskBidTradePrices cachedPrices = null; // will cache latest trades & quotes for historical tics

	/**
	 * Id written into the last request packet. onTimeAndSales drops replies carrying any other id,
	 * so chunks for superseded requests are ignored.
	 */
	private int clientDataId;
	/**
	 * True for names ending in "-FX" in any case. These symbols get no real-time trade ticks, and
	 * their bid/ask ticks follow the changed fields instead of the status bits.
	 */
	private boolean forexSymbol;
	/**
	 * Names starting with "$" get no real-time bid or ask ticks.
	 */
	private boolean dollarSymbol;
	/**
	 * Server-mode request window, in UTC. The two ends start out equal, and the first request
	 * recomputes both.
	 */
	private DateTime requestTimeFrom = DateTime.getCurrentUTCTime();
	private DateTime requestTimeTo = requestTimeFrom;
	/**
	 * Set when the gmtOffset field is readable or a time zone offset event arrives. Both request
	 * paths wait for it.
	 */
	private boolean hasStartTime = false;
	/**
	 * Set when the minutesDelayed field is readable or a matching snapshot arrives. It is cleared
	 * on disconnect.
	 */
	private boolean quotesReady = false;
	/**
	 * Exchange delay in minutes. The end of a first server request is capped at now minus this
	 * delay.
	 */
	private int offsetMinutes = 0;
	/**
	 * Read from the exchange field. It is parsed by getMinBlockTrade and handed to every
	 * TimeSalesData for block-trade classification.
	 */
	private String minBlockTradeText = null;

	/**
	 * Set by requestTicks. The next matching server chunk clears historicalData before it is
	 * added.
	 */
	private boolean clearOnNextChunk = false;
	/**
	 * Guards the active record listener so it is added and removed at most once per subscription.
	 */
	private boolean recordListening = false;
	/**
	 * Obtained in the constructor in loading mode, or lazily in refreshData, keyed by session,
	 * symbol and the no-quotes flag.
	 */
	private TimeSalesDataCache dataCache;
	private boolean historicalComplete = false;

	// ----------------------------
	// Tracking real-time Hi/Lows
	// ----------------------------

	private DateTime sessionDate;

	// real-time future prices High/Low values
	private double high;
	/**
	 * high, low and their 52-week counterparts are set to NaN by releaseSymbol. Since NaN equals
	 * no double, getHighLowPrice then matches nothing until fresh values are read.
	 */
	private double low;

	// 52week future prices High/Low values
	private double high52;
	private double low52;

	// ------------------------
	// Methods
	// ------------------------

	/**
	 * @param session Market Center session
	 * @param requestData time and sales request parameters
	 */
	public McTimeSales(McSession session, TimeSalesRequestData requestData)
	{
		// The order matters. requestData must be set before isLoading is called, and setSymbol
		// must create symbolInfo before refreshData reads it.
		this.session = session;
		this.requestData = requestData;

		timeFrom = requestData.getTimeFrom();
		timeTo = requestData.getTimeTo();
		unlimitedHistory = requestData.isUnlimitedHistory();

		// Both fields start from the display time type. Only displayTimeType can change later.
		timeType = requestData.getDisplayTimeType();
		displayTimeType = requestData.getDisplayTimeType();

		dynamic = requestData.isDynamic();
		noHistoricalQuotes = requestData.isNoHistoricalQuotes();

		ticksPerRequest = requestData.getNumberOfTicksPerRequest();
		// For example, a request for 0 or -5 ticks per request becomes 1200.
		if (ticksPerRequest <= 0)
		{
			ticksPerRequest = 1200;
		}

		// This local shadows the field. The field is only assigned inside setSymbol.
		String symbol = requestData.getSymbol();

		// obtain data cache unless a server request is forced
		if (isLoading())
		{
			dataCache = TimeSalesDataCache.getInstance(session, symbol, noHistoricalQuotes);
		}

		// Does nothing while disconnected. onConnected subscribes later.
		subscribeMapping();
		setSymbol(symbol);

		// subscribe to communications session
		this.session.addCommunicationListener(this);

		// When disconnected this only sets status 3. onConnected runs it again.
		refreshData();
	}

	public final boolean isLoading()
	{
		// True means loading mode, where history comes from the data cache. False means history is
		// requested directly with sendSubscribeQuery. reapplyFormat, trimToLimit and requestTicks
		// all branch on this.
		return !requestData.isForceServerRequest();
	}

	public final void addListener(TimeSalesListener listener)
	{
		// A listener added twice is kept once, so a single removeListener detaches it.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public final void removeListener(TimeSalesListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * No copy is made. Each caller shares this state, and each clone must be matched by one
	 * dispose.
	 */
	@Override
	public Object clone()
	{
		if (Debug.ENABLED)
		{
			Debug.assertTrue(cloneCount > 0);
		}

		cloneCount++;
		return this;
	}

	public void dispose()
	{
		if (Debug.ENABLED)
		{
			Debug.assertTrue(cloneCount > 0);
		}

		cloneCount--;
		// Only the dispose that brings the count to 0 unsubscribes and releases the cache.
		if (cloneCount == 0)
		{
			// remove this as listeners
			session.removeCommunicationListener(this);

			// dispose symbol related resources (including symbol info) 
			releaseSymbol();

			// dispose data cache--if any
			if (dataCache != null)
			{
				// stop listening
				dataCache.removeListener(this);

				// dispose data cache
				dataCache.release2();
			}
		}

		// remove global on-demand listeners
		MappingSession mappingSession = (MappingSession) session.getFacet(MappingSession.class);
		// Uses the same provider id 1 as subscribeMapping, so the listener added there is the one
		// removed.
		MappingProvider mappingProvider = mappingSession.getMappingProviderFor(1);
		mappingProvider.removeListener(this);
	}

	/**
	 * @param newSymbol The user-assigned symbol
	 */
	private void setSymbol(String newSymbol)
	{
		// A null or empty name while a symbol is set releases the symbol's resources and makes
		// listeners redraw.
		if (((newSymbol == null) || ("".equals(newSymbol))) && (symbol != null))
		{
			releaseSymbol();
			notifyListeners(0);

			return;
		}

		// only do complete processing if symbol has changed
		if ((newSymbol != null) && (!newSymbol.equalsIgnoreCase(symbol)))
		{
			if (symbol != null)
			{
				// release any allocated resources
				releaseSymbol();
			}
			symbol = newSymbol;
			// For example, "eur/usd-fx" and "EUR/USD-FX" both count as forex.
			forexSymbol = symbol.toUpperCase().endsWith("-FX");
			dollarSymbol = symbol.startsWith("$");

			// parse and get symbol
			RawSymbolName rawName = new RawSymbolName(symbol);

			// ------------------------
			// --get LiveFormatDef
			// ------------------------

			SymbolPropertiesSession symbolSession = (SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class);

			// Each resource looked up from rawName gets this object as listener.
			// releaseSymbolResources removes and disposes them again.
			formatDef = symbolSession.getFormatDefinitionFor(rawName);

			formatDef.addFormatDefinitionUpdateListener(this);

			// ------------------------
			// --get ActiveRecord
			// ------------------------
			ActiveRecordSession activeRecordSession = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);

			activeRecord = activeRecordSession.getActiveRecordFor(rawName);
			// The current status is copied before the listener is added, and later source changes
			// arrive through onStatusChanged.
			setState(activeRecord.getStatus(), null);
			activeRecord.addStatusListener(this);

			// ------------------------
			// --get TimeZoneOffset
			// ------------------------
			timeZoneOffset = symbolSession.getTimeZoneOffsetFor(rawName);

			timeZoneOffset.addTimeZoneOffsetListener(this);

			// ------------------
			// --get ErgonomicName
			// ------------------

			ergonomicName = symbolSession.getErgonomicNameFor(rawName);

			ergonomicName.addErgonomicNameListener(this);

			/*
			**	We have an active subscription to everything.
			*/
			connectionCount = 1;

			// The validity of symbolInfo gates every request, and its change event triggers
			// refreshData.
			symbolInfo = session.getSymbolInfoFor(symbol);
			symbolInfo.addListener(this);

			// A gmtOffset of Integer.MIN_VALUE counts as not yet available. Requests wait until
			// onTimeZoneOffsetChanged sets hasStartTime.
			hasStartTime = activeRecord.readIntField(StandardActiveFields.gmtOffset) != Integer.MIN_VALUE;
			offsetMinutes = activeRecord.readIntField(StandardActiveFields.minutesDelayed);
			minBlockTradeText = (String) activeRecord.readField(StandardActiveFields.exchange);

			// The readiness test runs before the clamp below. A missing field (Integer.MIN_VALUE)
			// gives quotesReady false and then an offset of 0.
			quotesReady = offsetMinutes != Integer.MIN_VALUE;
			if (offsetMinutes < 0)
			{
				offsetMinutes = 0;
			}

			// retrieve required standard fields
			requestStandardFields();
		}
	}

	/**
	 * @return User assigned symbol name
	 */
	public String getSymbol()
	{
		return symbol;
	}

	public void setTimeDisplayType(int displayType)
	{
		// Returns without reformatting when the type is unchanged.
		if (displayTimeType == displayType)
		{
			return;
		}

		this.displayTimeType = displayType;

		reapplyFormat();
	}

	/**
	 * NOTE: description may be null.
	 */
	private void setState(int newStatus, String description)
	{
		// A listener that throws is only logged, so the remaining listeners are still told. Each
		// receives the previous and the new code.
		logger.trace("McTimeSales.setState(" + newStatus + ", " + description + ")");

		int oldStatus = status;
		status = newStatus;
		statusDescription = new SimpleStatusDescription(description);

		StatusListener listener;

		for (int i = 0; i < statusListeners.size(); i++)
		{
			try
			{
				listener = (StatusListener) statusListeners.get(i);

				listener.onStatusChanged(this, oldStatus, status);
			}
			catch (Exception e)
			{
				logger.error("", e);
			}
		}
	}

	private void reapplyFormat()
	{
		TimeSalesData data;

		// In loading mode the historical ticks belong to the cache's list and are not reformatted.
		// Only server-mode history and real-time ticks get the new format and time zone.
		if (!isLoading())
		{
			for (int i = 0; i < historicalData.size(); i++)
			{
				data = (TimeSalesData) historicalData.get(i);
				data.setFormat(formatDef.getFormatDefinition());
				data.adjustTimeZone(displayTimeType, timeZoneOffset);
			}
		}

		// Real-time ticks are reformatted in both modes. The notification with 0 makes listeners
		// redraw without reclassifying trades.
		for (int i = 0; i < realTimeData.size(); i++)
		{
			data = (TimeSalesData) realTimeData.get(i);
			data.setFormat(formatDef.getFormatDefinition());
			data.adjustTimeZone(displayTimeType, timeZoneOffset);
		}

		notifyListeners(0);
	}

	public ActiveRecord getActiveRecord()
	{
		return activeRecord;
	}

	public TimeZoneOffset getTimeZoneOffset()
	{
		return timeZoneOffset;
	}

	public LiveFormatDef getLiveFormatDef()
	{
		return formatDef;
	}

	public ErgonomicName getErgonomicName()
	{
		return ergonomicName;
	}

	private void releaseSymbol()
	{
		// Subscriptions are released first, then symbolInfo is disposed.
		releaseSymbolResources();

		if (symbolInfo != null)
		{
			symbolInfo.removeListener(this);
			symbolInfo.dispose();
		}

		// clear High/Low tracking
		sessionDate = null;
		// Clearing the trackers makes getHighLowPrice return null until fresh values arrive.
		high52 = low52 = low = high = Double.NaN;
	}

	/** Releases the symbol's format, time zone, name and active record subscriptions */
	private void releaseSymbolResources()
	{
		// Non-dynamic refreshes call this before each request, so this guard keeps repeated
		// releases from disposing resources twice.
		if (connectionCount <= 0)
		{
			return;
		}

		if (formatDef != null)
		{
			formatDef.removeFormatDefinitionUpdateListener(this);
			formatDef.dispose();
		}

		if (timeZoneOffset != null)
		{
			timeZoneOffset.removeTimeZoneOffsetListener(this);
			timeZoneOffset.dispose();
		}

		if (ergonomicName != null)
		{
			ergonomicName.removeErgonomicNameListener(this);
			ergonomicName.dispose();
		}

		if (activeRecord != null)
		{
			activeRecord.removeStatusListener(this);
			unsubscribeActiveRecord();
			activeRecord.dispose();
		}

		// Reaches 0 after one release, which disables later calls.
		connectionCount--;
	}

	private void subscribeActiveRecord()
	{
		// Called when a request window reaches the present, so live ticks carry on where history
		// ends. It also re-reads the standard fields.
		if (!recordListening)
		{
			activeRecord.addActiveRecordListener(this);
			recordListening = true;

			// ask for last trade details
			requestStandardFields();
		}
	}

	private void unsubscribeActiveRecord()
	{
		if (recordListening)
		{
			activeRecord.removeActiveRecordListener(this);
			recordListening = false;
		}
	}

	/** This will restart a query */
	private synchronized void refreshData()
	{
		// When disconnected, status 3 is set and nothing is cleared.
		if (!session.isConnected())
		{
			setState(3, "Not connected!");
			return;
		}

		// reset data buffer
		lastPrices = new AskBidTradePrices(0, 0, 0);
		realTimeData.clear();
		// Listeners are told with onDataCleared before any new data is loaded or requested.
		historicalData = new ArrayList();
		historicalComplete = false;

		// This is the point where every listener must drop rows it holds, since counts restart
		// from the empty lists.
		notifyListenersReset();

		if (!isLoading())
		{
			sendSubscribeQuery(true, ticksPerRequest);
			return;
		}

		int reqTickCount = ticksPerRequest;

		// A missing prerequisite ends the refresh silently. The event that supplies it
		// (onTimeZoneOffsetChanged, onQuotesSnapshot or onSymbolInfoChanged) calls refreshData
		// again.
		if (!hasStartTime || !quotesReady || !symbolInfo.isSymbolInfoValid())
		{
			return;
		}

		// --------
		//	Prepare time range
		// --------
		if (!dynamic)
		{
			// Non-dynamic series take no live updates. The connectionCount guard makes this
			// harmless on later refreshes.
			releaseSymbolResources();
		}

		long to = timeTo;
		long from = timeFrom;

		// Local request times are converted to UTC. The start is skipped for unlimited history,
		// and an end of zero or less is kept as given.
		if (timeType == 0)
		{
			DateTime localDate = new DateTime(to);
			logger.debug("Local end time: " + localDate);

			// adjust to gmt;
			if (!unlimitedHistory)
			{
				// adjust from
				from = TimeSalesUtil.toUtcMillis(from);
			}
			if (to > 0)
			{
				to = TimeSalesUtil.toUtcMillis(to);
			}
		}
		else if (timeType == 1)
		{
			DateTime localDate = new DateTime(to);
			logger.debug("Exchange end time: " + localDate);

			// The offset is read in minutes and converted to milliseconds. For example, -300
			// minutes gives -18,000,000 ms, and subtracting it moves a time five hours later.
			long gmtOffset = symbolInfo.getGMTOffset() * 60 * 1000;

			// Exchange->Local->GMT;
			if (!unlimitedHistory)
			{
				// adjust from
				from -= gmtOffset;
				// The session index is treated as a minute count too. It is looked up at the
				// already shifted time.
				from -= symbolInfo.getSessionIndexAt(new DateTime(from)) * 60 * 1000;
			}

			if (to > 0)
			{
				// adjust to up to local time
				to -= gmtOffset;

				// adjust to up to exchange time 
				to -= symbolInfo.getSessionIndexAt(new DateTime(to)) * 60 * 1000;
			}
		}
		// otherwise, leave as is!!!

		DateTime localDate = new DateTime(to);
		logger.debug("GMT end time: " + localDate);

		// The current time is offset by a fixed constant and truncated to whole seconds, so 89,456
		// ms past a second becomes 89,000.
		long nowGMT = System.currentTimeMillis() + 62135596800000L;
		nowGMT -= nowGMT % 1000;

		// Live updates start only when the end lies after now. An end of -1 never does, so no live
		// subscription is made for it.
		if (nowGMT < to && dynamic)
		{
			subscribeActiveRecord();
		}

		if (dataCache == null)
		{
			dataCache = TimeSalesDataCache.getInstance(session, symbol, noHistoricalQuotes);
		}

		// A start of -1 asks the cache for unlimited history.
		historicalData = dataCache.getTimeSales(this, unlimitedHistory ? -1 : from, to);

		setState(1, "Downloading...");

		// If the cache already holds ticks or reports completion, listeners are notified and
		// status returns to 0 without a request. Otherwise status stays 1 until a cache callback
		// arrives.
		historicalComplete = dataCache.isDataComplete(this);

		// --------
		//	Request data unless the cache already has it
		// --------

		if ((historicalData.size() > 0) || historicalComplete)
		{
			notifyListeners(0);
			setState(0, "OK.");
			return;
		}

		dataCache.requestData(this, reqTickCount);
	}

	/**
	 * Builds one binary request packet: a mode byte, the client id, the symbol, and the start and
	 * end in seconds. Then come either three name/value condition pairs (block trades) or a tick
	 * count and two flag bytes. A first request computes the window from the request times; later
	 * ones move the end to just before the oldest tick held.
	 */
	private void sendSubscribeQuery(boolean firstRequest, int requestTicks)
	{
		logger.trace("McTimeSales.sendSubscribeQuery(initialRequest); initialRequest = " + firstRequest);
		long nowGMT;

		// A window whose end is already before its start sends nothing.
		if (requestTimeTo.millis < requestTimeFrom.millis)
		{
			return;
		}

		// Status turns 1 before the prerequisite check, so it stays 1 until the event that
		// supplies the missing value retries.
		setState(1, "Downloading...");

		if (!hasStartTime || !quotesReady || !symbolInfo.isSymbolInfoValid())
		{
			return;
		}

		// remove any previous subscriptions, if any
		if (!dynamic)
		{
			releaseSymbolResources();
		}

		ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(byteArray);

		try
		{
			boolean tradesOnly = requestData.isOnlyBlockTrades();

			// The mode byte differs between block-trade-only and normal requests.
			out.writeByte(tradesOnly ? 69 : 67);

			// A fresh id for every packet lets onTimeAndSales tell the latest request's replies
			// apart.
			clientDataId = McSession.GetAndIncrementClientData();
			out.writeInt(clientDataId);

			IOHelpers.writeString(out, symbol);

			if (firstRequest)
			{
				long from = timeFrom;
				long to = timeTo;

				if (timeType == 0)
				{
					DateTime localDate = new DateTime(to);

					logger.debug("Local end time: " + localDate);
					// adjust to gmt;
					if (!unlimitedHistory)
					{
						// adjust from
						from = TimeSalesUtil.toUtcMillis(from);
					}

					if (to > 0)
					{
						to = TimeSalesUtil.toUtcMillis(to);
					}
				}
				else if (timeType == 1)
				{
					DateTime localDate = new DateTime(to);

					logger.debug("Exchange end time: " + localDate);

					// Exchange->Local->GMT;
					long gmtOffset = symbolInfo.getGMTOffset() * 60 * 1000;

					// adjust from
					if (!unlimitedHistory)
					{
						// adjust from
						from -= gmtOffset;
						from -= symbolInfo.getSessionIndexAt(new DateTime(from)) * 60 * 1000;
					}

					if (to > 0)
					{
						// adjust to up to local time
						to -= gmtOffset;

						// adjust to up to exchange time 
						to -= symbolInfo.getSessionIndexAt(new DateTime(to)) * 60 * 1000;
					}
				}
				// otherwise, leave as is!!!

				DateTime localDate = new DateTime(to);

				logger.debug("GMT end time: " + localDate);

				// get now UTC time, rounded to seconds
				nowGMT = System.currentTimeMillis() + 62135596800000L;
				nowGMT -= nowGMT % 1000;
				// adjust our "now" to exchange's delay in order to determine limits
				long delay = offsetMinutes * 60 * 1000;

				// For example, a 15-minute delay subtracts 900,000 ms. An end later than now minus
				// the delay is capped there, and a dynamic series starts live updates from that
				// point.
				if (to > nowGMT - delay)
				{
					if (dynamic)
					{
						subscribeActiveRecord();
					}
					to = nowGMT - delay;
				}

				requestTimeTo = new DateTime(to);
				// Unlimited history ignores the requested start entirely.
				requestTimeFrom = unlimitedHistory
					? new DateTime(to - 2419200000L) // four weeks back
					: new DateTime(from);
			}
			else if ((historicalData.size() <= 0) && (realTimeData.size() <= 0))
			{
				requestTimeTo.setTo(requestTimeFrom.millis - 1000);
			}
			else
			{
				// The oldest tick is the last historical entry, or the first real-time one when
				// there is no history. The new end lies one second before it, so that tick is not
				// fetched again.
				TimeSalesData from = (historicalData.size() > 0) ? (TimeSalesData) historicalData.get(historicalData.size() - 1)
					: (TimeSalesData) realTimeData.get(0);

				if (from != null)
				{
					requestTimeTo.setTo(from.getTimestamp() - 1000);
				}
				else
				{
					requestTimeTo.setTo(requestTimeFrom.millis - 1000);
				}
			}

			// An end at or before the start means the history is exhausted. The request ends with
			// status 0 and no packet.
			if (requestTimeTo.millis <= requestTimeFrom.millis)
			{
				setState(0, "OK");
				return;
			}

			logger.debug("SENT request time from (UTC) = " + requestTimeFrom);
			logger.debug("SENT request time to (UTC) = " + requestTimeTo);
			logger.debug("SENT request tic count = " + requestTicks);

			// Both ends are written as whole seconds.
			out.writeInt(IOHelpers.toSeconds(requestTimeFrom));
			out.writeInt(IOHelpers.toSeconds(requestTimeTo));

			if (tradesOnly)
			{
				String condition;

				// The count 3 matches the three name/value pairs written next.
				out.writeShort(3);

				IOHelpers.writeString(out, "NTICS");
				IOHelpers.writeString(out, String.valueOf(requestTicks));

				IOHelpers.writeString(out, "TRADESONLY");
				IOHelpers.writeString(out, "T");

				// An Integer minimum selects a size condition and any other number a value
				// condition. For example, a size of 500 is sent as >=500 wrapped in double quotes.
				Number size = getMinBlockTrade();
				if (size instanceof Integer)
				{
					condition = "SIZE";
					IOHelpers.writeString(out, condition);
					IOHelpers.writeString(out, "\">=" + size.intValue() + "\"");
				}
				else
				{
					condition = "VALUE";
					IOHelpers.writeString(out, condition);
					IOHelpers.writeString(out, "\">=" + size.doubleValue() + "\"");
				}
			}
			else
			{
				// Normal mode writes the tick count, then 1 or 0 for noHistoricalQuotes, then a
				// zero byte.
				out.writeInt(requestTicks);
				//	Don't send last Quotes
				out.writeByte(noHistoricalQuotes ? (byte) 1 : (byte) 0);
				out.writeByte(0);
			}
			out.flush();
		}
		catch (Exception e)
		{
			// A write failure surfaces as an unchecked PackagedException, and no packet is sent.
			throw new PackagedException(e);
		}

		session.sendPacket(byteArray.toByteArray());
	}

	public final void requestTicks(final int reqTickCount, final boolean clear)
	{
		// More ticks can be requested only in status 0, so calls made while downloading or in
		// error are dropped.
		if (getStatus() != 0)
		{
			return;
		}

		// The clear flag only takes effect in onTimeAndSales, which receives server-mode chunks.
		clearOnNextChunk = clear;

		// Loading mode asks the cache for more. Server mode sends a follow-up packet whose window
		// ends before the oldest tick.
		if (isLoading())
		{
			setState(1, "Downloading...");
			dataCache.requestData(this, reqTickCount);
		}
		else
		{
			sendSubscribeQuery(false, reqTickCount);
		}
	}

	public final void clearData()
	{
		requestTicks(1200, false);
	}

	public void setTotalTicsLimit(int limit)
	{
		// Trimming runs at once if the new limit is already reached. For example, a limit of 100
		// with 150 ticks held trims to 100 and notifies listeners.
		if (totalTicsLimit != limit)
		{
			this.totalTicsLimit = limit;

			if (isTotalTicsLimitReached())
			{
				trimToLimit();
				notifyListeners(0);
			}
		}
	}

	public boolean isTotalTicsLimitReached()
	{
		// Only applies in server mode. A limit of 0 or less never counts as reached.
		return !isLoading() && (totalTicsLimit > 0) && (totalTicsLimit <= (historicalData.size() + realTimeData.size()));
	}

	/**
	 * @return An {@link Integer} in block trade mode, or a {@link Double} in block trade value mode, or
	 *         <tt>null</tt> in tick mode
	 */
	public Number getMinBlockTrade()
	{
		return TimeSalesUtil.getBlockTradeMinimum(minBlockTradeText);
	}

	/** Restarts the requests; only for non-dynamic time and sales */
	public final void startRequests()
	{
		if (dynamic)
		{
			return;
		}

		// Resetting both ends to the same instant lets the next first request compute a new
		// window.
		requestTimeFrom = DateTime.getCurrentUTCTime();
		requestTimeTo = requestTimeFrom;
		refreshData();
	}

	/**
	 * The oldest history goes first, taken from the end of the newest-first list, then the oldest
	 * real-time ticks from the front. For example, with a limit of 100, 80 historical and 50
	 * real-time ticks lose 30 historical ticks. With no history and 120 real-time ticks, the first
	 * 20 are removed.
	 */
	private void trimToLimit()
	{
		// enforce total ticks limit--if any
		if (isLoading())
		{
			return;
		}

		if (isTotalTicsLimitReached())
		{
			// remove oldest (last element of the list)
			while ((totalTicsLimit < (historicalData.size() + realTimeData.size())) && (historicalData.size() > 0))
			{
				historicalData.remove(historicalData.size() - 1);
			}

			while ((totalTicsLimit < (realTimeData.size())) && (realTimeData.size() > 0))
			{
				realTimeData.remove(0);
			}
		}
	}

	/** @param data CHRONOLOGICALLY ordered list. Note that the appending will be reversed */
	private void addHistoricalTicks(List data)
	{
		// Reversing keeps historicalData newest first. Follow-up chunks end before the oldest
		// stored tick, so they land after it.
		for (int i = data.size() - 1; i >= 0; i--)
		{
			historicalData.add(data.get(i));
		}

		trimToLimit();
	}

	/** Appends a real-time tick if it is not older than the newest one */
	private void addRealTimeTick(TimeSalesData newTickData, boolean firstOccourence)
	{
		// Scans back from the newest tick for one at or before the new timestamp, and appends only
		// when that is the last element or the list is empty. For times 10, 20, 30, a tick at 30
		// is appended but one at 25 stops at index 1 and is not added.
		long timestamp = newTickData.getTimestamp();
		long oldTimestamp;
		int idx = realTimeData.size() - 1;
		TimeSalesData data;

		while (idx >= 0)
		{
			data = (TimeSalesData) realTimeData.get(idx);
			oldTimestamp = data.getTimestamp();

			if (oldTimestamp <= timestamp)
			{
				break;
			}

			idx--;
		}

		if (idx == realTimeData.size() - 1)
		{
			realTimeData.add(newTickData);
		}

		trimToLimit();
	}

	/**
	 * With loadingComplete set, the reference prices are rebuilt and every real-time tick is
	 * classified. Otherwise only the trailing run of ticks with range type -10 is classified.
	 */
	private void updateLastPrices(boolean loadingComplete)
	{
		TimeSalesData data;

		int lastTimeSales = realTimeData.size();

		// no need if it's empty
		if (lastTimeSales <= 0)
		{
			return;
		}

		int firstTradeLocation = lastTimeSales;

		// Reuses cachedPrices once a full set is known. Otherwise it scans the history for the
		// latest bid, ask and trade.
		if (loadingComplete)
		{
			if (cachedPrices != null)
			{
				lastPrices = cachedPrices;
			}
			else
			{
				lastPrices = new AskBidTradePrices(0, 0, 0);
				int historicalSize = historicalData.size();
				if (historicalSize > 0)
				{
					boolean bid = false, ask = false, trade = false;
					boolean blockOnly = requestData.isOnlyBlockTrades();

					// History is newest first, so the first tick of each type found is the latest
					// one.
					for (int i = 0; i < historicalSize; i++)
					{
						// stop loop when we will get all the data we need!
						if (trade && ((bid && ask) || blockOnly))
						{
							break;
						}

						data = (TimeSalesData) historicalData.get(i);

						switch (data.getTypeId())
						{
							case 0: // bid
								if (!bid)
								{
									bid = true;
									lastPrices.bid = data.getPrice();
								}
								break;
							case 1: // ask
								if (!ask)
								{
									ask = true;
									lastPrices.ask = data.getPrice();
								}
								break;
							case 2: // trade
								if (!trade)
								{
									trade = true;
									lastPrices.trade = data.getPrice();
								}
								break;
						} // switch
					} // for

					// A partial set is used now but not cached, so the next completion scans
					// again.
					if (trade && ((bid && ask) || blockOnly))
					{
						cachedPrices = lastPrices;
					}
				}
			}
			firstTradeLocation = 0;
		}
		else
		{
			// For example, with 10 ticks whose last 3 have range type -10, firstTradeLocation
			// drops to 7 and indexes 7 to 9 are classified.
			ListIterator iter = realTimeData.listIterator(lastTimeSales);

			// compute last location of trades, to avoid scanning everything again
			while (iter.hasPrevious())
			{
				data = (TimeSalesData) iter.previous();
				if (data.getRangeType() == -10)
				{
					firstTradeLocation--;
				}
				else
				{
					break;
				}
			}
		}

		// Nothing is classified when the newest tick is not of range type -10.
		if (firstTradeLocation < lastTimeSales)
		{
			ListIterator iter = realTimeData.listIterator(Math.max(0, firstTradeLocation));

			while (iter.hasNext())
			{
				data = (TimeSalesData) iter.next();
				TimeSalesUtil.classifyTrade(data, lastPrices);
			}
		}
	}

	private void notifyListeners(int numAdded)
	{
		// Newly added ticks are classified before listeners are told, so they read final
		// classifications.
		if (numAdded > 0)
		{
			updateLastPrices(false);
		}

		if (listeners != null)
		{
			// Null entries are skipped and a throwing listener is only logged.
			for (int i = 0; i < listeners.size(); i++)
			{
				try
				{
					TimeSalesListener l = (TimeSalesListener) listeners.get(i);

					if (l != null)
					{
						l.onDataAdded(numAdded);
					}
				}
				catch (Exception e)
				{
					logger.error("", e);
				}
			}
		}
	}

	private void notifyListenersReset()
	{
		if (listeners != null)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				try
				{
					TimeSalesListener l = (TimeSalesListener) listeners.get(i);

					if (l != null)
					{
						l.onDataCleared();
					}
				}
				catch (Exception e)
				{
					logger.error("", e);
				}
			}
		}
	}

	// -----------------------
	// ActiveRecordListener
	// -----------------------

	public void onFieldsChanged(ActiveRecord record, ActiveField[] fields)
	{
		// Non-dynamic series ignore live updates, including high/low tracking.
		if (!dynamic)
		{
			return;
		}

		int added = 0;
		int requiredStatus;
		DateTime now;

		// Update High/Low trackers
		updateHighLowPrices(record, fields);

		// High/low tracking above runs even when the update adds no tick.
		requiredStatus = record.readIntField(StandardActiveFields.status1);
		int legacyStatus = record.readIntField(StandardActiveFields.status6);

		// Bit 2 of status6 marks formT. Bits 8, 2 or 1 of status6 mark a trade, and failing those,
		// status1 with bit 2 set and bit 1 clear does. For example, status6 0 with status1 2 is a
		// trade, but status1 3 is not. Bits 0x10 and 0x20 mark bid and ask.
		boolean formT = (legacyStatus & 2) != 0;
		boolean hasTrade = (legacyStatus & 8) != 0 || formT || (legacyStatus & 1) != 0;
		if (!hasTrade)
		{
			hasTrade = (requiredStatus & 2) != 0 && (requiredStatus & 1) == 0;
		}
		boolean hasBid = (legacyStatus & 0x10) != 0;
		boolean hasAsk = (legacyStatus & 0x20) != 0;

		boolean printLog = logger.isTraceEnabled();

		if (printLog)
		{
			logger.trace("* New Time&Sales update for " + symbol + " (Trade: " + hasTrade + "; FormTStatus: " + ((legacyStatus & 2) != 0) + "; Bid: " + hasBid + "; Ask: " + hasAsk
				+ ")");
		}

		int len = fields.length;
		ActiveField field;
		boolean changedBid = false;
		boolean changedAsk = false;
		boolean headlineUpdate = false;

		// A reserved field ends the whole update at once. The bid/ask change flags decide forex
		// quote ticks and also keep an update from being aborted below.
		for (int i = 0; i < len; i++)
		{
			field = fields[i];
			if (printLog)
			{
				logger.trace("*  " + field.getName() + "=" + record.readField(field));
			}

			// reserved fields end the update without adding any tick
			if (field == StandardActiveFields.reserved || field == StandardActiveFields.reservedAp)
			{
				return;
			}
			else if (field == StandardActiveFields.bid)
			{
				changedBid = true;
			}
			else if (field == StandardActiveFields.ask)
			{
				changedAsk = true;
			}
			else if (field == StandardActiveFields.bidSize)
			{
				changedBid = true;
			}
			else if (field == StandardActiveFields.askSize)
			{
				changedAsk = true;
			}
			else if (field == StandardActiveFields.bidExchange)
			{
				changedBid = true;
			}
			else if (field == StandardActiveFields.askExchange)
			{
				changedAsk = true;
			}
			else if (field == StandardActiveFields.headlineCount)
			{
				headlineUpdate = true;
			}
		}

		if (printLog)
		{
			logger.trace("* Ene of update for " + symbol + " (Trade: " + hasTrade + "; FormT: " + formT + "; FormTStatus: " + ((legacyStatus & 2) != 0) + "; Bid: " + hasBid
				+ "; Ask: " + hasAsk + ")");
		}

		// headline updates add no ticks
		if (headlineUpdate)
		{
			return;
		}

		// no data added, abort
		if (!hasTrade && !hasBid && !hasAsk && !changedBid && !changedAsk)
		{
			return;
		}

		// Every tick built from one update uses the record's time field as both of its times.
		now = (DateTime) record.readField(StandardActiveFields.time);

		BarData tradeData = null;
		BarData bidData = null;
		BarData askData = null;

		// Forex symbols never produce a trade tick.
		if (hasTrade && !forexSymbol)
		{
			int tradeShares = record.readIntField(StandardActiveFields.tradeSize);
			int sequenceNumber;
			double tradePrice = Double.NaN;

			// formT trades take the extended-hours price and fall back to the last price when it
			// is NaN. If both are NaN, no trade tick is built.
			if (formT)
			{
				tradePrice = record.readDoubleField(StandardActiveFields.extHours);
			}

			if (Double.isNaN(tradePrice))
			{
				tradePrice = record.readDoubleField(StandardActiveFields.last);
			}
			String exchange = (String) record.readField(StandardActiveFields.tradeExchange);

			if (!Double.isNaN(tradePrice))
			{
				byte[] bytes;
				if (formT)
				{
					bytes = readBytes(record, StandardActiveFields.formTQ1, StandardActiveFields.formTQ2,
						StandardActiveFields.formTQ3, StandardActiveFields.formTQ4);

					// Missing sequence numbers are drawn from the session counter.
					sequenceNumber = readSequenceField(record, StandardActiveFields.formTSeqNum);
				}
				else
				{
					bytes = readBytes(record, StandardActiveFields.lastQ1, StandardActiveFields.lastQ2, StandardActiveFields.lastQ3,
						StandardActiveFields.lastQ4);
					sequenceNumber = readSequenceField(record, StandardActiveFields.lastSeqNum);
				}

				tradeData = new BarData(now, now, tradePrice, tradeShares, exchange, sequenceNumber, 1, bytes);
			}
		}

		// One session sequence number is drawn per update. It is the default for bid and ask ticks
		// whose own sequence field is 0 or missing.
		int sequenceNumber = session.getNextTimeSalesSequenceNumber();
		// Forex quotes follow the changed fields and carry size 0. Other symbols follow the status
		// bits and read their sizes.
		if (forexSymbol)
		{
			if (changedBid)
			{
				String exchange;

				exchange = (String) record.readField(StandardActiveFields.bidExchange);
				double bid = record.readDoubleField(StandardActiveFields.bid);
				int bidSequence = readIntFieldOrDefault(record, StandardActiveFields.bidSeqNum, sequenceNumber);
				byte[] quotes = readBytes(record, StandardActiveFields.bidQ1, StandardActiveFields.bidQ2,
					StandardActiveFields.bidQ3, StandardActiveFields.bidQ4);
				bidData = new BarData(now, now, bid, 0L, 0.0, exchange, (byte) 0, bidSequence, 0,
					quotes);
			}

			if (changedAsk)
			{
				String exchange;

				exchange = (String) record.readField(StandardActiveFields.askExchange);
				double ask = record.readDoubleField(StandardActiveFields.ask);
				int askSequence = readIntFieldOrDefault(record, StandardActiveFields.askSeqNum, sequenceNumber);
				byte[] quotes = readBytes(record, StandardActiveFields.askQ1, StandardActiveFields.askQ2,
					StandardActiveFields.askQ3, StandardActiveFields.askQ4);
				askData = new BarData(now, now, ask, 0L, 0.0, exchange, (byte) 1, askSequence, 0,
					quotes);
			}
		}
		else if (!dollarSymbol) // Don't process dollar indices
		{
			if (hasBid)
			{
				double bid = record.readDoubleField(StandardActiveFields.bid);
				int bidSize = record.readIntField(StandardActiveFields.bidSize);
				String exchange = (String) record.readField(StandardActiveFields.bidExchange);
				int bidSequence = readIntFieldOrDefault(record, StandardActiveFields.bidSeqNum, sequenceNumber);
				byte[] quotes = readBytes(record, StandardActiveFields.bidQ1, StandardActiveFields.bidQ2,
					StandardActiveFields.bidQ3, StandardActiveFields.bidQ4);
				bidData = new BarData(now, now, bid, bidSize, 0.0, exchange, (byte) 0,
					bidSequence, 0, quotes);
			}

			if (hasAsk)
			{
				double ask = record.readDoubleField(StandardActiveFields.ask);
				int askSize = record.readIntField(StandardActiveFields.askSize);
				String exchange = (String) record.readField(StandardActiveFields.askExchange);
				int askSequence = readIntFieldOrDefault(record, StandardActiveFields.askSeqNum, sequenceNumber);
				byte[] quotes = readBytes(record, StandardActiveFields.askQ1, StandardActiveFields.askQ2,
					StandardActiveFields.askQ3, StandardActiveFields.askQ4);
				askData = new BarData(now, now, ask, askSize, 0.0, exchange, (byte) 1,
					askSequence, 0, quotes);
			}
		}

		TimeSalesData tsData;

		if (tradeData != null)
		{
			// Ticks are added in the order trade, bid, ask, and added counts those built so
			// listeners learn how many arrived.
			TimeSalesData trade = tsData = new TimeSalesData(minBlockTradeText, // for block trade classification
				tradeData, displayTimeType, timeZoneOffset, formatDef.getFormatDefinition(), symbolInfo);
			added++;

			// for Non-Forex last data, extract buyer and seller IDs for classification.
			Object tempValue = record.readField(StandardActiveFields.buyerId);

			trade.setBuyerID(tempValue != null ? tempValue.toString() : null);
			tempValue = record.readField(StandardActiveFields.sellerId);
			trade.setSellerID(tempValue != null ? tempValue.toString() : null);

			addRealTimeTick(tsData, false);
		}

		if (bidData != null)
		{
			tsData = new TimeSalesData(minBlockTradeText, // for block trade classification
				bidData, displayTimeType, timeZoneOffset, formatDef.getFormatDefinition(), symbolInfo);
			addRealTimeTick(tsData, false);
			added++;
		}

		if (askData != null)
		{
			tsData = new TimeSalesData(minBlockTradeText, // for block trade classification
				askData, displayTimeType, timeZoneOffset, formatDef.getFormatDefinition(), symbolInfo);
			addRealTimeTick(tsData, false);
			added++;
		}

		// Listeners are notified only when at least one tick was built.
		if (added != 0)
		{
			notifyListeners(added);
		}
	}

	/**
	 * Fills the first four entries from the four qualifier fields. The last two stay zero.
	 */
	private byte[] readBytes(ActiveRecord record, ActiveField f1, ActiveField f2, ActiveField f3, ActiveField f4)
	{
		byte[] out = new byte[6];

		out[0] = readByteField(record, f1);
		out[1] = readByteField(record, f2);
		out[2] = readByteField(record, f3);
		out[3] = readByteField(record, f4);

		return out;
	}

	private static byte readByteField(ActiveRecord record, ActiveField f)
	{
		Object tempValue;

		// A missing field reads as 0. Otherwise the value must be a Byte.
		if ((tempValue = record.readField(f)) == null)
		{
			return 0;
		}

		return ((Byte) tempValue).byteValue();
	}

	/**
	 * A value of 0 or Integer.MIN_VALUE is replaced by the next session sequence number, which
	 * advances the session counter.
	 */
	private int readSequenceField(ActiveRecord record, ActiveField f)
	{
		int sequenceNumber = record.readIntField(f);

		if (sequenceNumber == 0 || sequenceNumber == Integer.MIN_VALUE)
		{
			return session.getNextTimeSalesSequenceNumber();
		}

		return sequenceNumber;
	}

	private static int readIntFieldOrDefault(ActiveRecord record, ActiveField f, int defaultValue)
	{
		int detectedValue;

		// Same test as readSequenceField, but with a caller-supplied default, so no counter is
		// consumed here.
		if ((detectedValue = record.readIntField(f)) == 0 || detectedValue == Integer.MIN_VALUE)
		{
			return defaultValue;
		}

		return detectedValue;
	}

	// --------------------------------------------------
	// implementation of ErgonomicNameListener
	// --------------------------------------------------

	public void onErgonomicNameChanged(ErgonomicName source)
	{
		notifyListeners(0);
	}

	// --------------------------------------------------
	// implementation of FormatDefinitionUpdateListener
	// --------------------------------------------------

	public final void onFormatDefinitionUpdated(LiveFormatDef source)
	{
		// Disposes this object's copy, keeps a clone of the updated source, then reformats every
		// tick.
		formatDef.dispose();
		formatDef = (LiveFormatDef) source.clone();

		reapplyFormat();
	}

	// --------------------------------------------------
	// implementation of TimeZoneOffsetListener
	// --------------------------------------------------

	public void onTimeZoneOffsetChanged(TimeZoneOffset source)
	{
		// The old offset copy is disposed and replaced by a clone. The restart clears all ticks
		// and retries any request that was waiting for a start time.
		timeZoneOffset.dispose();
		timeZoneOffset = (TimeZoneOffset) source.clone();

		hasStartTime = true;
		refreshData();
	}

	// ------------------------
	// CommunicationEventsAdapter
	// ------------------------

	/** Subscribes to quote mapping updates while connected. */
	private void subscribeMapping()
	{
		// Provider id 1 matches the one removed in dispose.
		if (session.isConnected())
		{
			MappingSession mappingSession = (MappingSession) session.getFacet(MappingSession.class);
			MappingProvider mappingProvider = mappingSession.getMappingProviderFor(1);

			mappingProvider.addListener(this);
		}
	}

	@Override
	public void onConnected()
	{
		// A reconnect restarts the whole query from scratch.
		subscribeMapping();
		refreshData();
	}

	@Override
	public void onDisconnected()
	{
		// quotesReady is cleared, so after a reconnect the request waits at status 1 until
		// onQuotesSnapshot re-reads the delay and refreshes again.
		setState(3, "OK");
		if ((activeRecord != null) && (dynamic))
		{
			unsubscribeActiveRecord();
		}
		quotesReady = false;
	}

	/** Gets the minBlockTrade and offset minutes out of the fields. */
	@Override
	public void onQuotesSnapshot(SnapshotData snapshot)
	{
		// Only the first snapshot for this exact symbol after readiness was lost is used.
		if ((!quotesReady) && (symbol.equals(snapshot.symbol)))
		{
			offsetMinutes = activeRecord.readIntField(StandardActiveFields.minutesDelayed);

			minBlockTradeText = (String) activeRecord.readField(StandardActiveFields.exchange);
			quotesReady = true;
			refreshData();
		}
	}

	@Override
	public void onQuotesError(String symbol, String error)
	{
		// An error for this symbol sets status 2.
		if (symbol.equals(this.symbol))
		{
			setState(2, error);
		}
	}

	@Override
	public void onTimeAndSales(int clientDataId, String symbol, BarData[] tickBars, boolean moreData)
	{
		// only process our chunks!
		if (this.clientDataId != clientDataId)
		{
			return;
		}

		// Clear history data list if flag is set
		if (clearOnNextChunk)
		{
			// Clearing happens only here, on the first matching chunk after requestTicks asked for
			// it.
			historicalData.clear();
			clearOnNextChunk = false;
		}

		boolean printLog = logger.isTraceEnabled();

		//	moreData is false, even if no data comes with this
		if (tickBars.length > 0)
		{
			BarData barData;

			// tickBars is walked from last to first, so rawData is built in the chronological
			// order that addHistoricalTicks expects.
			int count = tickBars.length - 1;
			int barIndex;
			DateTime barTime;
			long barQ;
			long prevQ = 0;

			if (printLog)
			{
				logger.trace("first bar time = " + tickBars[0].sessionDate);
				logger.trace("last bar time = " + tickBars[count].sessionDate);
			}

			// Reverse the array
			List rawData = new ArrayList(tickBars.length);
			BarData prevBarData = null;

			for (int i = 0; i < tickBars.length; i++)
			{
				barIndex = count - i;
				barData = tickBars[barIndex];
				barTime = barData.sessionDate;
				barQ = barTime.millis;

				logger.trace("barQ = " + barQ);

				// keep tick times strictly increasing
				if (prevBarData != null && barQ <= prevQ)
				{
					// prevQ only advances when a bar is more than 50 ms later. With prevQ at 1000
					// and a bar at 1030, prevQ stays 1000. A following bar at exactly 1000 is then
					// moved to 1031, one millisecond after the previous bar. An earlier bar is
					// logged and asserted.
					if (barQ < prevQ)
					{
						logger.error("barQ = " + barQ + "; prevQ = " + prevQ);
						Debug.assertTrue(false);
					}
					else
					{
						// The bar's own date is changed in place, which is why the trace after the
						// loop shows adjusted times.
						barData.sessionDate.setTo((prevBarData.sessionDate.millis) + 1);
					}
				}
				// Only compare by 50ms
				else if (barQ > prevQ + 50)
				{
					prevQ = barQ;
				}

				rawData.add(new TimeSalesData(minBlockTradeText, // for block trade classification
					barData, displayTimeType, timeZoneOffset, formatDef.getFormatDefinition(), symbolInfo));

				prevBarData = barData;
			}

			if (printLog)
			{
				logger.trace("first bar adjusted time = " + tickBars[0].sessionDate);
				logger.trace("last bar adjusted time = " + tickBars[count].sessionDate);
			}

			// Notifying with 0 makes listeners redraw without reclassifying trades.
			addHistoricalTicks(rawData);

			notifyListeners(0);
		}
		else
		{
			// An empty chunk marks the history as complete.
			historicalComplete = true;
		}

		if (printLog)
		{
			logger.trace("** Tick chunk count: " + tickBars.length + "; hasmoredata = " + moreData);
			logger.trace("** Total Tick count: " + historicalData.size());
			TimeSalesData minTimeSales = null;
			if (historicalData.size() > 0)
			{
				minTimeSales = (TimeSalesData) historicalData.get(historicalData.size() - 1);
			}
			logger.trace("** My oldest tick: " + ((minTimeSales != null) ? minTimeSales.getDateTime() : "null"));
		}
		// While more chunks are due, status stays 1.
		if (moreData)
		{
			return;
		}

		// no more data
		setState(0, "OK.");
	}

	public void addStatusListener(StatusListener listener)
	{
		// A listener learns the current status immediately. Duplicates are not checked, so adding
		// twice delivers changes twice.
		Debug.requireTrue((listener != null));

		statusListeners.add(listener);
		listener.onStatusSet(this, status);
	}

	public void removeStatusListener(StatusListener listener)
	{
		// The listener must be registered. It is told the current status as it leaves.
		Debug.requireTrue(statusListeners.contains(listener));

		statusListeners.remove(listener);
		listener.onStatusCleared(this, status);
	}

	public int getStatus()
	{
		return status;
	}

	public OpinionInfoListener getStatusDescription()
	{
		return statusDescription;
	}

	// --------------------------------------------------
	// Interface TimeSalesProvider
	// --------------------------------------------------

	public int getCount()
	{
		return historicalData.size() + realTimeData.size();
	}

	public TimeSalesInfo getTimeSalesData(int currentRow)
	{
		// Rows run oldest first across both lists. With 3 historical and 2 real-time ticks, row 0
		// is historical index 2, row 2 is index 0, row 3 is real-time index 0, and row 5 returns
		// null.
		int hStart = historicalData.size();

		// illegal row. return null
		if ((currentRow < 0) || (currentRow >= (getCount())))
		{

			return null;
		}
		else if (currentRow < hStart)
		{
			// historical data is stored newest first, but rows start with the oldest tick
			return (TimeSalesInfo) historicalData.get(hStart - 1 - currentRow);
		}
		else
		{
			// rows start off at historical data count!
			return (TimeSalesInfo) realTimeData.get(currentRow - hStart);
		}
	}

	public int getRealTimeCount()
	{
		return realTimeData.size();
	}

	/**
	 * Uses raw list order, oldest first.
	 */
	public TimeSalesInfo getRealTimeData(int row)
	{
		return (TimeSalesInfo) realTimeData.get(row);
	}

	public int getHistoricalCount()
	{
		return historicalData.size();
	}

	public TimeSalesInfo getHistoricalData(int row)
	{
		// Uses raw list order, newest first.
		return (TimeSalesInfo) historicalData.get(row);
	}

	public boolean isHistoricalDataComplete()
	{
		return historicalComplete;
	}

	/** @return the oldest time and sales data */
	public TimeSalesInfo getFirstDownloadedTimeSalesData()
	{
		if (historicalData.size() > 0)
		{
			return (TimeSalesData) historicalData.get(historicalData.size() - 1);
		}
		else if (realTimeData.size() > 0)
		{
			return (TimeSalesData) realTimeData.get(0);
		}

		return null;
	}

	// --------------------------------------------------
	// SymbolInfoListener
	// --------------------------------------------------
	public void onSymbolInfoChanged()
	{
		logger.info("TS: Symbol Info changed");
		// The listener is removed first, so only the first symbol-info change is handled. An
		// invalid result sets status 2.
		symbolInfo.removeListener(this);

		if (!symbolInfo.isSymbolInfoValid())
		{
			setState(2, "Symbol Info not valid!");
			return;
		}

		refreshData();
	}

	public final void onLoadStateChanged(boolean loadingComplete)
	{
		// This is a cache callback. Status returns to 0 only when loading is complete.
		historicalComplete = loadingComplete;

		// classify real-time ticks once historical prices are known
		if (dynamic && (cachedPrices == null))
		{
			updateLastPrices(true);
		}

		// Listeners redraw in every case, including while loading continues.
		notifyListeners(0);
		if (historicalComplete)
		{
			setState(0, "OK.");
		}
	}

	public final void onCacheAppended()
	{
		// An append ends the download state, even if the cache still reports the data as
		// incomplete.
		historicalComplete = dataCache.isDataComplete(this);
		setState(0, "OK.");
	}

	public final void onCacheReset()
	{
		setState(1, "Downloading...");
	}

	// Status Listener
	public final void onStatusSet(StatusSource source, int status)
	{
		logger.info("MCTimeSales (" + symbol + ") connected to source!");
	}

	public final void onStatusCleared(StatusSource source, int newStatus)
	{
		logger.info("MCTimeSales (" + symbol + ") disconnected from source!");
	}

	public final void onStatusChanged(StatusSource source, int oldVal, int newVal)
	{
		// The source's status is mirrored only when it becomes 3 or 2, or when it returns to 0
		// while this series is in 3. For example, a source changing to 1 is ignored.
		if ((newVal == 3) || newVal == 2 || ((newVal == 0) && (status == 3)))
		{
			setState(newVal, source.getStatusDescription().toString());
		}
	}

	public final void onMappingUpdated(int activeRecordId)
	{
		// Mapping id 0 makes listeners drop their rows. The stored ticks are left as they are.
		if (activeRecordId == 0)
		{
			notifyListenersReset();
		}
	}

	// ----------------------------------------
	// Class specific functionality dealing
	// with real-time Hi/Lows computations.
	// ----------------------------------------

	/** Bootstraps date and High/Low data */
	private void requestStandardFields()
	{
		// Passes the fields as if they had changed, so updateHighLowPrices reads their current
		// values.
		updateHighLowPrices(activeRecord, new ActiveField[] { StandardActiveFields.tradingDay, StandardActiveFields.gmtOffset, StandardActiveFields.high, StandardActiveFields.low, StandardActiveFields.actual52wkHigh, StandardActiveFields.actual52wkLow });
	}

	/**
	 * Tracks the session date, High/Low and 52wk High/Low values from the changed fields.
	 */
	private void updateHighLowPrices(ActiveRecord record, ActiveField[] changedFields)
	{
		ActiveField field;
		int fLen = changedFields.length;

		for (int i = 0; i < fLen; i++)
		{
			field = changedFields[i];
			// Either field refreshes the session date. A valid trading day is used as given.
			// Otherwise today's UTC midnight is shifted by the gmtOffset minutes, so -300 gives
			// midnight minus five hours. If neither is available the date becomes null.
			if (field == StandardActiveFields.tradingDay || field == StandardActiveFields.gmtOffset)
			{
				// take from record!
				DateTime temp;
				if ((((temp = (DateTime) record.readField(StandardActiveFields.tradingDay)) != null) && (temp.isValid())))
				{
					sessionDate = temp;
				}
				else
				{
					int gmtOffset;
					if ((gmtOffset = activeRecord.readIntField(StandardActiveFields.gmtOffset)) != Integer.MIN_VALUE)
					{
						DateTime nowGMTTime = DateTime.getCurrentUTCTime();
						nowGMTTime.truncateToDay(); // GMT
						// shift the GMT day start by the symbol's offset
						sessionDate = new DateTime(nowGMTTime.millis + gmtOffset * 60 * 1000);
					}
					else
					{
						sessionDate = null;
					}
				}
			}
			else if (field == StandardActiveFields.high)
			{
				high = record.readDoubleField(StandardActiveFields.high);
			}
			else if (field == StandardActiveFields.low)
			{
				low = record.readDoubleField(StandardActiveFields.low);
			}
			else if (field == StandardActiveFields.actual52wkHigh)
			{
				high52 = record.readDoubleField(StandardActiveFields.actual52wkHigh);
			}
			else if (field == StandardActiveFields.actual52wkLow)
			{
				low52 = record.readDoubleField(StandardActiveFields.actual52wkLow);
			}
		}
	}

	/**
	 * Classifies a tick price as a 52wk High/Low, or as a session High/Low for ticks of the current session.
	 */
	public final TimeSalesProvider.HighLowPrice getHighLowPrice(DateTime time, double value)
	{
		// An invalid time or price returns null.
		if (time.isValid() && Price.isValid(value))
		{
			// session data requested again, in case it is still missing
			if ((sessionDate == null) || (!sessionDate.isValid()))
			{
				requestStandardFields();
			}

			// Exact double equality is used, and 52-week extremes are checked first. A price equal
			// to both high52 and the session high returns HIGH52.
			if (high52 == value)
			{
				return TimeSalesProvider.HighLowPrice.HIGH52;
			}

			if (low52 == value)
			{
				return TimeSalesProvider.HighLowPrice.LOW52;
			}

			// Session extremes apply only to ticks at or after the session start.
			if ((sessionDate != null) && (sessionDate.isValid()) && (time.millis >= sessionDate.millis))
			{
				if (high == value)
				{
					return TimeSalesProvider.HighLowPrice.HIGH;
				}

				if (low == value)
				{
					return TimeSalesProvider.HighLowPrice.LOW;
				}
			}
		}

		return null;
	}
}
