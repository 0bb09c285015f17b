package com.lanvofen.jmaf.timesales;

/**
 * Default implementation designed to filter BID/ASK quotes.
 */
public final class TimeSalesQuoteFilter extends TimeSalesFilterBase {
    
    @Override
    public final boolean accepts(TimeSalesInfo tsi, TimeSalesProvider provider) {
        // Rejects null ticks, and accepts BID or ASK in any case.
        if(tsi == null) return false;
        String longType = tsi.getLongType();
        return ("BID".equalsIgnoreCase(longType)) || //NON-NLS 
           ("ASK".equalsIgnoreCase(longType)); //NON-NLS 
    }
}
