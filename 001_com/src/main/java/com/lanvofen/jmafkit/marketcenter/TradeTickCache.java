/*
 * Buffers live trade ticks per symbol and serves them to subscribers as read-only List views.
 * SymbolContext receives record updates, turns qualifying changes into TradeTick objects and
 * queues them; addNewTicks, run later on the Swing event thread, gives each a global index, keeps
 * the current unfinished block in a 1024-slot ring, packs each full ring into a 48128-byte block
 * and spills blocks to a temp file. getTradeTick resolves a global index from the ring, an LRU of
 * tick objects, an LRU of blocks or the file, in that order. subscribe creates lists and the
 * singleton; scheduleListRemoval drops lists and disposes the singleton once none remain.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.livecharts.runtime.LCStateChangeAdapter;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolInfoRecord;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.SmallIntegerArray;
import com.lanvofen.util.Pair;
import com.lanvofen.util.ShortArray;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.common.LRUCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Registered as a LiveChartState listener on construction and removed on disposal; all tick state
 * below lives in the single instance and is reset only by replacing that instance.
 */
public class TradeTickCache extends LCStateChangeAdapter {
    private static final Logger logger = Logger.getLogger(TradeTickCache.class);

    /**
     * One fixed file in the JVM temp directory holds blocks spilled to disk; it is deleted when
     * the cache is disposed.
     */
    private static String cacheFilePath = System.getProperty("java.io.tmpdir") + File.separator + "mq_trade_tick_cache.dat";

    //**********************************************************************************************************************************
    //  static members
    //**********************************************************************************************************************************
    private static TradeTickCache instance = null;
    /**
     * Lazily creates the shared cache; subscribe calls this, so the first subscription brings it
     * into existence and registers it with LiveChartState.
     */
    public static synchronized TradeTickCache getInstance() {
        if (instance == null) {
            instance = new TradeTickCache();
	        logger.debug("TradeTickCache created.");
        }

        return instance;
    }

    /**
     * Called once the last list is removed; after it, the next getInstance builds a fresh cache
     * with no symbols or ticks.
     */
    private static synchronized void disposeInstance() {
        if (instance != null) {
            instance.disposeCache();
            instance = null;
	        logger.debug("TradeTickCache disposed.");
        }
    }

    //**********************************************************************************************************************************
    //  instance members
    //**********************************************************************************************************************************
    private Map /*<String, Short>*/ symbolIndexes = new HashMap();
    /**
     * A symbol's index is its position here and is what tickSymbols and TradeTickList.symbolIds
     * store; contexts are only appended, never removed, so indexes stay valid for the life of the
     * instance.
     */
    private List /*<SymbolContext>*/ symbolContexts = new ArrayList();
    /**
     * Serialized 1024-tick blocks keyed by block number (global index >> 10), filled when the ring
     * is flushed and when a block is read back from the file.
     */
    private LRUCache blockBuffers = new LRUCache(8);
    /**
     * TradeTick objects for indexes older than the ring, keyed by global index, so repeated reads
     * of a flushed tick reuse one object.
     */
    private LRUCache /*<Integer, TradeTick>*/ tickCache = new LRUCache(256);
    /**
     * Slot is the global index & 0x03FF; holds the ticks of the block currently being filled, and
     * older entries are overwritten as the next block starts.
     */
    private TradeTick[] tickRing = new TradeTick[1024];
    private int tickCount = 0;
    /**
     * Global index of the first tick in the ring's current block; indexes below it must be fetched
     * from tickCache, blockBuffers or the file.
     */
    private int memoryStartIndex = 0;
    /**
     * Symbol index of every tick ever added, by global index; it is never trimmed, so index arrays
     * can be rebuilt and flushed ticks rebound to their SymbolContext.
     */
    private List /*<short>*/ tickSymbols = new ShortArray();
    private int nextListId = 1;
    /**
     * TreeMap keyed by list id, so iteration in subscribe runs in creation order.
     */
    private Map /*<Integer, TradeTickList>*/ listsById = new TreeMap();
    /**
     * Pairs of (Short symbol index, TradeTick) appended by SymbolContext.onFieldsChanged and
     * drained by addNewTicks.
     */
    private List pendingTicks = new ArrayList();

