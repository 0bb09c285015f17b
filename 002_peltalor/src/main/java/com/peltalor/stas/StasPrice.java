/*
 * Market price message for one tradable, carrying best prices, depth ladders, high and low, and
 * the last trade. The setters fill raw fields. The level-based getters merge the best-price fields
 * with depth level 0 and apply the no-bid and no-ask marks.
 */
package com.peltalor.stas;

/**
 * Prices of one tradable: best bid and ask, up to {@link #DEPTH} depth levels a side, high, low and
 * last trade. Level 0 of each side is the best price; when no depth was set it falls back to the
 * best bid or ask. A side marked empty has no best price.
 */
public class StasPrice extends ContractMessage {

    public static final StasMessageHandler<StasPrice> MESSAGE_HANDLER = new StasMessageHandler<StasPrice>(StasPrice.class);

    /**
     * Fixed ladder size of 20, giving levels 0 to 19 on each side. A level of 20 or more, or a
     * negative level, throws ArrayIndexOutOfBoundsException in the depth setters and getters.
     */
    public static final int DEPTH = 20;

    /**
     * Once marked, a side stays empty for this message; no method clears the mark.
     */
    private boolean noBid;
    private boolean noAsk;
    private String bidPrice;
    private int bidVolume;
    private String askPrice;
    private int askVolume;
    /**
     * The ladders are allocated for each message. Unset price levels stay null and unset volumes
     * stay 0.
     */
    private String[] bidDepthPrices = new String[DEPTH];
    private int[] bidDepthVolumes = new int[DEPTH];
    private String[] askDepthPrices = new String[DEPTH];
    private int[] askDepthVolumes = new int[DEPTH];
    private String high;
    private int highVolume;
    private String low;
    private int lowVolume;
    private String lastTradePrice;
    private int lastTradeVolume;
    private int totalTradedVolume;

    public void markNoBid() {
        noBid = true;
    }

    public void markNoAsk() {
        noAsk = true;
    }

    public void setBidPrice(String bidPrice) {
        this.bidPrice = bidPrice;
    }

    public void setBidVolume(int bidVolume) {
        this.bidVolume = bidVolume;
    }

    public void setAskPrice(String askPrice) {
        this.askPrice = askPrice;
    }

    public void setAskVolume(int askVolume) {
        this.askVolume = askVolume;
    }

    public void setBidDepthPrice(int level, String price) {
        bidDepthPrices[level] = price;
    }

    public void setBidDepthVolume(int level, int volume) {
        bidDepthVolumes[level] = volume;
    }

    public void setAskDepthPrice(int level, String price) {
        askDepthPrices[level] = price;
    }

    public void setAskDepthVolume(int level, int volume) {
        askDepthVolumes[level] = volume;
    }

    /** Bid price of a depth level, null when the level is empty. */
    public String getBid(int level) {
        // Example: with bidPrice "101" and no depth, level 0 gives "101"; after setting depth
        // level 0 to "102", it gives "102". After markNoBid, level 0 is null either way, while
        // levels above 0 ignore the mark.
        if (level == 0) {
            return noBid ? null : (bidDepthPrices[0] != null ? bidDepthPrices[0] : bidPrice);
        }
        return bidDepthPrices[level];
    }

    public int getBidVolume(int level) {
        // The volume follows the same source as the price. With no depth price at level 0 it is
        // bidVolume, or 0 when the side is marked no-bid. With a depth price at level 0 it is that
        // level's depth volume, and the no-bid mark is not applied.
        if (level == 0 && bidDepthPrices[0] == null) {
            return noBid ? 0 : bidVolume;
        }
        return bidDepthVolumes[level];
    }

    /** Ask (offer) price of a depth level, null when the level is empty. */
    public String getOffer(int level) {
        // Mirrors getBid for the ask side, using askPrice, the ask ladder and the no-ask mark.
        if (level == 0) {
            return noAsk ? null : (askDepthPrices[0] != null ? askDepthPrices[0] : askPrice);
        }
        return askDepthPrices[level];
    }

    public int getOfferVolume(int level) {
        // Mirrors getBidVolume: askVolume, or 0 under noAsk, unless a depth price exists at level
        // 0.
        if (level == 0 && askDepthPrices[0] == null) {
            return noAsk ? 0 : askVolume;
        }
        return askDepthVolumes[level];
    }

    public String getHigh() {
        return high;
    }

    public int getHighVolume() {
        return highVolume;
    }

    /**
     * Price and volume are set together, so a high never carries the volume of an earlier high.
     */
    public void setHigh(String high, int volume) {
        this.high = high;
        this.highVolume = volume;
    }

    public String getLow() {
        return low;
    }

    public int getLowVolume() {
        return lowVolume;
    }

    public void setLow(String low, int volume) {
        this.low = low;
        this.lowVolume = volume;
    }

    public String getLast() {
        return lastTradePrice;
    }

    public int getLastVolume() {
        return lastTradeVolume;
    }

    /**
     * Unlike high and low, the last price and last volume have separate setters, so both must be
     * set to keep them matched.
     */
    public void setLastTradePrice(String lastTradePrice) {
        this.lastTradePrice = lastTradePrice;
    }

    public void setLastTradeVolume(int lastTradeVolume) {
        this.lastTradeVolume = lastTradeVolume;
    }

    /** The lots traded in the contract so far (its field 25); 0 when none. */
    public int getTotalTradedVolume() {
        return totalTradedVolume;
    }

    public void setTotalTradedVolume(int totalTradedVolume) {
        this.totalTradedVolume = totalTradedVolume;
    }
}
