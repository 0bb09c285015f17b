/*
 * Serves bar requests for one symbol and aggregation from a date-sorted cache of bars; any other
 * request becomes a pending request that the aggregator's timer merges and sends. requestBar
 * answers from the cache, answers null inside ranges already fetched, joins an active request
 * covering the date, or adds a pending request for that single date. The aggregator reads and
 * changes pendingRequests, activeRequests, requestsIssued and idleTicks directly on each tick.
 * When a request finishes, the aggregator calls queueRequestCompleted, which splices the returned
 * bars into the cache, answers every listener and records the fetched range.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.FastVector;

import java.util.Enumeration;

final class SymbolAggregationHistoryHandler {
        //
        // Construction
        //
        
        public SymbolAggregationHistoryHandler(McHistoricBarsAggregator aggregator, McHistoricBarsAggregator sender, String symbol, Aggregation aggregation) {
            // aggregator is kept as owner to build the inner BarsRequest and BarsSegment objects;
            // sender receives the queueRequest calls.
            this.cachedBars = new FastVector();
            this.pendingRequests = new FastVector();
            this.activeRequests = new FastVector();
            this.fetchedSegments = new FastVector();
            this.requestsIssued = 0;
            this.idleTicks = 0;
            this.sender = sender;
            this.symbol = symbol;
            this.aggregation = aggregation;
            this.owner = aggregator;
        }
        
        //
        // Public methods
        //
        
        public final String getAggregationSymbol() {
            // Must match the key the aggregator uses in handlersByKey, or idle cleanup would not
            // find this handler.
            return Aggregation.toCode(aggregation) + "." + this.symbol;
        }
        
        public final void requestBar(DateTime barsDate, HistoricBarListener listener) {
            BarData bar = null;
            if (cachedBars.size() != 0) {
                DateTime firstBar = new DateTime(((BarData)cachedBars.firstElement()).sessionDate);
                DateTime lastBar = new DateTime(((BarData)cachedBars.lastElement()).sessionDate);
                
                //
                // Check the cache for the day
                //
                if (barsDate.millis >= firstBar.millis && barsDate.millis <= lastBar.millis) {
                    int lowerBound = 0;
                    int upperBound = cachedBars.size();
                    while (lowerBound < upperBound) {
                        int mid = (lowerBound + upperBound) / 2;
                        DateTime currBar = new DateTime(((BarData)cachedBars.get(mid)).sessionDate);
                        if (barsDate.millis < currBar.millis) {
                            upperBound = mid;
                        }
                        else if (barsDate.millis <= currBar.millis) {
                            bar = (BarData)cachedBars.get(mid);
                            break;
                        }
                        else {
                            lowerBound = mid + 1;
                        }
                    }
                }
            }
            if (bar != null) {
                // Cache hits don't reset idleTicks; only the misses below do.
                listener.onBar(bar);
                return;
            }
            idleTicks = 0;
            
            //
            // Check the segments that have already been fetched
            //
            
            for (int i = 0; i < this.fetchedSegments.size(); i++) {
                McHistoricBarsAggregator.BarsSegment barsSegment = (McHistoricBarsAggregator.BarsSegment)fetchedSegments.get(i);
                
                //
                // A date matched by a fetched segment is answered with null.
                //
                
                if (barsSegment.start.millis <= barsDate.millis && barsSegment.end.millis >= barsDate.millis) {
                    listener.onBar(null);
                    return;
                }
                
            }
            
            //
            // Attach to an active request that matches this date
            //
            
            for (int i = 0; i < this.activeRequests.size(); i++) {
                McHistoricBarsAggregator.BarsRequest barsRequest = (McHistoricBarsAggregator.BarsRequest)activeRequests.get(i);
                
                // Pending requests are not searched, so a repeated date can create a second
                // pending request; the merge pass folds equal dates together.
                if (barsRequest.start.millis <= barsDate.millis && barsRequest.end.millis >= barsDate.millis) {
                    ((McHistoricBarsAggregator.BarsRequest)activeRequests.get(i)).addListener(barsDate, listener);
                    return;
                }
            }
            
            //
            // Nothing in cache -- make this date a pending request for broadcasting
            //
            
            requestsIssued++;
            // Starts as a single-date range; merging and the one-period padding at send time widen
            // what is actually fetched.
            McHistoricBarsAggregator.BarsRequest pendingRequest = owner.new BarsRequest(symbol, aggregation, barsDate, barsDate);
            
            pendingRequest.addListener(barsDate, listener);
            pendingRequests.addElement(pendingRequest);
        }
        
        /**
         * A request left with no listeners is later completed without being sent.
         */
        public final void removeListener(HistoricBarListener listener) {
            for (int i = 0; i < pendingRequests.size(); i++) {
                if (((McHistoricBarsAggregator.BarsRequest)pendingRequests.get(i)).listeners.containsKey(listener)) {
                    ((McHistoricBarsAggregator.BarsRequest)pendingRequests.get(i)).listeners.remove(listener);
                }
            }
            for (int i = 0; i < this.activeRequests.size(); i++) {
                if (((McHistoricBarsAggregator.BarsRequest)activeRequests.get(i)).listeners.containsKey(listener)) {
                    ((McHistoricBarsAggregator.BarsRequest)activeRequests.get(i)).listeners.remove(listener);
                }
            }
        }
        
        public final int getIdleTicks() {
            return idleTicks;
        }
        
        public final void queueRequestCompleted(McHistoricBarsAggregator.BarsRequest request) {
            // Requests that are not active, for example ones already completed, are ignored.
            if (!this.activeRequests.contains(request)) {
                return;
            }
            activeRequests.removeElement(request);
            
            //
            // Merge the received bars into the cache, then answer the listeners
            //
            
            int lowerIndex = 0, upperIndex = 0;
            DateTime start = request.start;
            DateTime end = request.end;
            BarData[] bars = request.data;
            
            if (bars != null && bars.length != 0) {
                // Cached bars from lowerIndex up to but not including upperIndex are replaced by
                // the new bars.
                lowerIndex = indexOfBarAt(start);
                upperIndex = indexOfBarAt(end);
                
                int startIndex = 0;
                int endIndex = bars.length - 1;
                // Trims the padding bars that lie outside the request's start..end before they are
                // cached.
                while (startIndex < bars.length) {
                    if (bars[startIndex].sessionDate.millis >= start.millis) {
                        break;
                    }
                    
                    startIndex += 1;
                }
                while (endIndex >= 0) {
                    if (bars[endIndex].sessionDate.millis <= end.millis) {
                        break;
                    }
                    
                    endIndex -= 1;
                }
                if (startIndex <= endIndex) {
                    BarData[] inBars = new BarData[endIndex - startIndex + 1];
                    System.arraycopy(bars, startIndex, inBars, 0, endIndex - startIndex + 1);
                    if (upperIndex > lowerIndex) {
                        cachedBars.removeElementsAt(lowerIndex, upperIndex - lowerIndex);
                    }
                    cachedBars.insertElementsAt(inBars, lowerIndex);
                }
            }
            Enumeration listenerKeys = request.listeners.keys();
            while (listenerKeys.hasMoreElements()) {
                HistoricBarListener listener = (HistoricBarListener)listenerKeys.nextElement();
                // Requests completed without being sent have no listeners, so their null data is
                // never read here.
                BarData[] data = request.data;
                DateTime lookup = (DateTime)request.listeners.get(listener);
                BarData foundBar = null;
                if (data.length != 0) {
                    DateTime firstBar = new DateTime(data[0].sessionDate);
                    DateTime lastBar = new DateTime(data[data.length - 1].sessionDate);
                    
                    // The search covers the full reply array, padding bars included.
                    if (lookup.millis >= firstBar.millis && lookup.millis <= lastBar.millis) {
                        int lowerBound = 0;
                        int upperBound = data.length;
                        while (lowerBound < upperBound) {
                            int mid = (lowerBound + upperBound) / 2;
                            DateTime currBar = new DateTime(data[mid].sessionDate);
                            if (lookup.millis < currBar.millis) {
                                upperBound = mid;
                            }
                            else if (lookup.millis <= currBar.millis) {
                                foundBar = data[mid];
                                break;
                            }
                            else {
                                lowerBound = mid + 1;
                            }
                        }
                    }
                }
                // Gets null when no bar in the reply matches the date exactly.
                listener.onBar(foundBar);
            }
            request.listeners.clear();
            
            // A single-date request spans 0 periods and is not recorded, so only merged ranges
            // answer later dates with null.
            if (periodsBetween(request.start, request.end) > 0) {
                fetchedSegments.addElement(owner.new BarsSegment(request.start, request.end));
            }
        }
        
        //
        // Private methods
        //
        
        long periodsBetween(DateTime start, DateTime end) {
            if (aggregation == Aggregation.daily) {
                return Math.abs(start.getTotalMilliseconds() - end.getTotalMilliseconds()) / (1000 * 60 * 60 * 24);
            }
            else if (aggregation == Aggregation.weekly) {
                return Math.abs(start.getTotalMilliseconds() - end.getTotalMilliseconds()) / (1000 * 60 * 60 * 24 * 7);
            }
            else {
                return Math.abs(start.getYear() * 12 + start.getMonth() - end.getYear() * 12 - end.getMonth());
            }
        }
        
        /**
         * Returns 0 for an empty cache or a date before the first bar, and size() for a date after
         * the last bar. Otherwise it returns the index of an exact match or the insertion point.
         */
        private int indexOfBarAt(DateTime date) {
            if (cachedBars.size() == 0) {
                return 0;
            }
            DateTime firstBar = new DateTime(((BarData)cachedBars.firstElement()).sessionDate);
            DateTime lastBar = new DateTime(((BarData)cachedBars.lastElement()).sessionDate);
            if (date.millis < firstBar.millis) {
                return 0;
            }
            else if (date.millis > lastBar.millis) {
                return cachedBars.size();
            }
            int lowerBound = 0;
            int upperBound = cachedBars.size();
            while (lowerBound < upperBound) {
                int mid = (lowerBound + upperBound) / 2;
                DateTime currBar = new DateTime(((BarData)cachedBars.get(mid)).sessionDate);
                if (date.millis < currBar.millis) {
                    upperBound = mid;
                }
                else if (date.millis <= currBar.millis) {
                    return mid;
                }
                else {
                    lowerBound = mid + 1;
                }
            }
            return lowerBound;
        }
        
        
        //
        // Member data
        //
        
        private String symbol;
        /**
         * Sorted ascending by sessionDate; queueRequestCompleted keeps that order by splicing runs
         * in place.
         */
        private FastVector cachedBars;
        private FastVector fetchedSegments;
        FastVector pendingRequests;
        FastVector activeRequests;
        McHistoricBarsAggregator sender;
        Aggregation aggregation;
        /**
         * Reset to 0 by the aggregator on the tick after new requests arrive.
         */
        int requestsIssued;
        /**
         * Read by the aggregator's idle cleanup; a cache miss in requestBar or a tick with new
         * requests resets it.
         */
        int idleTicks;
        private McHistoricBarsAggregator owner;
    }
