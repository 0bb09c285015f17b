/*
 * Orders bars requests for the merge pass in the aggregator's timer tick. The latest start comes
 * first and null entries go last. Starts less than one whole day apart compare as equal.
 */
package com.lanvofen.jmafkit.marketcenter;

import java.util.Comparator;

final class BarsRequestComparator implements Comparator {

        //
        // Construction
        //
        
        BarsRequestComparator(SymbolAggregationHistoryHandler owner) {
        }
        
        //
        // Overriden public methods
        // 
        
        public final int compare(Object o1, Object o2) {
            int result = 0;
            McHistoricBarsAggregator.BarsRequest r1 = (McHistoricBarsAggregator.BarsRequest)o1;
            McHistoricBarsAggregator.BarsRequest r2 = (McHistoricBarsAggregator.BarsRequest)o2;
            if (r1 == null) {
                if (r2 != null) {
                    result = 1;
                }
            }
            else if (r2 == null) {
                result = -1;
            }
            else {
                // Example: if r1 starts two days after r2, this gives (−2 days) / 1 day = −2, so
                // r1 sorts first. A 23-hour gap truncates to 0, so the two count as equal.
                result = (int)((r2.start.getTotalMilliseconds() - r1.start.getTotalMilliseconds()) / (1000 * 60 * 60 * 24));
            }
            return result;
        }
    }
