/*
 * Carries the parameters of one time-and-sales request: symbol, time window, display time type,
 * tick count per request, and flags for history, quotes and block trades. The window stays at -1
 * until setTimeFrom, setTimeTo or setTimeRange fills it. isForceServerRequest combines the
 * block-trade flag with a property from the chart pad settings.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.runtime.LiveChartState;

public final class TimeSalesRequestData {

    private String symbol = null;
    /**
     * Stays -1 until a setter runs, and so does timeTo.
     */
    private long timeFrom = -1;
    private long timeTo = -1;

    /**
     * Defaults to false; setTimeRange always sets it to true.
     */
    private boolean unlimitedHistory;
    private int displayTimeType = 0;

    private boolean dynamic = true;
    private boolean noHistoricalQuotes = false;

    private int numberOfTicksPerRequest = 0;
    private boolean onlyBlockTrades = false;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public TimeSalesRequestData() {
    }

    public TimeSalesRequestData(String symbol) {
        this.symbol = symbol;
    }

    // ------------------------------------------------------------------------
    // Getters
    // ------------------------------------------------------------------------

    public final String getSymbol() {
        return symbol;
    }

    public final void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public final long getTimeFrom() {
        return timeFrom;
    }

    public final void setTimeFrom(long timeFrom) {
        this.timeFrom = timeFrom;
    }

    public final long getTimeTo() {
        return timeTo;
    }

    public final void setTimeTo(long timeTo) {
        this.timeTo = timeTo;
    }

    public final boolean isUnlimitedHistory() {
        return unlimitedHistory;
    }

    public final void setUnlimitedHistory(boolean unlimitedHistory) {
        this.unlimitedHistory = unlimitedHistory;
    }

    public final int getDisplayTimeType() {
        return displayTimeType;
    }

    public final void setDisplayTimeType(int displayTimeType) {
        this.displayTimeType = displayTimeType;
    }

    public final boolean isDynamic() {
        return dynamic;
    }

    public final void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public final boolean isNoHistoricalQuotes() {
        return noHistoricalQuotes;
    }

    public final void setNoHistoricalQuotes(boolean noHistoricalQuotes) {
        this.noHistoricalQuotes = noHistoricalQuotes;
    }

    public final int getNumberOfTicksPerRequest() {
        return numberOfTicksPerRequest;
    }

    public final void setNumberOfTicksPerRequest(int numberOfTicksPerRequest) {
        this.numberOfTicksPerRequest = numberOfTicksPerRequest;
    }

    public final boolean isOnlyBlockTrades() {
        return onlyBlockTrades;
    }

    public final void setOnlyBlockTrades(boolean onlyBlockTrades) {
        this.onlyBlockTrades = onlyBlockTrades;
    }

    /**
     * Builds a window within one day from dateTime's millisecond value; a null dateTime means the
     * current time passed through truncateToDay. The start is that value itself, and history is
     * marked unlimited. toMin is added unchanged as milliseconds, and a negative toMin selects
     * 86399000 instead. Example: from day start M, toMin -1 gives timeTo M + 86399000, which is 23
     * h 59 min 59 s later.
     */
    public final void setTimeRange(DateTime dateTime, long fromMin, long toMin) {

        if(dateTime == null) {
            // Truncation happens before millis is read, so the default window starts at the day
            // boundary truncateToDay gives.
            dateTime = DateTime.getCurrentTime();
            dateTime.truncateToDay();
        }

        // The start offset is fixed at -1, so the history is always unlimited.
        long fromOffset = -1L;
        long millis = dateTime.millis;
        // With the fixed negative offset this always reduces to timeFrom = millis.
        timeFrom = millis + (fromOffset < 0L ? 0L : fromOffset);
        timeTo = millis + (toMin < 0L ? 86399000L : toMin);
        unlimitedHistory = fromOffset < 0L;

    }

    /**
     * Only requests limited to block trades can force a server request. Such a request reads the
     * "blocktrade.forceserver" property from the time-and-sales pad. It defaults to true when that
     * property, the pad info or the pad container is missing. Any other request returns false.
     */
    public final boolean isForceServerRequest() {

        if(isOnlyBlockTrades()) {
            // Check the LC_PAD properties to see if it is set for server or local block tickets.
            LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
            if(lcPadContainer != null) {
                LCPadInfo padInfo = lcPadContainer.getPadInfo(LCPadType.timesales.getType());
                if(padInfo != null) {
                    return padInfo.getProperties().getBoolean("blocktrade.forceserver", true); //NON-NLS
                }
            }
            return true;
        }
        return false;
    }



}
