/*
 * Batches historic bar requests per symbol and aggregation, merges nearby dates into wider ranges,
 * and sends them over the session with at most two in flight. requestBars routes each request to a
 * handler for its "code.symbol" key, creating the handler on demand. The handler answers from its
 * cache or collects pending requests. On each timer tick, every handler's pending requests are
 * merged and passed to queueRequest, which sends packets while connected. Replies are matched by
 * clientData, aligned and handed back to the handler through onRequestExecuted, which frees a slot
 * and sends the next queued request.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

public class McHistoricBarsAggregator extends CommunicationEventsAdapter implements SynchronizedTimerListener {
    private McSession session;
    /**
     * Maps the clientData of each sent request to that request. Entries are removed on a reply, on
     * an error, or in bulk on disconnect.
     */
    private java.util.Hashtable pendingByClientId = new java.util.Hashtable();
    /**
     * Keyed by Aggregation code + "." + symbol, the same string that getAggregationSymbol builds,
     * so idle cleanup removes the right entry.
     */
    private java.util.Hashtable handlersByKey = new java.util.Hashtable();
    private SynchronizedTimer timer;
    /**
     * FIFO of requests waiting for a send slot; sendQueuedRequests takes entries from index 0.
     */
    private FastVector queuedRequests = new FastVector();
    /**
     * Sent requests awaiting a reply; sendQueuedRequests stops sending once this holds two.
     */
    private FastVector inFlightRequests = new FastVector();
    /**
     * Counts ticks so that idle cleanup runs on every sixth tick.
     */
    private int tickCounter = 0;
    private static final Logger log = Logger.getLogger(McHistoricBarsAggregator.class);
    
    //
    // Construction
    //
    public McHistoricBarsAggregator(McSession session) {
        this.session = session;
        // Registers for onBarsSet, the error callback and the connection events below.
        this.session.addCommunicationListener(this);
        timer = new SynchronizedTimer(250, 5);
        timer.addListener(this, 250);
    }
    
    //
    // Public methods
    //
    
    public final void requestBars(DateTime barsDate, String symbol, 
                                  Aggregation aggregation, HistoricBarListener listener) {
        
        Debug.assertTrue(Aggregation.isPeriodic(aggregation));
        
        SymbolAggregationHistoryHandler handler = null;
        // Handlers are created on first use and reused afterwards, so every request for one key
        // shares a single cache and pending list.
        if (!handlersByKey.containsKey(Aggregation.toCode(aggregation) + "." + symbol)) {
            handler = new SymbolAggregationHistoryHandler(this, this, symbol, aggregation);
            handlersByKey.put(Aggregation.toCode(aggregation) + "." + symbol, handler);
        }
        else {
            handler = (SymbolAggregationHistoryHandler)(handlersByKey.get(Aggregation.toCode(aggregation) + "." + symbol));
        }
        // The handler either answers at once (from cache or a fetched range), joins an active
        // request, or adds a pending request that the next ticks send.
        handler.requestBar(barsDate, listener);
    }
    
    /**
     * Does nothing for an unknown key. Otherwise the listener is taken off that handler's pending
     * and active requests, so it won't be called back.
     */
    public final void removeListener(String symbol, Aggregation aggregation, HistoricBarListener listener) {
        if (!handlersByKey.containsKey(Aggregation.toCode(aggregation) + "." + symbol)) {
            return;
        }
        SymbolAggregationHistoryHandler handler = (SymbolAggregationHistoryHandler)(handlersByKey.get(Aggregation.toCode(aggregation) + "." + symbol));
        handler.removeListener(listener);
    }
    
    public void onTimerTick() {
        Iterator it = this.handlersByKey.values().iterator();
        while (it.hasNext()) {
            SymbolAggregationHistoryHandler handler = (SymbolAggregationHistoryHandler)it.next();
            // A handler that received requests since the last tick is skipped once so that more
            // dates can accumulate before merging; the counter reset lets the next quiet tick send
            // them.
            if (handler.requestsIssued > 0) {
                handler.requestsIssued = 0;
                handler.idleTicks = 0;
                continue;
            }
            
            // idleTicks grows only while the handler has nothing pending and nothing in flight.
            if (handler.pendingRequests.size() == 0) {
                if (handler.activeRequests.size() == 0) {
                    handler.idleTicks++;
                }
                continue;
            }
            //
            // If only one request is submitted, send it.  Otherwise, try
            // to merge left-to-right adjacent requests
            //
            
            if (handler.pendingRequests.size() == 1) {
                // A single pending request needs no sorting or merging and goes straight to the
                // send queue.
                BarsRequest request = (BarsRequest)handler.pendingRequests.get(0);
                handler.sender.queueRequest(request);
                handler.pendingRequests.removeElement(request);
                handler.activeRequests.addElement(request);
                continue;
            }
            
            int overallMerges = 0;
            int mergesExecuted = 0;
            BarsRequest requests[] = new BarsRequest[0];
            requests = (BarsRequest[])handler.pendingRequests.toArray(requests);
            int limit = requests.length;
            // After this sort, requests[i] starts no earlier than requests[i+1] (latest first).
            java.util.Arrays.sort(requests, 0, requests.length, new BarsRequestComparator(handler));
            do {
                mergesExecuted = 0;
                for (int i = 0; i < limit - 1; i++) {
                    // Measures the gap between the later request's start and the earlier request's
                    // end; pairs more than 5 periods apart are not merged.
                    if (handler.periodsBetween(requests[i].start, requests[i + 1].end) > 5) {
                        continue;
                    }
                    // The merged span runs from the earlier start to the later end. For daily
                    // bars, calendar days are scaled to about 5/7 plus one. For example, 140 days
                    // becomes 700 / 7 + 1 = 101, which merges, and 209 days becomes 1045 / 7 + 1 =
                    // 150, which doesn't.
                    long spanPeriods = handler.periodsBetween(requests[i + 1].start, requests[i].end);
                    if (handler.aggregation == Aggregation.daily) {
                        spanPeriods *= 5;
                        spanPeriods /= 7;
                        spanPeriods += 1;
                    }
                    if (spanPeriods >= 150) {
                        continue;
                    }
                    
                    //
                    // Eliminate entry 'i+1' and merge its subscribers and coverage into
                    // entry i.
                    //
                
                    BarsRequest firstRequest = requests[i];
                    BarsRequest nextRequest = requests[i + 1];
                    Debug.assertTrue(firstRequest.start.millis > nextRequest.start.millis);
                    // The later request is widened back to the earlier start and keeps its own
                    // end, so it covers both ranges.
                    firstRequest.start = nextRequest.start;
                    Enumeration listenerKeys = nextRequest.listeners.keys();
                    while (listenerKeys.hasMoreElements()) {
                        HistoricBarListener listener = (HistoricBarListener)listenerKeys.nextElement();
                        // Each listener keeps the date it asked for; a listener present in both
                        // requests ends up with nextRequest's date, because put replaces the
                        // value.
                        firstRequest.listeners.put(listener, nextRequest.listeners.get(listener));
                    }
                    nextRequest.listeners.clear();
                    // The nulled slot sorts to the end under BarsRequestComparator, which is what
                    // the re-sort and the shrinking limit rely on.
                    requests[i + 1] = null;
                    mergesExecuted++;
                    overallMerges++;
                    // Skips the absorbed slot, so each entry takes part in at most one merge per
                    // pass; further merges happen in the next pass.
                    i += 1;
                }
                if (mergesExecuted > 0) {
                    java.util.Arrays.sort(requests, 0, limit, new BarsRequestComparator(handler));
                }
                // Drops the nulled slots from the range that the next pass and the rebuild look
                // at. Passes repeat until one merges nothing.
                limit -= mergesExecuted;
            } while (mergesExecuted > 0);
            // The pending list is rebuilt only after merges, so unmerged requests keep their
            // original order.
            if (overallMerges > 0) {
                handler.pendingRequests.removeAllElements();
                for (int i = 0; i < limit; i++) {
                    handler.pendingRequests.addElement(requests[i]);
                }
            }
            // Every remaining pending request is queued for sending and tracked as active until
            // queueRequestCompleted removes it.
            for (int i = 0; i < handler.pendingRequests.size(); i++) {
                BarsRequest request = (BarsRequest)handler.pendingRequests.get(i);
                handler.sender.queueRequest(request);
                handler.activeRequests.addElement(request);
            }
            handler.pendingRequests.removeAllElements();
        }
        tickCounter++;
        // Cleanup runs when the counter passes 5, which is once every six ticks.
        if (tickCounter > 5) {
            tickCounter = 0;
            
            //
            // Look for inactive handlers and clear them
            //
            ArrayList toClear = new ArrayList();
            // Keys are gathered first and removed after the loop, so the Hashtable isn't modified
            // while its values are being iterated.
            it = this.handlersByKey.values().iterator();
            while (it.hasNext()) {
                SymbolAggregationHistoryHandler handler = (SymbolAggregationHistoryHandler)it.next();
                // Only handlers with more than 50 idle ticks are dropped; a cache miss in
                // requestBar resets the count.
                if (handler.getIdleTicks() > 50) {
                    toClear.add(handler.getAggregationSymbol());
                }
            }
            for (int i = 0; i < toClear.size(); i++) {
                this.handlersByKey.remove(toClear.get(i));
            }
        }
    }
    
    /**
     * Gives the wire periodicity written as a short in each request and checked in onBarsSet.
     * Aggregations other than daily, weekly and monthly are logged and get the daily code.
     */
    private static int periodicityCode(Aggregation aggregation) {
        if (aggregation == Aggregation.daily) {
            return -1;
        }
        else if (aggregation == Aggregation.weekly) {
            return -2;
        }
        else if (aggregation == Aggregation.monthly) {
            return -3;
        }
        log.warn("HistoricBarsAggregator: Aggregation " + Aggregation.toCode(aggregation) + " not supported in this context");
        return -1;
    }
    
    
    
    /**
     * 
     * @param aggregation Time frame 
     * @return The approximate length of a period, in seconds
     */
    private static long periodLengthSeconds(Aggregation aggregation, int periods) {
        if (aggregation == Aggregation.daily) {
            return 86400;
        }
        else if (aggregation == Aggregation.weekly) {
            return 86400 * 7;
        }
        else if (aggregation == Aggregation.monthly) {
            return 86400 * 31;
        }
        else if (aggregation == Aggregation.intraday) {
            return 0;
        }
        log.warn("HistoricBarsAggregator: Aggregation " + aggregation.toString() + " not supported in this context");
        return 86400 * 3;
    }
    
    
    /**
     * Called through a handler's sender field from onTimerTick; tries to send right away.
     */
    public final void queueRequest(BarsRequest request) {
        this.queuedRequests.addElement(request);
        sendQueuedRequests();
    }
    
    private void sendQueuedRequests() {
        // While disconnected, requests stay queued; onConnected calls this again.
        if (!session.isConnected()) {
            return;
        }
        while (inFlightRequests.size() < 2 && queuedRequests.size() > 0) {
            BarsRequest request = (BarsRequest)queuedRequests.firstElement();
            queuedRequests.removeElementAt(0);
            // A request whose listeners have all been removed is not sent but is completed through
            // its handler, with null data and no listeners to answer.
            if (request.listeners.size() > 0) {
                inFlightRequests.addElement(request);
                
                java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream out = new java.io.DataOutputStream(byteStream);
                // Each send gets a new clientData, registered before sending so the reply can be
                // matched to this request.
                request.clientData = McSession.GetAndIncrementClientData();
                pendingByClientId.put(request.clientData, request);
                try {
                    // Packet layout: a type byte, the clientData int, the symbol, the periodicity
                    // short, then the start and end as seconds.
                    out.writeByte(64);
                    out.writeInt(request.clientData);
                    IOHelpers.writeString(out, request.symbol);
                    int periodicity = periodicityCode(request.aggregation);
                    
                    out.writeShort(periodicity);
                    DateTime start = new DateTime(request.start);
                    DateTime end = new DateTime(request.end);
                    // Copies are padded so the request's own dates stay unchanged. A daily request
                    // for date D asks for D minus one day through D plus one day, and the handler
                    // later trims the extra bars.
                    start.subtractMillis2(1000 * periodLengthSeconds(request.aggregation, 0));
                    end.addMillis2(1000 * periodLengthSeconds(request.aggregation, 0));
                    out.writeInt(IOHelpers.toSeconds(start));
                    out.writeInt(IOHelpers.toSeconds(end));
                    out.flush();
                    byte[] toSend = byteStream.toByteArray();
                    session.sendPacket(toSend);
                }
                catch (Exception ex) {
                    // At this point the request is already in inFlightRequests and
                    // pendingByClientId.
                    throw new PackagedException(ex);
                }
            }
            else {
                SymbolAggregationHistoryHandler handler = (SymbolAggregationHistoryHandler)handlersByKey.get(Aggregation.toCode(request.aggregation) + "." + request.symbol);
                if (handler != null) {
                    handler.queueRequestCompleted(request);
                }
            }
        }
    }
    
    /**
     * Frees an in-flight slot and completes the request in its handler, then fills the slot from
     * the queue. If idle cleanup has removed the handler, the results are dropped.
     */
    private void onRequestExecuted(BarsRequest request) {
        if (inFlightRequests.contains(request)) {
            inFlightRequests.removeElement(request);
        }
        else {
            log.warn("HistoricBarsAggregator: Notified of an executed BarsRequest that isn't accounted for");
        }
        SymbolAggregationHistoryHandler handler = (SymbolAggregationHistoryHandler)handlersByKey.get(Aggregation.toCode(request.aggregation) + "." + request.symbol);
        log.trace("Executed " + request.symbol + "[" + Aggregation.toCode(request.aggregation) + "] for " + request.start.format());
        if (handler != null) {
            handler.queueRequestCompleted(request);
        }
        sendQueuedRequests();
    }
    
    @Override
    public void onBarsSet(int clientData, String symbol, short periodicity, BarData[] data) {
        // Replies for unknown clientData, including replies to requests cleared on disconnect, are
        // ignored.
        if (!pendingByClientId.containsKey(clientData)) {
            return;
        }
        BarsRequest request = (BarsRequest)pendingByClientId.get(clientData);
        // The mapping is consumed before the symbol and periodicity checks.
        pendingByClientId.remove(clientData);
        if (!request.symbol.equals(symbol)) {
            log.warn("HistoricBarsAggregator: onBarsSet contains valid clientData but instead of " + request.symbol + " the symbol is " + symbol);
            return;
        }
        if (periodicityCode(request.aggregation) != periodicity) {
            log.warn("HistoricBarsAggregator: onBarsSet contains valid clientData and symbol but instead of " + periodicityCode(request.aggregation) + " periodicity is " + periodicity);
            return;
        }
        // Normalises the bar dates before the handler caches them and looks them up by exact
        // millis.
        request.alignBars(data);
        onRequestExecuted(request);
        
    }
    
    @Override
    public void onBarsWithClientDataError(int clientData, int errorCode, String errorMsg) {
        if (!pendingByClientId.containsKey(clientData)) {
            return;
        }
        BarsRequest request = (BarsRequest)pendingByClientId.get(clientData);
        // Every error code is turned into an empty completion, and the clientData is dropped.
        pendingByClientId.remove(clientData);
        // Both branches pass an empty array, so each listener of the request receives null.
        if (errorCode == McSession.noValue) {
            log.info("HistoricBarsAggregator: Notified of an incomplete response for " + request.symbol + " " + Aggregation.toCode(request.aggregation));
            request.alignBars(new BarData[0]);
            onRequestExecuted(request);
        }
        else {
            log.warn("HistoricBarsAggregator: Error " + errorCode + " for " + request.symbol + " " + Aggregation.toCode(request.aggregation) + ": " + errorMsg);
            request.alignBars(new BarData[0]);
            onRequestExecuted(request);
        }
    }
    
    @Override
    public void onConnected() {
        sendQueuedRequests();
    }
    
    @Override
    public void onDisconnected() {
        // In-flight requests return to the front of the send queue and are sent again after
        // reconnection, each with a new clientData.
        while (this.inFlightRequests.size() > 0) {
            queuedRequests.insertElementAt(inFlightRequests.pop(), 0);
        }
        // Any reply still arriving for the old clientData values is then ignored by both
        // callbacks.
        pendingByClientId.clear();
    }
    
    //
    // Implementation classes
    //
    
    
    final class BarsRequest {
        public String symbol;
        public Aggregation aggregation;
        public DateTime start;
        public DateTime end;
        /**
         * Stays -1 until sendQueuedRequests assigns a value.
         */
        public int clientData;
        /**
         * Maps each listener to the date it asked for, so a listener has at most one date per
         * request.
         */
        public java.util.Hashtable listeners = new java.util.Hashtable();
        public BarData data[] = null;
        
        //
        // Construction
        //
        
        public BarsRequest(String symbol, Aggregation aggregation, DateTime start, DateTime end) {
            this.symbol = symbol;
            this.aggregation = aggregation;
            // New DateTime objects are built here rather than keeping the caller's references.
            this.start = new DateTime(start);
            this.end = new DateTime(end);
            this.clientData = -1;
        }
        
        //
        // Public methods
        //
        
        public final void addListener(DateTime barsDate, HistoricBarListener listener) {
            listeners.put(listener, barsDate);
        }
        
        /**
         * Truncates incoming bars to the day and aligns weekly bars on weekday 4
         * and monthly bars on the first of the month.
         */
        public final void alignBars(BarData[] inBars) {
            data = inBars;
            for (int i = 0; i < data.length; i++) {
                DateTime dateTime = data[i].sessionDate;
                // This changes the sessionDate objects of the incoming bars in place.
                dateTime.truncateToDay();
                if (aggregation == Aggregation.weekly) {
                    // Moves forward one day at a time, so a weekly bar dated after weekday 4 moves
                    // into the following week.
                    while (dateTime.getWeekday() != 4) {
                        dateTime.addDays(1);
                    }
                }
                else if (aggregation == Aggregation.monthly) {
                    // For example, day 17 minus 16 days lands on day 1.
                    dateTime.subtractDays(dateTime.getDay() - 1);
                }
            }
        }
    }
    
    /**
     * A date range whose request has completed. The handler answers null for dates inside it that
     * its cache lacks.
     */
    final class BarsSegment {
        public BarsSegment(DateTime start, DateTime end) {
            this.start = start;
            this.end = end;
        }
        
        public DateTime start;
        public DateTime end;
    }
}
