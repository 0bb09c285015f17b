package com.lanvofen.jmaf.brokerhistory;

import com.lanvofen.jmaf.util.DateTime;

/**
 * Api for filtering broker summary
 */
public final class BrokerHistoryFilter {

    /** Duration types. */
    private byte durationType = 0;

    /** Is block trade filter. */
    private boolean blockTrade = false;

    /**
     * Compared with equals() in equals, so it must be non-null before a filter is compared.
     */
    private String symbol;

    /** This is used for the date range for the query. */
    private DateTime startTime;

    /** This is used for the date range for the query. */
    private DateTime endTime;

    /**
     * Creates a broker history filter.
     * @param symbol the symbol in standard symbology.
     */
    public BrokerHistoryFilter(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @return the symbol in standard symbology.
     */
    public final String getSymbol() {
        return symbol;
    }

    /**
     * @param symbol the symbol to set
     */
    public final void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    /**
     * @return the durationType
     */
    public final byte getDurationType() {
        return durationType;
    }

    /**
     * @param durationType the durationType to set
     */
    public final void setDurationType(byte durationType) {
        this.durationType = durationType;
    }

    /**
     * @return the blockTrade
     */
    public final boolean isBlockTrade() {
        return blockTrade;
    }

    /**
     * @param blockTrade the blockTrade to set
     */
    public final void setIsBlockTrade(boolean blockTrade) {
        this.blockTrade = blockTrade;
    }

    /**
     * @return the startTime
     */
    public final DateTime getStartTime() {
        return startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public final void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public final DateTime getEndTime() {
        return endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public final void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }


    /**
     * We define equivalency as follows: symbol, block trade and duration type must match; for
     * duration type 3 the start and end times must match too.
     */
    @Override
    public final boolean equals(Object obj) {
        // Symbol, block trade flag and duration type must always match. The start and end times
        // only count when the duration type is 3; for any other type, filters with different times
        // are equal.
        if(obj instanceof BrokerHistoryFilter) {
            BrokerHistoryFilter  o = (BrokerHistoryFilter)obj;
            if (symbol.equals(o.symbol) && blockTrade == o.blockTrade && durationType == o.durationType) {
                // Only this filter's times are dereferenced here, so for type 3 startTime and
                // endTime must be set on the receiver. The other filter's times may be null, which
                // just makes the filters unequal.
                if( (durationType == 3) && (!startTime.equals(o.startTime) || !endTime.equals(o.endTime)) ) {
                    return false; // Start and end times don't match.
                }
                else // duration types do match, so we have a winner
                    return true;
            }
        }
        return false;
    }

}
