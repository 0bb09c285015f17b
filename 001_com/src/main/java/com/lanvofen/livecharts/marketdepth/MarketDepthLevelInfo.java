/*
 * Pairs a side flag with a level index; the meter creates one for the hovered segment, and the
 * renderer compares it with each cell.
 */
package com.lanvofen.livecharts.marketdepth;

public final class MarketDepthLevelInfo {
    private boolean bid = true;
    private int level = 0;

    public MarketDepthLevelInfo(boolean bid, int level) {
        this.bid = bid;
        this.level = level;
    }


    public final boolean isBid() {
        return bid;
    }

    public final int getLevel() {
        return level;
    }

    public final String toString() {
        return (bid ? "BID" : "ASK") + " " + level;
    }
}
