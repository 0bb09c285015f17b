/*
 * Holds one row of per-broker trading figures for a symbol, keyed by broker id. Every figure is
 * final and taken as given: the constructor neither checks nor derives any of them, so net and
 * total values agree with buy and sell figures only if the supplier made them agree. The broker
 * name is the one field that is not final and not set by the constructor.
 */
package com.lanvofen.jmaf.brokerhistory;

/**
 * One broker's trading in a symbol over the requested period: buy and sell average price, volume
 * and value, the net volume and value, and the total volume. The broker name is known only when
 * a broker-name mapping supplied it; callers show the id otherwise.
 */
public final class BrokerHistoryInfo {
    /**
     * Always set by the constructor; it is what callers show when the name is absent.
     */
    private final String brokerID;
    /**
     * Starts null, and getBrokerName returns null until something assigns it.
     */
    private String brokerName;
    private final double buyAverage;
    private final double buyVolume;
    private final double buyValue;
    private final double sellAverage;
    private final double sellVolume;
    private final double sellValue;
    private final double netVolume;
    private final double netValue;
    private final double totalVolume;

    /**
     * Values are stored exactly as passed. Ten adjacent parameters, nine of them doubles, mean
     * swapped arguments still compile, so callers must keep this order: id, buy average, volume,
     * value, sell average, volume, value, net volume, net value, total volume.
     */
    public BrokerHistoryInfo(String brokerID, double buyAverage, double buyVolume, double buyValue,
                             double sellAverage, double sellVolume, double sellValue,
                             double netVolume, double netValue, double totalVolume) {
        this.brokerID = brokerID;
        this.buyAverage = buyAverage;
        this.buyVolume = buyVolume;
        this.buyValue = buyValue;
        this.sellAverage = sellAverage;
        this.sellVolume = sellVolume;
        this.sellValue = sellValue;
        this.netVolume = netVolume;
        this.netValue = netValue;
        this.totalVolume = totalVolume;
    }

    public String getBrokerID() {
        return brokerID;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public double getBuyAverage() {
        return buyAverage;
    }

    public double getBuyVolume() {
        return buyVolume;
    }

    public double getBuyValue() {
        return buyValue;
    }

    public double getSellAverage() {
        return sellAverage;
    }

    public double getSellVolume() {
        return sellVolume;
    }

    public double getSellValue() {
        return sellValue;
    }

    /**
     * Returned as supplied. Buy volume 500 and sell volume 200 do not make this 300 unless the
     * supplier passed 300.
     */
    public double getNetVolume() {
        return netVolume;
    }

    public double getNetValue() {
        return netValue;
    }

    /**
     * Returned as supplied, not summed here from buy and sell volume.
     */
    public double getTotalVolume() {
        return totalVolume;
    }
}
