package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoListener;
import com.lanvofen.jmaf.symbolinfo.SymbolInfoProvider;
import com.lanvofen.jmaf.timesales.AskBidTradePrices;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.livecharts.runtime.LCStateChangeListener;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.LocalFileManager;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.SynchronizedTimer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * This class stores Time&Sales data for one symbol.
 * Time&Sales data is stored in two files: an index file and a data file. Index file contains TS blocks mapping
 * (i.e. index).  TS blocks are created when new data is downloaded and appended to the cache. Each time&sale record
 * contains datetime stamp. Index file contains min and max datetime stamp of block. Data file contains actual TS records.
 * Data file is appended with each new downloaded portion of TS data. Index file is updated accordingly.
 * TS data file can be opened in random access mode, i.e. necessary records are located by scanning the index file first
 * (binary search) to find block where target records could be located.
 * One instance of this class is shared by all the clients of a symbol.
 * This instance uses reference count to manage its life time.  When no-one uses this cache, references to this object are
 * removed from memory.
 * This class also keeps several recently accessed blocks data in memory.
 */
public class TimeSalesDataCache extends CommunicationEventsAdapter
implements FormatDefinitionUpdateListener, TimeZoneOffsetListener,
	SymbolInfoListener, LCStateChangeListener, Serializable {

	/**
	 * Defines serialization compatibility.
	 */
	private static final long serialVersionUID = 7267400008788605374L;

	private static final Logger logger = Logger.getLogger(TimeSalesDataCache.class);

	/**
	 * Set once by the first getInstance, which also cleans stale files.
	 */
	private static boolean initialized = false;
	private static Map instances = new HashMap();
	/**
	 * When true, release2 delays removal of unused instances by 1 s.
	 */
	private static boolean waitBeforeRemovingInstance = true;

	/**
	 * Holds a value of property symbolName.
	 */
	private String symbolName;

	private boolean extendedHours;

	// Holds end time (TS event timestamp) of the first entry in the index list of cache.
	private long firstEntryEndTime = -1;

	// Holds start time (TS event timestamp) of the last entry in the index list of cache.
	private long lastEntryStartTime = -1;

	/**
	 * Newest tick time of entry 0, the latest record in the cache. It is -1 while the cache is
	 * empty.
	 */
	private long firstTickTime = -1;

	// An index list mapping TS data in cache;
	// Contains IndexEntry objects.
	private List indexEntryList;

	// IndexEntry object of the latest cache block in the index list.
	private IndexEntry lastBlockEntry;

	// Total number of records stored in cache.
	private int totalNumberOfRecords = 0;

	// Holds total size of all the TS downloaded (cache data file size in bytes).
	private long fileSize = 0;

	private transient File dataFile;

	private transient File indexFile;

	// Reference count set by the clients of this cache.
	private transient int referenceCount;

	// Holds cache block index of the cached TS block, recently read from disk.
	private transient int currentBlockIndex;

	/**
	 * Holds value of property recentBlocks, i.e. blocks of TS data recently read from cache data file.
	 */
	private transient List recentBlocks;

	private transient Map listenerLists;

	// List of DownloadContext objects.
	// Used to queue TS download requests.
	private transient List downloadQueue;

	/**
	 * Holds value of property session.
	 */
	private transient McSession session;

	/**
	 * Holds an ActiveRecord for the symbol.
	 */
	private transient ActiveRecord activeRecord;

	/**
	 * Holds TimeZoneOffset object associated with a chart symbol.
	 */
	private transient TimeZoneOffset timeZoneOffset;

	/**
	 * Holds LiveFormatDef object for the chart symbol.
	 */
	private transient LiveFormatDef liveFormatDef;

	private transient boolean timeZoneReady = false;

	private transient boolean symbolInfoReady = false;
	/**
	 * Holds the number of minutes by which data is delayed on the server;
	 */
	private transient int cacheMinutes;

	/**
	 * Holds time zone number.
	 */
	private transient int timeZone;

	private transient boolean disposed = false;

	private transient SymbolInfoProvider symbolInfo;

	private transient String symbolExchange;

	private static String formatTime(long time) {
		if (time < 0) {
			return "" + time;
		} else {
			return (new DateTime(time)).toString();
		}
	}

	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("TimeSalesDataCache(").append(symbolName).append(") {").append("\n");
		sb.append(" firstEntryEndTime: ").append(formatTime(firstEntryEndTime)).append(";\n");
		sb.append(" lastEntryStartTime: ").append(formatTime(lastEntryStartTime)).append(";\n");
		sb.append(" firstTickTime: ").append(formatTime(firstTickTime)).append(";\n");
		sb.append(" totalNumberOfRecords: ").append(totalNumberOfRecords).append(";\n");
		sb.append(" fileSize: ").append(fileSize).append(";\n");
		sb.append(" indexEntryList.size(): ").append(indexEntryList.size()).append(";\n");
		sb.append(" indexEntryList: ").append("\n");

		final int size = indexEntryList.size();

		for (int i = 0;i < size;i++) {
			sb.append("   ").append(indexEntryList.get(i)).append("\n");
		}

		sb.append("}\n");

		for (final Iterator iterator = listenerLists.keySet().iterator();iterator.hasNext();) {
			final TimeSalesDataCacheListener tscl = (TimeSalesDataCacheListener)iterator.next();

			sb.append(listenerLists.get(tscl));
		}

		return sb.toString();
	}

	/**
	 * Deletes old and unused TS cache files. Deletes TS cache files if they are more then 20 MB in size.
	 */
	public static void cleanUpFiles() {
		try {
			deleteStaleFiles();
		} catch (final Exception exc) {
			logger.error("", exc);
		}
	}

	/**
	 * Sets waitBeforeRemovingInstance member.
	 */
	public static void setWaitBeforeRemovingInstance(final boolean _waitBeforeRemovingInstance) {
		waitBeforeRemovingInstance = _waitBeforeRemovingInstance;
	}

	private static void deleteStaleFiles() {
		final long now = System.currentTimeMillis();

		final File dir = LocalFileManager.getTimeSalesDataFolder();
		final File[] fileList = dir.listFiles();

		// Delete unused files

		for (int i = 0,length = fileList.length;i < length;i++) {
			final File file = fileList[i];

			// Any file untouched for 24 hours is removed, whether index or data.
			if (now - file.lastModified() > 24 * 60 * 60 * 1000) {
				if (!file.delete()) {
					logger.warn("Failed to delete " + file);
				}
			} else {
				// 20 MB is 20,971,520 bytes. When a data file exceeds it, its matching index file
				// is removed too.
				final long MAX_SIZE = 20 * 1024 * 1024;

				if (file.length() > MAX_SIZE) {
					if (!file.delete()) {
						logger.warn("Failed to delete " + file);
					}

					final String dataPath = file.getPath();
					final int i2 = dataPath.indexOf(".dat");

					if (i2 != -1) {
						final String idxPath = dataPath.substring(0, i2) + ".idx";
						final File idxFile = new File(idxPath);

						if (!idxFile.delete()) {
							logger.warn("Failed to delete " + idxFile);
						}
					}
				}
			}
		}
	}

	// Constructrs a new instance of TimeSalesDataCache.
	private TimeSalesDataCache(final String symbolName, final boolean extendedHours) {
		this.symbolName = symbolName;
		this.extendedHours = extendedHours;

		indexEntryList = new ArrayList();
	}

	/**
	 * Returns the shared instance of TimeSalesDataCache for the symbol, creating it if necessary.
	 */
	public static TimeSalesDataCache getInstance(final McSession session, final String symbolName,
		final boolean extendedHours) {
		if (!initialized) {
			if (!initialized) {
				try {
					deleteStaleFiles();

					initialized = true;

					waitBeforeRemovingInstance = true;
				} catch (final Exception exc) {
					logger.error("", exc);
				}
			}
		}

		// The key encodes the symbol for use in a file name and keeps regular and extended-hours
		// data apart.
		final String cacheName = buildCacheKey(symbolName, extendedHours);
		final TimeSalesDataCache cache = (TimeSalesDataCache)instances.get(cacheName);

		if (cache != null) {
			return cache.acquire();
		} else {
			final File dir = LocalFileManager.getTimeSalesDataFolder();
			final File indexFile = new File(dir.getPath() + File.separator + cacheName + ".idx");
			final File dataFile = new File(dir.getPath() + File.separator + cacheName + ".dat");
			TimeSalesDataCache cache2;

			if ((cache2 = loadCache(indexFile, dataFile, symbolName)) == null) {
				cache2 = new TimeSalesDataCache(symbolName, extendedHours);
			}

			// Transient state is not restored by deserialization, so it is set up here for both
			// loaded and new caches.
			cache2.referenceCount = 1;
			cache2.indexFile = indexFile;
			cache2.dataFile = dataFile;
			cache2.recentBlocks = new ArrayList();
			cache2.currentBlockIndex = -1;
			cache2.listenerLists = new HashMap();
			cache2.downloadQueue = new ArrayList();
			cache2.session = session;

			final SymbolPropertiesSession sps = (SymbolPropertiesSession)session
				.getFacet(SymbolPropertiesSession.class);
			final RawSymbolName rawSymbolName = new RawSymbolName(cache2.symbolName);
			cache2.activeRecord =
				((ActiveRecordSession)session.getFacet(ActiveRecordSession.class))
					.getActiveRecordFor(rawSymbolName);
			cache2.timeZoneOffset = sps.getTimeZoneOffsetFor(rawSymbolName);
			cache2.timeZoneOffset.addTimeZoneOffsetListener(cache2);
			cache2.symbolInfo = session.getSymbolInfoFor(cache2.symbolName);
			cache2.symbolInfo.addListener(cache2);
			cache2.timeZone = LiveChartState.getInstance().getTimeZone();
			cache2.liveFormatDef = sps.getFormatDefinitionFor(rawSymbolName);
			cache2.liveFormatDef.addFormatDefinitionUpdateListener(cache2);
			// Integer.MIN_VALUE means the field is not yet available. Readiness is then set later
			// by the listener callbacks.
			cache2.timeZoneReady =
				cache2.activeRecord.readIntField(StandardActiveFields.gmtOffset) != Integer.MIN_VALUE;
			cache2.cacheMinutes =
				cache2.activeRecord.readIntField(StandardActiveFields.minutesDelayed);
			cache2.symbolInfoReady = cache2.cacheMinutes != Integer.MIN_VALUE;
			// A negative delay is treated as none.
			if (cache2.cacheMinutes < 0) {
				cache2.cacheMinutes = 0;
			}

			cache2.symbolExchange =
				(String)cache2.activeRecord.readField(StandardActiveFields.exchange);

			cache2.disposed = false;

			instances.put(cacheName, cache2);

			session.addCommunicationListener(cache2);
			LiveChartState.getInstance().addListener(cache2);

			return cache2;
		}
	}

	private static TimeSalesDataCache loadCache(final File indexFile, final File dataFile,
		final String symbolName) {
		TimeSalesDataCache cache = null;

		if (indexFile.exists() && dataFile.exists()) {
			try {
				cache = (TimeSalesDataCache)LocalFileManager.loadObject(indexFile);

				logger.debug("TimeSalesDataCache deserialized");

				// The stored fileSize must equal the data file length. Otherwise the index no
				// longer describes the data and the cache is discarded.
				if (cache.fileSize == dataFile.length()) {
					boolean continuousEntriesStarted = false;

					int continuousRecords = 0;
					int continuousEntries = 0;

					final List entryList = cache.indexEntryList;

					for (final Iterator iterator = entryList.iterator();iterator.hasNext();) {
						final IndexEntry entry = (IndexEntry)iterator.next();

						if ((entry.continueFromPrev != continuousEntriesStarted)
							|| (entry.endTime > Long.MAX_VALUE)
							|| (entry.endTime < entry.firstTickTime)
							|| (entry.firstTickTime < entry.startTime)) {
							cache = null;

							break;
						}

						if (continuousEntriesStarted) {
							if (entry.numberOfContinuousEntries != continuousEntries) {
								cache = null;

								break;
							}

							if (entry.numberOfContinuousRecords != continuousRecords) {
								cache = null;

								break;
							}
						}

						// Chain check. A chain head (numberOfContinuousEntries > 0) lists the
						// entries and records of itself and every older entry in its chain. Each
						// following entry must carry one entry fewer and this entry's record count
						// fewer. For example, a head with 3 entries, 300 chain records and 100 own
						// records requires the next entry to have 2 and 200.
						if (entry.numberOfContinuousEntries > 0) {
							continuousEntriesStarted = true;
							continuousEntries = entry.numberOfContinuousEntries - 1;
							continuousRecords = entry.numberOfContinuousRecords
								- entry.numberOfRecords;
						} else {
							continuousEntriesStarted = false;
						}
					}
				} else {
					cache = null;
				}
			} catch (final Exception exc) {
				logger.error(exc.getMessage());

				cache = null;
			}
		}

		// On any inconsistency the data file is deleted. The next append then starts at position
		// 0, and its index save overwrites the old index file.
		if (cache == null) {
			if (dataFile.exists()) {
				logger.info("Time Sales Cache for " + symbolName
					+ " is inconsistent! Creating new empty cache.");

				dataFile.delete();
			}
		}

		return cache;
	}

	// Builds TS cache key base on symbolName and extendedHoursFlag.
	private static String buildCacheKey(final String symbolName, final boolean extendedHoursFlag) {
		try {
			return "TS_" + URLEncoder.encode(symbolName, "UTF-8") + "_"
				+ (extendedHoursFlag ? 1 : 0);
		} catch (final Exception exc) {
			logger.error("", exc);

			return null;
		}
	}

	/**
	 * Increments reference count of the instance.
	 */
	private synchronized TimeSalesDataCache acquire() {
		++referenceCount;

		logger.debug("TimeSalesDataCache[" + symbolName + "].clone(), numberOfReferences = "
			+ referenceCount);

		return this;
	}

	/**
	 * Removes time & sales data cache listener from listener list.
	 */
	public final synchronized void removeListener(final TimeSalesDataCacheListener tscl) {
		listenerLists.remove(tscl);
	}

	/**
	 * Decrements reference count; removes the instance from memory when no references remain.
	 */
	public final synchronized void release2() {
		--referenceCount;

		logger.debug("TimeSalesDataCache[" + symbolName + "].release(), numberOfReferences = "
			+ referenceCount);

		// The 1 s delay lets a client that re-acquires right away reuse the instance.
		// removeFromMemory checks the count again before removing.
		if (referenceCount <= 0) {
			if (waitBeforeRemovingInstance) {
				SynchronizedTimer.DEFAULT.invokeAfter(1000, new Runnable() {
					public final void run() {
						removeFromMemory();
					}
				});
			} else {
				removeFromMemory();
			}
		}
	}

	private synchronized void removeFromMemory() {
		if (referenceCount <= 0) {
			final String cacheName = buildCacheKey(symbolName, extendedHours);

			if (instances.containsKey(cacheName)) {
				logger.debug("Removing TimeSalesDataCache[" + symbolName + "] from memory.");

				instances.remove(cacheName);

				session.removeCommunicationListener(this);
				LiveChartState.getInstance().removeListener(this);

				disposeResources();
			} else {
				logger.debug("TimeSalesDataCache[" + symbolName + "] already removed from memory");
			}
		}
	}

	private void disposeResources() {
		if (disposed) {
			return;
		}

		if (timeZoneOffset != null) {
			timeZoneOffset.removeTimeZoneOffsetListener(this);

			timeZoneOffset.dispose();
		}

		if (liveFormatDef != null) {
			liveFormatDef.removeFormatDefinitionUpdateListener(this);

			liveFormatDef.dispose();
		}

		if (activeRecord != null) {
			activeRecord.dispose();
		}

		if (symbolInfo != null) {
			symbolInfo.removeListener(this);

			symbolInfo.dispose();
		}

		disposed = true;
	}

	/**
	 * Calculates TS trade prices for an index entry and propagages them into previous entries
	 * (if necessary; i.e. continuous entries).
	 */
	private void propagatePrices(int entryIndex, IndexEntry entry,
		final AskBidTradePrices prices) {
		IndexEntry ie = entry;
		AskBidTradePrices cachePrices = prices;

		// Prices are carried toward newer entries, at lower indexes, while continueFromPrev links
		// them. The walk stops as soon as an entry's prices are unchanged.
		while (ie != null) {
			CacheBlock cb;

			if ((recentBlocks.size() > 0) && (((CacheBlock)recentBlocks.get(0)).entry == ie)) {
				cb = (CacheBlock)recentBlocks.get(0);
			} else {
				currentBlockIndex = findEntryIndexFor(ie);

				cb = null;

				for (int i = 0;i < recentBlocks.size();i++) {
					if (((CacheBlock)recentBlocks.get(i)).entry == ie) {
						cb = (CacheBlock)recentBlocks.remove(i);

						recentBlocks.add(0, cb);

						break;
					}
				}
			}

			// The block is not in memory. The entry's stored prices are merged with the carried
			// ones, and a zero field means unknown, so the carried value is kept.
			if (cb == null) {
				final AskBidTradePrices abtp = ie.prices;
				final AskBidTradePrices prevPrices = cachePrices;
				cachePrices = new AskBidTradePrices();
				cachePrices.ask = abtp.ask == 0 ? prevPrices.ask : abtp.ask;
				cachePrices.bid = abtp.bid == 0 ? prevPrices.bid : abtp.bid;
				cachePrices.trade = abtp.trade == 0 ? prevPrices.trade : abtp.trade;
			} else {
				final AskBidTradePrices abtp = cachePrices.clone();
				cachePrices = applyBlockToPrices(cb, abtp);
			}

			IndexEntry ieNext = null;

			if (cachePrices.equals(ie.prices) == false) {
				ie.prices = cachePrices;

				if (ie.continueFromPrev) {
					entryIndex--;
					ieNext = (IndexEntry)indexEntryList.get(entryIndex);
				}
			}

			ie = ieNext;
		}
	}

	private static AskBidTradePrices applyBlockToPrices(final CacheBlock cb,
		final AskBidTradePrices cachePrices) {
		final List dataCache = cb.records;

		// Records are newest first, so they are applied from the last index to replay trades in
		// time order.
		for (int j = dataCache.size() - 1; j >= 0; j--) {
			TimeSalesData tsData = (TimeSalesData)dataCache.get(j);

			TimeSalesUtil.classifyTrade(tsData, cachePrices);
		}

		return cachePrices;
	}

	private AskBidTradePrices computeBlockPrices(final CacheBlock cb) {
		final IndexEntry entry = cb.entry;

		AskBidTradePrices cachePrices;

		// Initialize cachePrices object.

		if (entry.numberOfContinuousEntries > 0) {
			// The seed prices come from the next older entry in the chain at index + 1, because
			// prices flow from older to newer.
			final int entryIndex = findEntryIndexFor(entry);
			final IndexEntry prevEntry = (IndexEntry)indexEntryList.get(entryIndex + 1);
			cachePrices = prevEntry.prices.clone();
		} else {
			cachePrices = new AskBidTradePrices();
		}

		return applyBlockToPrices(cb, cachePrices);
	}

	/**
	 * Reads TS block from cache data file.
	 * Calculates Ask, Bid and Trade prices for this block.
	 */
	private synchronized CacheBlock readBlock(final IndexEntry entry) {
		final CacheBlock cb = new CacheBlock(entry);

		if (entry.numberOfRecords == 0) {
			return cb;
		}

		logger.trace("Reading TS cache block. Position: " + entry.dataFilePosition
			+ " ; Number of records: " + entry.numberOfRecords);

		long time = System.currentTimeMillis();

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(dataFile);
			final FileChannel channel = fis.getChannel();
			channel.position(entry.dataFilePosition);

			// Each writeRecords call wrote its own ObjectOutputStream header and record count. One
			// block may hold several appended batches, so a fresh ObjectInputStream is opened for
			// each batch until the entry's record count is reached.
			while (cb.records.size() < entry.numberOfRecords) {
				final ObjectInputStream ois = new ObjectInputStream(fis);
				final int numberOfRecords = ois.readInt();

				for (int i = 0;i < numberOfRecords;i++) {
					final TimeSalesData tsData = new TimeSalesData();
					tsData.read(ois);
					// The file holds unadjusted records, so the time zone, format and symbol data
					// are applied on every read.
					tsData.adjustTimeZone(timeZone, timeZoneOffset);
					tsData.setFormat(liveFormatDef.getFormatDefinition());
					tsData.setSymbolInfo(symbolInfo);
					tsData.setSymbolExchange(symbolExchange);

					cb.records.add(tsData);
				}
			}

			computeBlockPrices(cb);

			if (logger.isTraceEnabled()) {
				logger.trace("Reading time: " + (System.currentTimeMillis() - time) + " ms");
			}
		} catch (final Exception exc) {
			logger.error("", exc);
		} finally {
			try {
				fis.close();
			} catch (Exception exc) {
				logger.error("", exc);
			}
		}

		return cb;
	}

	private CacheBlock getBlock(final IndexEntry entry) {
		CacheBlock cb;

		// recentBlocks is most-recently-used first and holds at most 10 blocks. currentBlockIndex
		// tracks the block just used.
		if ((recentBlocks.size() > 0) && (((CacheBlock)recentBlocks.get(0)).entry == entry)) {
			cb = (CacheBlock)recentBlocks.get(0);

			return cb;
		}

		currentBlockIndex = findEntryIndexFor(entry);

		for (int i = 0;i < recentBlocks.size();i++) {
			if (((CacheBlock)recentBlocks.get(i)).entry == entry) {
				cb = (CacheBlock)recentBlocks.remove(i);

				recentBlocks.add(0, cb);

				return cb;
			}
		}

		cb = readBlock(entry);

		if (recentBlocks.size() >= 10) {
			recentBlocks.remove(recentBlocks.size() - 1);
		}

		recentBlocks.add(0, cb);

		return cb;
	}

	private synchronized TimeSalesData getRecord(final IndexEntry entry, final int offset) {
		final CacheBlock cb = getBlock(entry);
		final TimeSalesData tsData = (TimeSalesData)cb.records.get(offset);

		return tsData;
	}

	/**
	 * Returns a list of TimeSalesData objects for the specified time range.
	 */
	public final synchronized List getTimeSales(final TimeSalesDataCacheListener listener,
		final long startTime, final long endTime) {
		final TimeSalesDataList tsDataList = new TimeSalesDataList();
		tsDataList.startTime = startTime;
		tsDataList.endTime = endTime;

		// Find starting posiont in cache file for reading TS data.

		// Find index entry containing the last record (with timestamp <= endTime).

		int entryIndex = findEntryIndex(endTime);

		if (entryIndex != -1) {
			final IndexEntry ie = (IndexEntry)indexEntryList.get(entryIndex);

			if (ie.endTime >= endTime) {
				// Starting record is in this index entry.

				tsDataList.firstEntry = ie;
				tsDataList.firstEntryIndex = entryIndex;
				tsDataList.firstEntryStartPos = 0;

				if (endTime < ie.endTime) {
					final int pos = findRecordPosition(ie, endTime, true);
					tsDataList.firstEntryStartPos = pos;
				}

				updateListRange(tsDataList, entryIndex);

				listenerLists.put(listener, tsDataList);

				return tsDataList;
			}
		}

		// Cache does not contain requested data.

		tsDataList.size = 0;
		listenerLists.put(listener, tsDataList);

		return tsDataList;
	}

	/**
	 * Updates size field and lastEntry field for the specified list.
	 */
	private void updateListRange(final TimeSalesDataList tsDataList, final int firstEntryIndex) {
		boolean finished = false;

		// Find current end of the list;
		// Scan index entries in search of more TS records.

		final int startPos = tsDataList.firstEntryStartPos;
		final long startTime = tsDataList.startTime;

		IndexEntry ie = tsDataList.firstEntry;
		final int lastContinousEntryIndex = firstEntryIndex + ie.numberOfContinuousEntries;

		IndexEntry ie2 = (IndexEntry)indexEntryList.get(lastContinousEntryIndex);

		// There are three cases. The older bound lies in the first entry; it lies elsewhere in the
		// chain; or it lies beyond the chain. In the last case the list covers the whole chain and
		// is left unfinished until more data arrives.
		if (startTime >= ie.startTime) {
			// end is in this entry.

			tsDataList.lastEntry = ie;

			// The list size counts both ends. For example, start position 2 and end position 6
			// give 5 records.
			final int pos = findRecordPosition(ie, startTime, false);
			final int recNum = pos - tsDataList.firstEntryStartPos + 1;
			tsDataList.size = recNum;

			finished = true;
		} else {
			if (ie2.startTime <= startTime) {
				int recNum = ie.numberOfRecords - tsDataList.firstEntryStartPos;

				// The end is in this group of entries.
				// Find entry (with the last TS record within requested range) and position of this TS record.

				for (int i = firstEntryIndex + 1;i <= lastContinousEntryIndex;i++) {
					ie = (IndexEntry)indexEntryList.get(i);

					if (ie.startTime <= startTime) {
						final int pos = findRecordPosition(ie, startTime, false);
						recNum = recNum + pos + 1;

						break;
					} else {
						recNum = recNum + ie.numberOfRecords;
					}
				}

				tsDataList.size = recNum;
				tsDataList.lastEntry = ie;

				finished = true;
			} else {
				final int recNum = ie.numberOfContinuousRecords - startPos;
				tsDataList.size = recNum;
				tsDataList.lastEntry = ie2;
			}
		}

		tsDataList.finished = finished;

		if (logger.isTraceEnabled()) {
			logger.trace(tsDataList.toString());

			if (tsDataList.size > 0) {
				logger.trace("First element time: " + tsDataList.get(0).getDateTime());
				logger.trace("Last element time: "
					+ tsDataList.get(tsDataList.size - 1).getDateTime());
			}
		}
	}

	/**
	 * Find index entry that contains TS record with the specified timestamp.
	 * If there is no direct entry to the exact timestamp, then finds index of an entry that contains
	 * TS records preceding for this timestamp.
	 */
	private int findEntryIndex(final long time) {
		// Binary search over entries in descending time order. A later entry sits at a lower
		// index, so "entry ends before time" moves the upper bound down. The range check against
		// firstEntryEndTime and lastEntryStartTime returns -1 for times outside the whole cache.
		// Those two fields must therefore be kept in step with entries 0 and size-1.
		final int size = indexEntryList.size();
		int foundIndex = -1;

		if ((size != 0) && (lastEntryStartTime <= time) && (firstEntryEndTime >= time)) {
			int l = 0;
			int h = size - 1;

			while (l < h) {
				final int i = (l + h) / 2;
				IndexEntry ie = (IndexEntry)indexEntryList.get(i);

				if (ie.endTime < time) {
					h = i - 1;
				} else if (ie.startTime > time) {
					l = i + 1;
				} else {
					foundIndex = i;

					break;
				}
			}

			// No entry covers the time, so it falls in a gap. The result is the nearest entry
			// older than the time, which may be size if the gap lies past the last entry.
			if (foundIndex == -1) {
				final IndexEntry ie = (IndexEntry)indexEntryList.get(l);
				foundIndex = l + (ie.startTime > time ? 1 : 0);
			}
		}

		return foundIndex;
	}

	private int findEntryIndexFor(final IndexEntry ie) {
		final int entryIndex = findEntryIndex(ie.endTime);

		return entryIndex;
	}

	/**
	 * Finds offset of TS record in cache block, corresponding to the specified timestamp.
	 * If there are several records with the same given timestamp, then returns offset of the last such record.
	 * Otherwise returns offset of the last record with timestamp not greater than the supplied one (unless no such TS record).
	 */
	private int findRecordPosition(final IndexEntry ie, final long time, final boolean forStartTime) {
		// Records are in descending time order. A time older than the whole block yields
		// numberOfRecords when searching for a start (one past the end), or the last index
		// otherwise. A time newer than firstTickTime yields 0 or -1.
		if (time < ie.startTime) {
			final int pos = ie.numberOfRecords - (forStartTime ? 0 : 1);

			return pos;
		} else if (time > ie.firstTickTime) {
			return forStartTime ? 0 : -1;
		}

		final CacheBlock cb = getBlock(ie);
		final List dataCache = cb.records;

		// Locate TimeSalesData record withing dataCache

		int pos = 0;
		int offsetBottom = 0;
		int offsetTop = dataCache.size() - 1;
		int listOffset = (offsetTop + offsetBottom) / 2;
		long recTime;
		recTime = ((TimeSalesData)dataCache.get(listOffset)).getTimestamp();

		while ((recTime != time) && (offsetBottom < offsetTop)) {
			if (recTime < time) {
				offsetTop = listOffset - 1;
			} else if (recTime > time) {
				offsetBottom = listOffset + 1;
			} else {
				return listOffset;
			}

			listOffset = (offsetBottom + offsetTop) / 2;
			recTime = ((TimeSalesData)dataCache.get(listOffset)).getTimestamp();
		}

		// Returns the first offset whose timestamp <= time, stepping back over equal timestamps.
		if (forStartTime) {
			// Locate first TS record which timestamp <= time

			while ((listOffset >= 0)
				&& (((TimeSalesData)dataCache.get(listOffset)).getTimestamp() <= time)) {
				listOffset--;
			}

			// Otherwise returns the last offset whose timestamp >= time.
			pos = listOffset + 1;
		} else {
			// Locate last TS record with timestamp <= time

			while ((listOffset < dataCache.size())
				&& (((TimeSalesData)dataCache.get(listOffset)).getTimestamp() >= time)) {
				listOffset++;
			}

			pos = listOffset - 1;
		}

		return pos;
	}

	// Converts milliseconds time (counted from 0001-01-01) to seconds since 1970-01-01
	private static int toEpochSeconds(final long time) {
		// The constant is the millisecond distance from 0001-01-01 to 1970-01-01. That exact value
		// maps to 0. The int result holds epoch seconds.
		final long unixEpochOffset = 62135596800000L;
		return (int)((time - unixEpochOffset) / 1000);
	}

	public synchronized void onTimeZoneOffsetChanged(final TimeZoneOffset timeZoneOffset) {
		this.timeZoneOffset.dispose();
		this.timeZoneOffset = (TimeZoneOffset)timeZoneOffset.clone();

		if (timeZoneReady == false) {
			timeZoneReady = true;
			sendPendingRequests();
		}

		if (timeZone != 1) {
			return;
		}

		// Blocks read later are adjusted in readBlock, so only blocks already in memory need
		// updating here.
		for (final Iterator i = recentBlocks.iterator();i.hasNext();) {
			final CacheBlock cb = (CacheBlock)i.next();

			for (final Iterator i2 = cb.records.iterator();i2.hasNext();) {
				final TimeSalesData tsData = (TimeSalesData)i2.next();
				tsData.adjustTimeZone(timeZone, this.timeZoneOffset);
			}
		}

		notifyListeners();
	}

	public void onQuotesSnapshot(final SnapshotData bod) {
		if ((symbolInfoReady == false) && symbolName.equals(bod.symbol)) {
			cacheMinutes = activeRecord.readIntField(StandardActiveFields.minutesDelayed);

			if (cacheMinutes != Integer.MIN_VALUE) {
				symbolInfoReady = true;
			}

			if (cacheMinutes < 0) {
				cacheMinutes = 0;
			}

			symbolExchange = (String)activeRecord.readField(StandardActiveFields.exchange);

			sendPendingRequests();
		}
	}

	/**
	 * Applies the updated format definition to the cached records.
	 */
	public final synchronized void onFormatDefinitionUpdated(final LiveFormatDef liveFormatDef) {
		this.liveFormatDef = liveFormatDef;

		final FormatDefinition formatDef = liveFormatDef.getFormatDefinition();

		for (final Iterator i = recentBlocks.iterator();i.hasNext();) {
			final CacheBlock cb = (CacheBlock)i.next();

			for (final Iterator i2 = cb.records.iterator();i2.hasNext();) {
				final TimeSalesData tsData = (TimeSalesData)i2.next();
				tsData.setFormat(formatDef);
			}
		}

		notifyListeners();
	}

	private void sendPendingRequests() {
		// Requests are held until both the time zone offset and the delay minutes are known.
		// Otherwise computed times would be wrong.
		if (timeZoneReady && symbolInfoReady) {
			// Clear data to release listeners:

			if (disposed == false) {
				disposeResources();
			}

			// Send queued requests asynchronously:
			SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						final List contexts;

						// Unsent contexts are copied under the queue lock and sent outside it, so
						// requestData is not blocked during sending.
						synchronized (downloadQueue) {
							contexts = new ArrayList();

							for (final Iterator iterator = downloadQueue.iterator();
								iterator.hasNext();) {
								final DownloadContext dc = (DownloadContext)iterator.next();

								if (dc.requestSent == false) {
									contexts.add(dc);
								}
							}
						}

						for (final Iterator iterator = contexts.iterator();iterator.hasNext();) {
							final DownloadContext dc = (DownloadContext)iterator.next();

							synchronized (dc) {
								sendDownloadRequest(TimeSalesDataCache.this, dc);
							}
						}
					}
				});
		}
	}

	public final synchronized void requestData(final TimeSalesDataCacheListener listener,
		final int requestSize) {
		final TimeSalesDataList tsDataList =
			(TimeSalesDataList)listenerLists.get(listener);

		if (tsDataList == null) {
			logger.info("Listener is not registered to TS data cache");

			return;
		}

		// The list is complete once its last entry starts at or before the requested older bound.
		if (tsDataList.finished
			|| ((tsDataList.lastEntry != null)
			&& (tsDataList.lastEntry.startTime <= tsDataList.startTime))) {
			tsDataList.finished = true;

			logger.info("All data in range already downloaded");

			listener.onCacheAppended();

			return;
		}

		final DownloadContext dc = new DownloadContext();

		if (tsDataList.lastEntry == null) {
			dc.endTime = tsDataList.endTime;
		} else {
			// Continue downloading from 1 s before the oldest entry the list already covers.
			dc.endTime = tsDataList.lastEntry.endTime - 1000;
			dc.firstEntry = tsDataList.lastEntry;
		}

		dc.startTime = tsDataList.startTime;
		dc.requestSize = requestSize;
		dc.listener = listener;

		final long now = System.currentTimeMillis();

		synchronized (downloadQueue) {
			// The queue is kept ordered by endTime, newest first.
			if (downloadQueue.size() == 0) {
				downloadQueue.add(dc);

				sendPendingRequests();
			} else {
				int size = downloadQueue.size();

				// Download request could have endTime == -1

				if (dc.endTime == -1) {
					// An endTime of -1 means "up to now". A second such request within 10 s of the
					// first is dropped. An older one is treated as stalled and replaced.
					final DownloadContext dc2 = (DownloadContext)downloadQueue.get(size - 1);

					if (dc2.endTime == -1) {
						if ((now - dc2.requestSentTime) < 10 * 1000) {
							logger.info("Download context already exists");

							return;
						} else {
							logger.info("Download context time out, adding new one");

							downloadQueue.remove(size - 1);
						}
					}

					downloadQueue.add(dc);

					sendPendingRequests();

					return;
				}

				final long requestRangeGap = 2 * 60 * 1000; // Request threshold time (2 min)

				// Find index to insert new download context

				int index;

				for (index = 0;index < size;index++) {
					final DownloadContext dc2 = (DownloadContext)downloadQueue.get(index);

					if (dc2.endTime <= dc.endTime) {
						break;
					}
				}

				if (index > 0) {
					final DownloadContext dc2 = (DownloadContext)downloadQueue.get(index - 1);

					final long timeDiff = dc2.endTime - dc.endTime;

					// A request already sent within 2 minutes of this range, less than 10 s ago,
					// covers it. After 10 s it is replaced.
					if ((timeDiff < requestRangeGap)
						|| ((dc2.lastEntry != null) && ((dc2.lastEntry == dc.firstEntry)
						|| ((dc2.lastEntry.endTime - dc.endTime) < requestRangeGap)))) {
						if ((now - dc2.requestSentTime) < 10 * 1000) {
							logger.info(
							"There is already download in request threshold time (2 min)");

							return;
						} else {
							logger.info("Download context time out, adding new one");

							index = index - 1;
							--size;

							downloadQueue.remove(index);
						}
					}
				}

				if (index < size) {
					final DownloadContext dc2 = (DownloadContext)downloadQueue.get(index);
					final long timeDiff = dc.endTime - dc2.endTime;

					// An older, unsent request within 2 minutes is moved to the newer end time
					// instead of adding another request.
					if ((timeDiff < requestRangeGap) && (dc2.requestSent == false)) {
						if (dc2.endTime != dc.endTime) {
							dc2.endTime = dc.endTime;

							logger.debug("Updating time for scheduled TS request!");
						}

						return;
					}
				}

				downloadQueue.add(index, dc);

				sendPendingRequests();
			}
		}
	}

	public final boolean isDataComplete(final TimeSalesDataCacheListener listener) {
		boolean finished = false;
		final TimeSalesDataList tsDataList =
			(TimeSalesDataList)listenerLists.get(listener);

		if (tsDataList != null) {
			finished = tsDataList.finished;
		}

		return finished;
	}

	public void onConnected() {
		sendPendingRequests();
	}

	/**
	 * This method handles response from server.
	 */
	public void onTimeAndSales(final int clientData, final String symbol, final BarData[] barData,
		final boolean moreDataAvailible) {
		// Find Context
		DownloadContext dc = null;

		// The response is matched to its context by the requestId sent as clientData.
		synchronized (downloadQueue) {
			for (final Iterator i = downloadQueue.iterator();i.hasNext();) {
				final DownloadContext dc2 = (DownloadContext)i.next();

				if (dc2.requestId == clientData) {
					dc = dc2;

					break;
				}
			}
		}

		if (dc == null) {
			return;
		}

		synchronized (this) {
			final List barList = new ArrayList();

			for (int i = 0;i < barData.length;i++) {
				final TimeSalesData tsData = new TimeSalesData(symbolExchange, barData[i],
					timeZone, timeZoneOffset, liveFormatDef.getFormatDefinition(), symbolInfo);
				barList.add(tsData);
			}

			final int recNum = barList.size();

			if (logger.isTraceEnabled()) {
				logger.trace("TimeSales block downloaded. Number of records: " + recNum);

				if (recNum > 0) {
					TimeSalesData tsData = (TimeSalesData)barList.get(0);
					logger.trace("First tick:\t" + tsData.getLongType() + "\t"
						+ tsData.getDateTime() + "\t\t" + tsData.getFormattedPrice(true));

					tsData = (TimeSalesData)barList.get(recNum - 1);

					logger.trace("Last tick:\t" + tsData.getLongType() + "\t"
						+ tsData.getDateTime() + "\t\t" + tsData.getFormattedPrice(true));
				}
			}

			synchronized (this) {
				appendRecords(dc, barList);

				if (dc.lastEntry != null) {
					updateListenerStates(dc, moreDataAvailible);

					dc.firstEntry = dc.lastEntry;
				}
			}
		}

		// More data is coming and it was not merged into a chain. The context stays queued, and
		// its timestamp is refreshed so the 10 s timeout does not replace it.
		if (moreDataAvailible
			&& ((dc.lastEntry == null) || (dc.lastEntry.numberOfContinuousEntries <= 0))) {
			// More data will follow for this request:
			dc.requestSentTime = System.currentTimeMillis();
		} else {
			synchronized (downloadQueue) {
				downloadQueue.remove(dc);
			}

			logger.info("TimeSales download finished. Total cache records (" + symbol + "): "
				+ totalNumberOfRecords);

			dc.listener.onCacheAppended();
		}
	}

	private void appendRecords(final DownloadContext dc, final List tsDataList) {
		// Get reference to the index entry where new data stored into cache would be recorded.

		IndexEntry prevEntry = dc.firstEntry;
		IndexEntry newEntry;
		IndexEntry chainEndEntry = null;

		final int cacheEntries = indexEntryList.size();
		int prevEntryIndex = -1;
		int recordsDownloaded = tsDataList.size();
		// The time of the oldest downloaded record. With no records, the requested start is used
		// instead.
		final long dataRangeEndTime =
			(recordsDownloaded > 0) ? ((TimeSalesData)tsDataList.get(recordsDownloaded - 1))
			.getTimestamp() : dc.realStartTime;

		if (cacheEntries != 0) {
			// Find position in the cache where to insert data:

			if (prevEntry != null) {
				// Locate prevEntry, the newer entry that this download continues backward from. It
				// is then linked to the downloaded data.
				prevEntryIndex = findEntryIndexFor(prevEntry);
			} else {
				final long dataRangeStartTime = dc.realEndTime;
				prevEntryIndex = findEntryIndex(dataRangeStartTime);

				if (prevEntryIndex == -1) { // data range is outside the cache interval

					if (dataRangeStartTime < lastEntryStartTime) {
						prevEntryIndex = cacheEntries - 1;
					}
				} else {
					final IndexEntry prevEntry2 =
						(IndexEntry)indexEntryList.get(prevEntryIndex);

					if (prevEntry2.endTime <= dataRangeStartTime) {
						prevEntryIndex = prevEntryIndex - 1;
					}
				}

				// A 1000 ms tolerance lets data ending one second before an entry's start still
				// attach to it, because entry boundaries are kept 1 s apart.
				if ((prevEntryIndex != -1)
					&& ((((IndexEntry)indexEntryList.get(prevEntryIndex)).startTime - 1000) <= dataRangeStartTime)) {
					prevEntry = (IndexEntry)indexEntryList.get(prevEntryIndex);
				}
			}
		}

		if (prevEntry != null) {
			// prevEntry heads a chain, so new data must attach after the chain's oldest entry. If
			// the download is empty, or it reaches back into that entry, nothing new remains and
			// lastEntry is cleared.
			if (prevEntry.numberOfContinuousEntries > 0) {
				// This block corresponds to TS data interval
				// overlapping several entries.
				// Continue from the last entry of the chain.

				prevEntryIndex = prevEntryIndex + prevEntry.numberOfContinuousEntries;
				prevEntry = (IndexEntry)indexEntryList.get(prevEntryIndex);

				dc.firstEntry = prevEntry;

				if (recordsDownloaded == 0) {
					dc.lastEntry = null;

					return;
				} else {
					final long dataLastRecordTimestamp =
						((TimeSalesData)tsDataList.get(recordsDownloaded - 1)).getTimestamp();

					if (dataLastRecordTimestamp >= prevEntry.startTime) {
						dc.lastEntry = null;

						return;
					}
				}
			}

			// Downloaded records are newest first. Drop those not older than prevEntry.startTime,
			// since they are already cached.
			if (dc.lastEntry == null) {
				while (recordsDownloaded > 0) {
					TimeSalesData tsData = (TimeSalesData)tsDataList.get(0);
					final long dataTimestamp = tsData.getTimestamp();

					if (dataTimestamp < prevEntry.startTime) {
						break;
					} else {
						--recordsDownloaded;
						tsDataList.remove(0);
					}
				}
			}
		}

		if ((recordsDownloaded == 0) && (dc.lastEntry != null)) {
			logger.info("No new data");
			dc.lastEntry = null;

			return;
		}

		int entryIndex = prevEntryIndex + 1;

		// The next older entry starts at or after the oldest downloaded record, so the download
		// reaches it. That entry becomes the end of the joined chain, and overlapping downloaded
		// records are trimmed.
		if ((entryIndex < cacheEntries)
			&& (((IndexEntry)indexEntryList.get(entryIndex)).firstTickTime >= dataRangeEndTime)) {
			chainEndEntry = (IndexEntry)indexEntryList.get(entryIndex);

			// Remove all downloaded entries which have timestamp before
			// the first timestamp of the chain:

			final long chainFirstTickTimestamp = chainEndEntry.firstTickTime;

			while ((recordsDownloaded > 0)
				&& (((TimeSalesData)tsDataList.get(recordsDownloaded - 1)).getTimestamp() <= chainFirstTickTimestamp)) {
				--recordsDownloaded;
				tsDataList.remove(recordsDownloaded);
			}
		}

		// Records are appended to prevEntry's block instead of a new entry only when prevEntry is
		// the block most recently written (lastBlockEntry). That block's batches then stay
		// contiguous at the end of the data file, which readBlock relies on. Small batches (<= 50)
		// or blocks under 2000 records are merged; larger ones get their own entry.
		if ((prevEntry != null)
			&& ((recordsDownloaded == 0) || (prevEntry.numberOfRecords == 0)
			|| ((prevEntry == lastBlockEntry)
			&& ((recordsDownloaded <= 50) || (prevEntry.numberOfRecords < 2000))))) {
			if (recordsDownloaded > 0) {
				// An empty entry has never been written, so its data begins at the current end of
				// the data file.
				if (prevEntry.numberOfRecords == 0) {
					prevEntry.dataFilePosition = getDataFileSize();
				}

				final CacheBlock cb = getBlock(prevEntry);
				cb.records.addAll(tsDataList);
			}

			prevEntry.numberOfRecords += recordsDownloaded;

			entryIndex = prevEntryIndex;
			newEntry = prevEntry;

			if (logger.isTraceEnabled()) {
				logger.trace("TimeSalesDataCache: Appended " + recordsDownloaded
					+ " TimeSales records to the last cache block.");
				logger.trace(prevEntry.toString());
			}
		} else {
			if ((recordsDownloaded == 0) && (chainEndEntry != null)) {
				// Modify end entry
				chainEndEntry.endTime = dc.realEndTime;
				newEntry = chainEndEntry;
			} else {
				// Create new entry and add it to the list:

				newEntry = new IndexEntry();
				newEntry.numberOfRecords = recordsDownloaded;

				if (recordsDownloaded == 0) {
					newEntry.startTime = dc.realStartTime;
					newEntry.endTime = dc.realEndTime;
					newEntry.firstTickTime = dc.realStartTime;
				} else {
					newEntry.firstTickTime =
						((TimeSalesData)tsDataList.get(0)).getTimestamp();

					if (prevEntry != null) {
						// A new entry continuing prevEntry ends at its own newest tick. prevEntry
						// then starts 1 s later so that no timestamp falls into both entries.
						newEntry.endTime = newEntry.firstTickTime;
						prevEntry.startTime = (newEntry.endTime + 1000);
						newEntry.continueFromPrev = true;
					} else {
						newEntry.endTime = dc.realEndTime;
					}

					if (recentBlocks.size() > 10) {
						recentBlocks.remove(recentBlocks.size() - 1);
					}

					final CacheBlock newBlock = new CacheBlock(newEntry, tsDataList);
					recentBlocks.add(0, newBlock);
					currentBlockIndex = entryIndex;
					newEntry.dataFilePosition = getDataFileSize();
					newEntry.continueFromPrev = (prevEntry != null);
				}

				indexEntryList.add(entryIndex, newEntry);

				if (logger.isTraceEnabled()) {
					logger.trace("TimeSalesDataCache: Created new block in cache with "
						+ recordsDownloaded + " TimeSales records.");
					logger.trace("Prev entry: " + prevEntry);
					logger.trace("New entry: " + newEntry);
				}
			}
		}

		dc.lastEntry = newEntry;

		// Update continuous chain information:

		if (newEntry != chainEndEntry) {
			// Chain counts are added to the new entry and to every newer entry linked by
			// continueFromPrev. Joining an older chain also adds that chain's entries and records.
			// A newly inserted entry adds one more entry to the counts of the newer entries.
			int contEntriesIncrement = 0;
			int contRecordsIncrement = recordsDownloaded;

			// Update chainEntry
			if (chainEndEntry != null) {
				chainEndEntry.continueFromPrev = true;

				contEntriesIncrement = (chainEndEntry.numberOfContinuousEntries + 1);

				contRecordsIncrement = contRecordsIncrement + chainEndEntry.numberOfContinuousRecords;

				chainEndEntry.endTime = chainEndEntry.firstTickTime;
				newEntry.startTime = (chainEndEntry.endTime + 1000);
			} else {
				newEntry.startTime = recordsDownloaded > 0 ? ((TimeSalesData)tsDataList
					.get(recordsDownloaded - 1)).getTimestamp() : dc.realStartTime;
			}

			// Update total number of continuous records ands blocks

			newEntry.numberOfContinuousRecords += contRecordsIncrement;
			newEntry.numberOfContinuousEntries += contEntriesIncrement;

			if (newEntry != prevEntry) {
				contEntriesIncrement++;
			}

			IndexEntry ie2 = newEntry;
			int entryIndex2 = entryIndex;

			while (ie2.continueFromPrev) {
				--entryIndex2;
				ie2 = (IndexEntry)indexEntryList.get(entryIndex2);

				ie2.numberOfContinuousRecords += contRecordsIncrement;
				ie2.numberOfContinuousEntries += contEntriesIncrement;
			}
		}

		// Set references to boundaring entries:

		if (entryIndex == 0) {
			// These boundary fields gate findEntryIndex, so they must follow any change to the
			// first or last entry.
			firstEntryEndTime = newEntry.endTime;
			firstTickTime = newEntry.firstTickTime;
		}

		if (entryIndex == (indexEntryList.size() - 1)) {
			lastEntryStartTime = newEntry.startTime;
		}

		// fileSize must be updated right after writing so it matches the data file length that
		// loadCache checks.
		if (recordsDownloaded > 0) {
			writeRecords(tsDataList);
			fileSize = getDataFileSize();
			totalNumberOfRecords += recordsDownloaded;
			lastBlockEntry = newEntry;
		}

		AskBidTradePrices cachePrices;

		if (newEntry.numberOfContinuousEntries > 0) {
			cachePrices = chainEndEntry.prices;
		} else {
			cachePrices = new AskBidTradePrices();
		}

		// Calculate Ask, Bid and Trade prices

		propagatePrices(entryIndex, newEntry, cachePrices);

		// The index is saved after every append so that the index file and data file stay
		// consistent on disk.
		LocalFileManager.saveObject(indexFile, this);
	}

	private long getDataFileSize() {
		if (dataFile.exists()) {
			return dataFile.length();
		} else {
			return 0;
		}
	}

	private void writeRecords(final List data) {
		if (logger.isTraceEnabled()) {
			logger.trace("Writing " + data.size() + " records to data file. File size before write: "
				+ getDataFileSize());
		}

		ObjectOutputStream oos = null;

		try {
			// The file is opened in append mode. Each call adds a stream header, a record count
			// and the records, which is the batch layout readBlock reads.
			final FileOutputStream fos = new FileOutputStream(dataFile, true);
			oos = new ObjectOutputStream(fos);

			oos.writeInt(data.size());

			for (final Iterator i = data.iterator();i.hasNext();) {
				final TimeSalesData tsData = (TimeSalesData)i.next();
				tsData.write(oos);
			}
		} catch (final IOException exc) {
			logger.error("", exc);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (final IOException exc) {
					logger.error("", exc);
				}
			}
		}

		logger.trace("File size after write: " + getDataFileSize());
	}

	/**
	 * Updates finished flag for all listeners which are requesting TS data updated by this download context.
	 */
	private void updateListenerStates(final DownloadContext dc, final boolean moreDataAvailable) {
		final IndexEntry prevEntry = dc.lastEntry;

		final int startEntryIndex = findEntryIndexFor(prevEntry);
		final int endEntryIndex = startEntryIndex + prevEntry.numberOfContinuousEntries;
		int entryIndex = startEntryIndex;

		// Notify listeners waiting for this download:

		for (final Iterator i = listenerLists.keySet().iterator();i.hasNext();) {
			final TimeSalesDataCacheListener tscl = (TimeSalesDataCacheListener)i.next();
			final TimeSalesDataList tsDataList =
				(TimeSalesDataList)listenerLists.get(tscl);

			if (tsDataList.finished) {
				continue;
			}

			// Finish setting list values

			boolean updateList = false;

			if (tsDataList.size == 0) {
				if ((tsDataList.endTime == dc.endTime)
					|| ((tsDataList.endTime <= prevEntry.endTime)
					&& (tsDataList.endTime >= prevEntry.startTime))) {
					tsDataList.firstEntry = prevEntry;
					tsDataList.firstEntryIndex = entryIndex;
					tsDataList.firstEntryStartPos = tsDataList.endTime == -1 ? 0 : findRecordPosition(prevEntry,
						tsDataList.endTime, true);

					updateList = true;
				}
			} else if (tsDataList.lastEntry == dc.firstEntry) {
				// Could use tsDataList.firstEntryIndex but just in case to make it right
				updateList = true;
				entryIndex =  endEntryIndex - tsDataList.firstEntry.numberOfContinuousEntries;
			}

			if (updateList == false) {
				continue;
			}

			final long startTime = tsDataList.startTime;

			if (tsDataList.size == 0) {
				updateListRange(tsDataList, entryIndex);
			} else {
				if (prevEntry.numberOfContinuousEntries > 0) {
					updateListRange(tsDataList, entryIndex);
				} else {
					if (startTime > prevEntry.endTime) {
						tsDataList.finished = true;
					} else {
						tsDataList.lastEntry = prevEntry;

						tsDataList.size = tsDataList.firstEntry.numberOfContinuousRecords
							- tsDataList.firstEntryStartPos;

						if (startTime >= prevEntry.startTime) {
							tsDataList.finished = true;

							final int pos = findRecordPosition(prevEntry, startTime, false);
							final int recNum = prevEntry.numberOfRecords - pos - 1;
							tsDataList.size = tsDataList.size - recNum;
						}
					}
				}
			}

			tscl.onLoadStateChanged(tsDataList.finished);

			if ((moreDataAvailable == false) || (dc.lastEntry.numberOfContinuousEntries > 0)
				|| tsDataList.finished) {
				tscl.onCacheAppended();
			}
		}
	}

	private void notifyListeners() {
		for (final Iterator i = listenerLists.keySet().iterator();i.hasNext();) {
			final TimeSalesDataCacheListener tscl = (TimeSalesDataCacheListener)i.next();
			final TimeSalesDataList tsDataList =
				(TimeSalesDataList)listenerLists.get(tscl);
			tscl.onLoadStateChanged(tsDataList.finished);
		}
	}

	public void onParameterChanged(final LiveChartState lcs, final String id,
		final String oldValue, final String newValue) {
	}

	public void onPortfolioChange(final LiveChartState lcs) {
	}

	public void onSymbolChange(final LiveChartState lcs) {
	}

	public synchronized void onTimeZoneChange(final LiveChartState lcs) {
		if (timeZone != lcs.getTimeZone()) {
			timeZone = lcs.getTimeZone();

			for (final Iterator i = recentBlocks.iterator();i.hasNext();) {
				final CacheBlock cb = (CacheBlock)i.next();

				for (final Iterator i2 = cb.records.iterator();i2.hasNext();) {
					final TimeSalesData tsData = (TimeSalesData)i2.next();
					tsData.adjustTimeZone(timeZone, timeZoneOffset);
				}
			}

			notifyListeners();
		}
	}

	public void onSymbolInfoChanged() {
		if (symbolInfo != null) {
			symbolInfo.removeListener(this);
		}

		sendPendingRequests();
	}

	/**
	 * Returns this same shared instance with its count raised. Each clone needs a matching
	 * release2.
	 */
	public Object clone() {
		return acquire();
	}

	private static void sendDownloadRequest(final TimeSalesDataCache tsdc,
		final DownloadContext dc) {
		if (dc.requestSent) {
			logger.info("TS request already sent");

			return;
		}

		final long fromTime = dc.startTime;
		final long toTime = dc.endTime;

		IndexEntry firstEntry = null;

		// Converts wall-clock time to DateTime's base (milliseconds since 0001-01-01) and moves it
		// back by the server delay. For example, 15 delayed minutes shift it back 900000 ms.
		final long nowTime =
			(System.currentTimeMillis() + 62135596800000L)
			- (long)tsdc.cacheMinutes * 60 * 1000;
		long realEndTime;
		long realStartTime;

		if ((toTime != -1) && (toTime < nowTime)) {
			// Truncates to whole seconds because the request carries epoch seconds.
			realEndTime = toTime - (toTime % 1000);
			realStartTime = realEndTime - ((long)CacheBlock.MAX_RECORD_SPAN);

			final int cacheEntries = tsdc.indexEntryList.size();

			if (cacheEntries > 0) {
				final int entryIndex = tsdc.findEntryIndex(realEndTime);

				if (entryIndex == -1) { // requested end time is outside the cache interval
					if (realEndTime > tsdc.firstTickTime) {
						if (realStartTime < tsdc.firstTickTime) {
							realStartTime = tsdc.firstTickTime;
						}
					} else {
						// A requested end within 2 minutes of the oldest cached start continues
						// from the oldest entry instead, so no small gap is left.
						if ((tsdc.lastEntryStartTime - realEndTime) <= (120 * 1000)) {
							realEndTime = (tsdc.lastEntryStartTime - 1000);
							realStartTime = realEndTime
								- ((long)CacheBlock.MAX_RECORD_SPAN);
							firstEntry = (IndexEntry)tsdc.indexEntryList
								.get(cacheEntries - 1);
						}
					}
				} else {
					final IndexEntry prevEntry = (IndexEntry)tsdc.indexEntryList
						.get(entryIndex);

					if (realEndTime > prevEntry.endTime) {
						final IndexEntry prevEntry2 = (IndexEntry)tsdc.indexEntryList
							.get(entryIndex - 1);

						if ((prevEntry2.startTime - prevEntry.endTime) < (120 * 1000)) {
							firstEntry = (IndexEntry)tsdc.indexEntryList
								.get(entryIndex - 1);
							prevEntry.endTime = firstEntry.startTime - 1000;
						}

						realStartTime = prevEntry.firstTickTime;
					} else {
						// The end lies inside a chain whose data is already cached, so the queued
						// context is dropped without sending.
						if (prevEntry.numberOfContinuousEntries > 0) {
							// Data is already in the cache; drop the request.
							synchronized (tsdc.downloadQueue) {
								tsdc.downloadQueue.remove(dc);
							}

							return;
						} else {
							// The request ends 1 s before this entry's start and reaches back to
							// the next older entry's newest tick, filling only the gap.
							realEndTime = prevEntry.startTime - 1000;

							if (entryIndex < (cacheEntries - 1)) {
								final IndexEntry prevEntry2 = (IndexEntry)tsdc.indexEntryList
									.get(entryIndex + 1);
								realStartTime = prevEntry2.firstTickTime;
							} else {
								realStartTime = realEndTime
									- ((long)CacheBlock.MAX_RECORD_SPAN);
							}

							firstEntry = prevEntry;
						}
					}
				}
			}
		} else {
			realEndTime = nowTime - (nowTime % 1000);
			realStartTime = realEndTime - ((long)CacheBlock.MAX_RECORD_SPAN);

			if (realStartTime < tsdc.firstTickTime) {
				realStartTime = tsdc.firstTickTime;
			}
		}

		// Add 10 secs backward:
		realStartTime = realStartTime - 10 * 1000;

		// The 10 seconds before the range overlap existing data. appendRecords trims the overlap.
		dc.firstEntry = firstEntry;
		dc.realStartTime = realStartTime;
		dc.realEndTime = realEndTime;

		final long now = System.currentTimeMillis();
		dc.requestSentTime = now;

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dataout = new DataOutputStream(baos);

		try {
			dataout.writeByte((int)'C');
			dc.requestId = McSession.GetAndIncrementClientData();
			dataout.writeInt(dc.requestId);
			IOHelpers.writeString(dataout, tsdc.symbolName);
			dataout.writeInt(toEpochSeconds(dc.realStartTime));
			dataout.writeInt(toEpochSeconds(dc.realEndTime));
			dataout.writeInt(dc.requestSize);
			dataout.writeByte(tsdc.extendedHours ? 1 : 0);
			dataout.writeByte(0);

			dataout.flush();

			final byte[] req = baos.toByteArray();

			tsdc.session.sendPacket(req);

			dc.requestSent = true;

			if (logger.isTraceEnabled()) {
				logger.trace("Sent request: " + tsdc.symbolName + " "
					+ ((fromTime != -1) ? new DateTime(fromTime) : " ") + " - "
					+ ((toTime != -1) ? new DateTime(toTime) : " "));
				logger.trace("Real start time : " + new DateTime(realStartTime));
				logger.trace("Real end time : " + new DateTime(realEndTime));
				logger.trace("Request size: " + dc.requestSize);
				logger.trace("Request Id: " + dc.requestId);
			}

			// Listeners whose list ends at firstEntry are reset, because the download may change
			// that entry's boundaries.
			if (firstEntry != null) {
				// Notify listners waiting for this download:

				for (final Iterator i = tsdc.listenerLists.keySet().iterator();i.hasNext();) {
					final TimeSalesDataCacheListener tscl = (TimeSalesDataCacheListener)i
						.next();
					final TimeSalesDataList tsDataList =
						(TimeSalesDataList)tsdc.listenerLists.get(tscl);

					if (tsDataList.lastEntry == firstEntry) {
						tscl.onCacheReset();
					}
				}
			}
		} catch (final Exception exc) {
			logger.error("", exc);
		}
	}

	final class CacheBlock {
		IndexEntry entry;
		List records;
		final static int MAX_RECORD_SPAN_MINUTES = 60 * 24 * 10;
		/**
		 * 10 days: 14400 minutes * 60000 = 864,000,000 ms, which still fits in an int.
		 */
		final static int MAX_RECORD_SPAN = MAX_RECORD_SPAN_MINUTES * 60 * 1000;

		private CacheBlock(final IndexEntry _entry) {
			entry = _entry;
			records = new ArrayList();
		}

		private CacheBlock(final IndexEntry _entry, final List _records) {
			entry = _entry;
			records = _records;
		}
	}

	/**
	 * This class describes a portion of TS data for one symbol that could be retrieved from TS cache.
	 * This class implements a List interface for the referenced time and sales records set.
	 */
	public final class TimeSalesDataList extends AbstractList {
		long startTime;
		long endTime;
		IndexEntry firstEntry;
		IndexEntry lastEntry;
		int firstEntryIndex;
		int firstEntryStartPos;
		int size = 0;
		boolean finished = false;
		private TimeSalesDataCache cache;

		public TimeSalesDataList() {
			cache = TimeSalesDataCache.this; // Keep reference to the cache
		}

		public final TimeSalesData get(final int index) {
			if ((index > size) || (index < 0)) {
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
			}

			// The position counted from the first record of the first entry.
			int startIncrement = index + firstEntryStartPos;
			IndexEntry targetEntry = firstEntry;

			if (startIncrement >= targetEntry.numberOfRecords) {
				// Find entry containing requested record

				// Check if firstEntryIndex is still valid (i.e. there were no chagnes in cache)

				if (cache.indexEntryList.get(firstEntryIndex) != firstEntry) {
					firstEntryIndex = cache.indexEntryList.indexOf(targetEntry);
				}

				// Chain walk inside get. toIncrement is how many chain records remain from the
				// requested one to the chain's end. The target is the entry whose
				// numberOfContinuousRecords >= toIncrement > numberOfContinuousRecords -
				// numberOfRecords. Example: chain of 300 records, head holding 100, index 150 at
				// start position 0. toIncrement is 150, the next entry (200 continuous, 100 own)
				// matches, and the offset becomes 150 - (300 - 200) = 50.
				final int lastEntryIndex = firstEntryIndex + targetEntry.numberOfContinuousEntries;
				final int chainRecords = targetEntry.numberOfContinuousRecords;
				int toIncrement = chainRecords - startIncrement;
				int continuousRecordNumber;

				final IndexEntry firstBlockEntry;

				firstBlockEntry = cache.recentBlocks.size() == 0 ? null
					: ((CacheBlock)cache.recentBlocks.get(0)).entry;

				continuousRecordNumber =
					(firstBlockEntry != null) ? firstBlockEntry.numberOfContinuousRecords : 0;

				// Fast path: reuse the most recently read block when it lies inside this chain,
				// after the first entry, and covers the requested record.
				if ((firstBlockEntry != null)
					&& (cache.currentBlockIndex > firstEntryIndex)
					&& (cache.currentBlockIndex <= lastEntryIndex)
					&& (continuousRecordNumber >= toIncrement)
					&& ((continuousRecordNumber - firstBlockEntry.numberOfRecords)
					< toIncrement)) {
					targetEntry = firstBlockEntry;
					startIncrement -= chainRecords - continuousRecordNumber;
				} else {
					// Perform binary seach for the entry containing requested record starting index

					if (toIncrement <= lastEntry.numberOfContinuousRecords) {
						// requested record is within lastEntry chain

						targetEntry = lastEntry;
						startIncrement -= chainRecords - lastEntry.numberOfContinuousRecords;
					} else {
						// requested record is within one of the first entries within lastEntry chain
						// doing binary search for such an entry.

						int l = firstEntryIndex + 1;
						int h = lastEntryIndex - 1;
						boolean found = false;

						while (!found) {
							final int i = (l + h) / 2;

							final IndexEntry ie = (IndexEntry)cache.indexEntryList
								.get(i);

							if (ie.numberOfContinuousRecords < toIncrement) {
								h = i - 1;
							} else if ((ie.numberOfContinuousRecords - ie.numberOfRecords)
								< toIncrement) {
								found = true;
								targetEntry = ie;
								startIncrement -= chainRecords - ie.numberOfContinuousRecords;
							} else {
								l = i + 1;
							}
						}
					}
				}
			}

			final TimeSalesData tsData =
				cache.getRecord(targetEntry, startIncrement);

			return tsData;
		}

		public final int size() {
			return size;
		}

		public final String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("TimeSalesDataList[").append(cache.symbolName).append("] {\n");
			sb.append(" startTime: ").append(formatTime(startTime)).append("\n");
			sb.append(" endTime: ").append(formatTime(endTime)).append("\n");
			sb.append(" firstEntry: ").append(firstEntry).append("\n");
			sb.append(" lastEntry: ").append(lastEntry).append("\n");
			sb.append(" firstEntryStartPos: ").append(firstEntryStartPos).append("\n");
			sb.append(" size: ").append(size).append("\n");
			sb.append(" finished: ").append(finished).append("\n");
			sb.append("}\n");

			return sb.toString();
		}
	}

	/**
	 * One entry of the on-disk index. The index list is kept newest first: index 0 holds the
	 * latest data and higher indexes hold older data. Within an entry, endTime >= firstTickTime >=
	 * startTime, which loadCache checks. firstTickTime is the newest record's timestamp, because
	 * records are also stored newest first.
	 */
	final class IndexEntry implements Serializable {
		private static final long serialVersionUID = -4639666634099115044L;

		/**
	     * first time sales data entry in the cache block timestamp
	     */
		long startTime;

		/**
	     * last time sales data entry in the cache block timestamp
	     */
		long endTime;

		/**
	     * Timestamp of the first record in the cache block.
	     */
		long firstTickTime;

		/**
	     * Total number of time&sales records in cache block.
	     */
		int numberOfRecords;

		/**
	     * Starting position of this block data in cache data file.
	     */
		long dataFilePosition;

		/**
	     * Set to true if this entry is part of a chain of entries corresponding to the TS data interval which overlaps
	     * several entries.
	     */
		boolean continueFromPrev;

		/**
	     * Number of time&sales records within a chain.
	     */
		int numberOfContinuousRecords;

		/**
	     * Number of index entries within a chain.
	     */
		int numberOfContinuousEntries;

		AskBidTradePrices prices = new AskBidTradePrices();

		private IndexEntry() {
		}

		/**
	     * Stringizes the class instance.
	     */
		public final String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("[ startTime: ").append(formatTime(startTime)).append("; ");
			sb.append("endTime: ").append(formatTime(endTime)).append("; ");
			sb.append("firstTickTime: ").append(formatTime(firstTickTime)).append("; ");
			sb.append("numberOfRecords: ").append(numberOfRecords).append("; ");
			sb.append("continueFromPrev: ").append(continueFromPrev).append("; ");
			sb.append("numberOfContinousRecords: ").append(numberOfContinuousRecords)
				.append("; ");

			sb.append("numberOfContinousEntries: ").append(numberOfContinuousEntries)
				.append("; ");

			sb.append("prices: ").append(prices.ask).append(" ").append(prices.bid).append(" ")
				.append(prices.trade).append("]");

			return sb.toString();
		}
	}

	final class DownloadContext {
		int requestId;

		/**
	     * Start time passed to this download context.
	     */
		long startTime;

		/**
	     * End time for TS download.
	     */
		long endTime;

		/**
		 * Range actually requested from the server after adjustment against the cache. It is used
		 * in appendRecords to place the data.
		 */
		long realStartTime;
		long realEndTime;
		boolean requestSent;
		long requestSentTime;
		int requestSize;
		IndexEntry firstEntry; // Entry this download continues from
		IndexEntry lastEntry; // Last entry which has been updated
		TimeSalesDataCacheListener listener;

		private DownloadContext() {
		}
	}
}