    protected TradeTickCache() {
        LiveChartState.getInstance().addListener(this);
    }

    /**
     * Stops only the contexts still active, detaches from LiveChartState and deletes the spill
     * file; a failure while deleting is logged and not rethrown.
     */
    private synchronized void disposeCache() {
        for (Iterator it = symbolContexts.iterator(); it.hasNext();) {
            SymbolContext sc = (SymbolContext) it.next();
            if (sc.isActive()) {
                sc.stop();
            }
        }

        LiveChartState.getInstance().removeListener(this);

        try {
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
			logger.error("Error deleting cache file", e);
        }
    }

    /**
     * Example: index 2500 with tickCount 3072 and memoryStartIndex 3072 falls below the ring, so
     * after a tickCache miss it uses block 2500 >> 10 = 2, read if needed from file offset 2 *
     * 48128 = 96256, and slot 2500 & 0x03FF = 452 inside it. Indexes outside 0..tickCount-1 throw
     * IndexOutOfBoundsException.
     */
    private synchronized TradeTick getTradeTick(int index) {
        // see if we have a row with the specified index
        if (index >= 0 && index < tickCount) {
            if (index >= memoryStartIndex) {
                return tickRing[index & 0x03FF];
            }

            TradeTick result = (TradeTick) tickCache.get(index);
            if (result != null) {
                return result;
            }

            int bufferIndex = index >> 10;
            ByteBuffer buffer = (ByteBuffer) blockBuffers.get(bufferIndex);
            if (buffer == null) {
                FileInputStream fis = null;

                try {
                    long startTime = System.currentTimeMillis();

                    // read the block from file
                    fis = new FileInputStream(cacheFilePath);
                    FileChannel fch = fis.getChannel();
                    fch.position(bufferIndex * 48128);  // 1024 ticks * 47 bytes
                    buffer = ByteBuffer.allocate(48128);
                    fch.read(buffer);

                    // Cached so the next tick from this block skips the file.
                    blockBuffers.put(bufferIndex, buffer);

                    long endTime = System.currentTimeMillis();
                    logger.debug("Block read from cache in " + (endTime - startTime) + " ms");
                } catch (Exception e) {
	                logger.error("Error while reading trade tick cache file", e);
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (Exception ex) {
                            // nothing to do here
                        }
                    }
                }
            }

            // The block bytes are paired with the tick's SymbolContext, found through tickSymbols,
            // to rebuild a TradeTick at its slot.
            SymbolContext sc = (SymbolContext) symbolContexts.get(((Short) tickSymbols.get(index)).shortValue());

            result = new TradeTick(sc, buffer, index & 0x03FF);
            // Stored under the global index so later reads of this tick return the same object.
            tickCache.put(index, result);

            return result;
        }

        throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + tickCount);
    }

    /**
     * Returns a live List view whose size and contents grow as addNewTicks appends ticks for the
     * given symbols; the listener hears of each batch. Example: with A at 0 and B at 1 and an
     * earlier list holding both, subscribing to [C] adds C at index 2, turns the earlier list into
     * an index-array list, and the new list, lacking A and B, gets an index array too.
     */
    public static List subscribe(TradeTickCacheListener listener, Collection symbols) {
        TradeTickCache cache = TradeTickCache.getInstance();
        TradeTickList list = cache.new TradeTickList();
        list.listener = listener;
        // Ids start at 1 and only grow, so a removed list's id is never reused.
        list.id = cache.nextListId;

        cache.listsById.put(cache.nextListId, list);      // add the list to the collection
        cache.nextListId++;

        logger.debug("TradeTickList #" + list.id + " created");

        boolean newSymbolAdded = false;

        for (Iterator it = symbols.iterator(); it.hasNext();) {
            String symbol = (String) it.next();
            Short index = (Short) cache.symbolIndexes.get(symbol);
            if (index == null) {
                // create the new symbol context and add it to the collection
                index = Short.valueOf((short) cache.symbolContexts.size());

                SymbolContext sc = cache.new SymbolContext(symbol);
                sc.symbolIndex = index.shortValue();
                cache.symbolContexts.add(sc);
                cache.symbolIndexes.put(symbol, index);

                newSymbolAdded = true;
            }

            list.symbolIds.add(index);

            // register the list with the symbol context and make it active
            SymbolContext sc = (SymbolContext) cache.symbolContexts.get(index.shortValue());
            sc.listIds.add(list.id);
            // Started for every subscribing list, whether or not the context was new.
            sc.start();
        }

        // if a new symbol has been added, lists that contained all symbols no longer do,
        // so build index arrays for them
        if (newSymbolAdded) {
            // buildIndexArray clears allSymbols on each such list and then scans all existing
            // ticks.
            for (Iterator it = cache.listsById.values().iterator(); it.hasNext();) {
                TradeTickList tl = (TradeTickList) it.next();
                if (tl.allSymbols) {
                    cache.buildIndexArray(tl);
                }
            }
        }

        // now check if the new list has all tick symbols
        list.allSymbols = true;
        // With an empty symbols collection, the list counts as all-symbols only if no symbol
        // context exists yet.
        for (Iterator it = cache.symbolContexts.iterator(); it.hasNext();) {
            SymbolContext sc = (SymbolContext) it.next();
            if (!list.symbolIds.contains(sc.symbolIndex)) {
                list.allSymbols = false;
                break;
            }
        }

        // if not all tick symbols are contained for this list, build index array
        if (!list.allSymbols) {
            cache.buildIndexArray(list);
        }

        return list;
    }

    /**
     * Rebuilds from scratch by scanning every tick since the instance was created, so the work
     * grows with tickCount; afterwards addNewTicks keeps the array current.
     */
    private void buildIndexArray(TradeTickList list) {
        list.allSymbols = false;
        list.tickIndexes.clear();
        for (int i = 0; i < tickCount; i++) {
            Short symId = (Short) tickSymbols.get(i);
            if (list.symbolIds.contains(symId)) {
                list.tickIndexes.add(i);
            }
        }
        logger.debug("Index array for list #" + list.id + " created");
    }

    /**
     * Removal is deferred by 3000 ms and ignored for lists not made by subscribe or when no
     * instance exists. When it runs, each context the list used drops the list id and is stopped
     * once no list uses it, and the whole cache is disposed after the last list goes.
     */
    public static void scheduleListRemoval(final List list) {
        if (instance != null && list instanceof TradeTickList) {
            SynchronizedTimer.DEFAULT.invokeAfter(3000L, new Runnable() {
                public final void run() {
                    // Rechecked because the instance may have been disposed during the delay.
                    if (instance != null) {
                        TradeTickCache cache = instance;
                        TradeTickList tickList = (TradeTickList) list;
                        // remove the list from all its symbol contexts
                        for (Iterator it = tickList.symbolIds.iterator(); it.hasNext();) {
                            Short sym = (Short) it.next();
                            SymbolContext sc = (SymbolContext) cache.symbolContexts.get(sym.shortValue());
                            sc.listIds.remove(tickList.id);
                            if (sc.listIds.isEmpty()) {
                                // dispose symbol context
                                sc.stop();
								logger.debug("SymbolContext(" + sc.getSymbol() + ") disposed");
                            }
                        }

                        // remove the list from the list collection
                        cache.listsById.remove(tickList.id);

	                    logger.debug("TradeTickList #" + tickList.id + " disposed");

	                    if (cache.listsById.isEmpty()) {
                            TradeTickCache.disposeInstance();
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the Swing event thread, posted by onFieldsChanged. Each pending tick gets the next
     * global index, goes into the ring and tickSymbols, triggers a flush when it fills the last
     * slot, and is appended to every index-array list of its symbol; listeners are told only after
     * the whole batch is in place.
     */
    private synchronized void addNewTicks() {
	    logger.trace("addNewTicks: " + pendingTicks.size() + " ticks");

        // LinkedHashMap keeps lists in the order they first got a tick, which is the order
        // listeners are notified.
        Map /*<Integer, Integer>*/ numberOfTicksForLists = new LinkedHashMap();

        for (Iterator it = pendingTicks.iterator(); it.hasNext();) {
            Pair pair = (Pair) it.next();
            Short symbolIndex = (Short) pair.getA();
            TradeTick tt = (TradeTick) pair.getB();

            SymbolContext sc = (SymbolContext) symbolContexts.get(symbolIndex.shortValue());

            // add the tick to the ring
            int index = tickCount++;
            // Example: tickCount 1025 gives index 1025 and slot 1.
            tickRing[index & 0x03FF] = tt;

            // add the tick symbol to the buffer
            tickSymbols.add(symbolIndex);

            // if the ring buffer is full, flush it to file
            if ((index & 0x03FF) == 0x03FF) {
                // Reached at indexes 1023, 2047 and so on; from here lookups of this block's ticks
                // go through the caches and file, so the ring can be reused from slot 0.
                memoryStartIndex = tickCount;
                // flush the ring buffer as a new block
                ByteBuffer buffer = ByteBuffer.allocate(48128); // 1024 * 47
                // Slot i becomes record i of the block, matching the slot getTradeTick uses when
                // reading it back.
                for (int i = 0; i < 1024; i++) {
                    tickRing[i].write(buffer);
                }
                int bufferIndex = index >> 10;
                blockBuffers.put(bufferIndex, buffer);
                // The last tick of the flushed block stays reachable as an object without
                // rebuilding it from the block.
                tickCache.put(index, tt);

                if (bufferIndex >= 7) {        // write to file only if 8 blocks are already cached
                    FileOutputStream fos = null;
                    try {
                        long startTime = System.currentTimeMillis();

                        int firstBlockIndex = 0;
                        if (bufferIndex > 7) {
                            firstBlockIndex = bufferIndex;
                        }

                        // Block 7 (index 8191) starts a new file with blocks 0 to 7 written in
                        // order from blockBuffers; each later block is appended alone, so block n
                        // starts at n * 48128 bytes, the offset getTradeTick reads from.
                        fos = new FileOutputStream(cacheFilePath, (bufferIndex > 7));
                        FileChannel fch = fos.getChannel();
                        for (int i = firstBlockIndex; i <= bufferIndex; i++) {
                            buffer = (ByteBuffer) blockBuffers.get(i);
                            // Rewinds so the channel writes the block from its first byte.
                            buffer.position(0);
                            fch.write(buffer);
                        }

                        long endTime = System.currentTimeMillis();
	                    logger.debug(String.valueOf(bufferIndex - firstBlockIndex + 1) + " block(s) written to cache in " + (endTime - startTime) + " ms");
                    } catch (Exception e) {
	                    logger.error("Error writing to trade tick cache", e);
                    }
                    finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (Exception ex) {
                                // nothing to do here
                            }
                        }
                    }
                }

	            logger.debug("Total number of trade ticks: " + tickCount);
            }

            // List ids not found in listsById are skipped.
            for (Iterator it2 = sc.listIds.iterator(); it2.hasNext();) {
                Integer listId = (Integer) it2.next();
                TradeTickList tickList = (TradeTickList) listsById.get(listId);
                if (tickList != null) {
                    // All-symbols lists need no entry because their list position equals the
                    // global index.
                    if (!tickList.allSymbols) {
                        tickList.tickIndexes.add(index);
                    }

                    Integer count = (Integer) numberOfTicksForLists.get(tickList.id);
                    numberOfTicksForLists.put(tickList.id, (count != null) ? Integer.valueOf(count.intValue() + 1) : Integer.valueOf(1));
                }
            }
        }

        // clear the list of pending ticks
        pendingTicks.clear();

        // Listeners receive the list itself and how many of this batch's ticks it gained.
        for (Iterator it = numberOfTicksForLists.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            TradeTickList tickList = (TradeTickList) listsById.get(entry.getKey());
            tickList.listener.onListTicksReceived(tickList, ((Integer) entry.getValue()).intValue());
	        logger.trace("listener(#" + tickList.id + ").newTicksReceived: " + entry.getValue() + " ticks");
        }
    }

    /**
     * Clears the date/time of ticks held as objects: those in tickCache and the ring slots below
     * tickCount & 0x03FF, the current block's filled slots. Example: tickCount 2050 clears slots 0
     * and 1.
     */
    @Override
    public void onTimeZoneChange(LiveChartState state) {
        // reset the date/time of all cached ticks
        for (Iterator it = tickCache.values().iterator(); it.hasNext();) {
            TradeTick tt = (TradeTick) it.next();
            tt.clearDateTime();
        }

        int limit = tickCount & 0x03FF;
        for (int i = 0; i < limit; i++) {
            tickRing[i].clearDateTime();
        }
    }

    /**
     * List view over the global tick sequence. With allSymbols, position equals global index;
     * otherwise tickIndexes maps position to global index in ascending order.
     */
    final class TradeTickList extends AbstractList {
        int id;
        /**
         * Symbol indexes as Short, matching what tickSymbols stores so contains matches.
         */
        Set /*<short>*/ symbolIds = new HashSet();
        boolean allSymbols = false;
        TradeTickCacheListener listener;
        List /*<Integer>*/ tickIndexes = new SmallIntegerArray();

        /*<implementation of abstract List class>*/
        @Override
        public final TradeTick get(int index) {
            if (allSymbols) {
                return getTradeTick(index);
            }
            return getTradeTick(((Integer) tickIndexes.get(index)).intValue());
        }

        @Override
        public final int size() {
            return (allSymbols) ? tickCount : tickIndexes.size();
        }
        /*</implementation of abstract List class>*/
    }

    /**
     * One per distinct symbol; receives record updates through its SymbolInfoRecord base, turns
     * trades into TradeTick objects, and forwards status changes to the listeners of the lists in
     * listIds.
     */
    public final class SymbolContext extends SymbolInfoRecord {
        short symbolIndex;
        Set /*<Integer>*/ listIds = new LinkedHashSet();
        /**
         * Latest tick accepted for this symbol, used to reject out-of-order and duplicate trades
         * and to derive the tick direction.
         */
        private TradeTick lastTick = null;

        SymbolContext(String symbol) {
            super(symbol);
        }

        /*<implementation of SymbolInfoRecord class>*/
        @Override
        public final void onFieldsChanged(ActiveRecord record, ActiveField[] changedFieldList) {
            // read the trade flag
            int flag = record.readIntField(StandardActiveFields.TRADE_FLAG);

            // A trade when EXT_FLAGS has bit 0x01, 0x02 or 0x08; otherwise TRADE_FLAG needs bit
            // 0x02 set and 0x01 clear, so flag 0x02 is a trade and 0x03 is not. Bit 0x02 of
            // EXT_FLAGS also selects the EXT_ price, condition and sequence fields.
            int exhf = record.readIntField(StandardActiveFields.EXT_FLAGS);
            boolean useExtLastPrice = (exhf & 0x02) != 0;
            boolean isTrade = (exhf & 0x08) != 0 || useExtLastPrice || (exhf & 0x01) != 0;
            if (!isTrade) {
                isTrade = ((flag & 0x02) != 0) && ((flag & 0x01) == 0);
            }

            boolean isTraceEnabled = logger.isTraceEnabled();

            // If any changed field is one of the three ignored fields, the whole update is
            // dropped, not just that field, and trace logging stops there.
            for (int i = 0; i < changedFieldList.length; i++) {
                ActiveField field = changedFieldList[i];

                // log the field value, if trace mode is enabled
                if (isTraceEnabled) {
					logger.trace("*  " + field.getName() + "=" + record.readField(field));
                }

                if (field == StandardActiveFields.FIRST_IGNORED_FIELD ||
                    field == StandardActiveFields.SECOND_IGNORED_FIELD ||
                    field == StandardActiveFields.THIRD_IGNORED_FIELD) {
                    // these fields are ignored by trade ticks
                    return;
                }
            }

            if (isTrade) {
                // The EXT_ price falls back to LAST_PRICE when it is NaN; an update with no usable
                // price adds no tick.
                double lastPrice = (useExtLastPrice) ? record.readDoubleField(StandardActiveFields.EXT_LAST_PRICE) : Double.NaN;
                if (Double.isNaN(lastPrice)) {
                    lastPrice = record.readDoubleField(StandardActiveFields.LAST_PRICE);
                }

                if (!Double.isNaN(lastPrice)) {
                    // A timestamp equal to the last tick's is accepted; only earlier ones are
                    // dropped.
                    long lastTime = ((DateTime) record.readField(StandardActiveFields.LAST_TIME)).millis;

                    // protect against receiving ticks with time smaller than the previous one
                    if (lastTick != null && lastTime < lastTick.getTimestamp()) {
                        return;
                    }

                    int lastVol = record.readIntField(StandardActiveFields.LAST_VOLUME);
                    String exchange = (String) record.readField(StandardActiveFields.EXCHANGE);
                    // Integer.MIN_VALUE is ignored by the duplicate check below, so a tick with
                    // that value is never treated as a repeat of the previous one.
                    int sequenceNumber = Integer.MIN_VALUE;
                    byte[] conditions = null;
                    if (useExtLastPrice) {
                        conditions = readFourByteFields(record, StandardActiveFields.EXT_TRADE_CONDITION_1, StandardActiveFields.EXT_TRADE_CONDITION_2, StandardActiveFields.EXT_TRADE_CONDITION_3, StandardActiveFields.EXT_TRADE_CONDITION_4);
                        sequenceNumber = record.readIntField(StandardActiveFields.EXT_SEQUENCE_NUMBER);
                    } else {
                        conditions = readFourByteFields(record, StandardActiveFields.TRADE_CONDITION_1, StandardActiveFields.TRADE_CONDITION_2, StandardActiveFields.TRADE_CONDITION_3, StandardActiveFields.TRADE_CONDITION_4);
                        sequenceNumber = record.readIntField(StandardActiveFields.SEQUENCE_NUMBER);
                    }

                    // check if we've got two trades with same sequence number
                    if (lastTick != null && sequenceNumber != Integer.MIN_VALUE && sequenceNumber == lastTick.getSequenceNumber()) {
	                    // print all fields received for this tick
	                    logger.info("Found two trades with same sequence number " + sequenceNumber);
	                    for (int i = 0; i < changedFieldList.length; i++) {
		                    ActiveField field = changedFieldList[i];
		                    logger.info("*  " + field.getName() + "=" + record.readField(field));
	                    }
                        return;
                    }

                    // 1 for an uptick, -1 for a downtick, 0 for the first tick or an unchanged
                    // price.
                    byte tickDir = 0;
                    if (lastTick != null && lastTick.getPrice() != lastPrice) {
                        tickDir = (byte) (lastPrice < lastTick.getPrice() ? -1 : 1);
                    }

                    int totalVol = record.readIntField(StandardActiveFields.TOTAL_VOLUME);
                    double netChange = record.readDoubleField(StandardActiveFields.NET_CHANGE);
                    Object buyerTag = record.readField(StandardActiveFields.BUYER_TAG);
                    Object sellerTag = record.readField(StandardActiveFields.SELLER_TAG);

                    // create new trade tick object
                    lastTick = new TradeTick(this, lastTime, lastPrice, lastVol, exchange, tickDir,
                                                    totalVol, netChange, sequenceNumber,
                                                    (buyerTag != null) ? buyerTag.toString() : null,
												    (sellerTag != null) ? sellerTag.toString() : null,
                                                    conditions);

                    if (logger.isTraceEnabled()) {
	                    logger.trace("TradeTick: " + symbol + ", price: " + lastTick.getPrice() + ", size: " + lastTick.getSize() + ", exch: " + lastTick.getExchange());
                    }

                    // Only the update that finds the queue empty posts addNewTicks, which drains
                    // everything queued by the time it runs, so a burst needs one event-thread
                    // task.
                    if (pendingTicks.isEmpty()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public final void run() {
                                addNewTicks();
                            }
                        });
                    }

                    // add a pending tick to the list
                    pendingTicks.add(new Pair(Short.valueOf(symbolIndex), lastTick));
                }
            }
        }

        /**
         * Packs four trade condition fields in order into a new array; a field reading null gives
         * 0.
         */
        private byte[] readFourByteFields(ActiveRecord record, ActiveField f1, ActiveField f2, ActiveField f3, ActiveField f4) {
            byte[] result = new byte[4];
            result[0] = readByteField(record, f1);
            result[1] = readByteField(record, f2);
            result[2] = readByteField(record, f3);
            result[3] = readByteField(record, f4);
            return result;
        }

        private byte readByteField(ActiveRecord record, ActiveField field) {
            Object objValue = record.readField(field);
            return (objValue == null) ? 0 : ((Byte) objValue).byteValue();
        }

        @Override
        public final void onTimeZoneOffsetChanged(TimeZoneOffset source) {
            super.onTimeZoneOffsetChanged(source);
            refreshSymbolTicks();
        }

        @Override
        public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus) {
            super.onStatusChanged(source, oldStatus, newStatus);

            // notify all listeners in all lists contained in this object that there is a change
            for (Iterator it = listIds.iterator(); it.hasNext();) {
                Integer listId = (Integer) it.next();
                TradeTickList tickList = (TradeTickList) listsById.get(listId);
                tickList.listener.onSymbolTicksReceived(this, newStatus);
            }
        }

        @Override
        public final void onSymbolInfoChanged() {
            super.onSymbolInfoChanged();
            refreshSymbolTicks();
        }
        /*</implementation of SymbolInfoRecord class>*/

        /*<helper methods>*/
        private void refreshSymbolTicks() {
            // reset the date/time of the cached ticks of this symbol
            for (Iterator it = tickCache.values().iterator(); it.hasNext();) {
                TradeTick tt = (TradeTick) it.next();
                // Only tickCache entries are touched; ticks still in the ring keep their
                // date/time.
                if (tt.getSymbol().equals(symbol)) {
                    tt.clearDateTime();
                }
            }
        }
        /*</helper methods>*/
    }

    /**
     * Retrieves a symbol context for the specified symbol if cache contains trade ticks for this symbol.
     * @param symbol        A symbol
     * @return if TradeTickCache contains trade ticks for this symbol, returns non-null symbol context
     * that provides static symbol info for the symbol in question.
     */
    public final SymbolInfoRecord getSymbolContext(String symbol) {
        // A context is returned even if it has been stopped, since contexts are never removed from
        // symbolIndexes; null only for symbols never subscribed in this instance.
        Short index = (Short) symbolIndexes.get(symbol);
        if (index != null) {
            return (SymbolInfoRecord) symbolContexts.get(index.shortValue());
        }

        return null;
    }
}
