/*
 * Mutable bean for one leg's exchange codes. The leg index and exchange name are fixed by the
 * public constructor and have no setters. Commodity code, date code, contract type, first-leg
 * type, strike, ratio and side are filled in afterwards by setters. toString passes the whole
 * object to StasCodec.describe, so the text form depends on that method rather than on this class.
 */
package com.peltalor.stas;

/**
 * The exchange's codes for one leg of a tradable (a future, option or daily prompt has one leg, a
 * strategy one per leg): commodity and date code, contract or first-leg type, strike and the leg's
 * ratio and side.
 */
public class Externals {

    /** Side of a strategy leg. */
    public enum LegSide {
        BUY_SIDE, SELL_SIDE
    }

    /**
     * Position of this leg among the tradable's legs; no setter changes it after construction.
     */
    private int legIndex;
    private String exchangeName;
    private String commodityCode;
    private String dateCode;
    private String contractType;
    private String firstLegType;
    /**
     * Stays 0.0 until setStrike is called, so nothing here tells a leg with no strike from one
     * whose strike is zero.
     */
    private double strike;
    private int ratio;
    private LegSide legSide;

    /**
     * Leaves every field at its default: null strings, zero index, strike and ratio, and a null
     * side.
     */
    private Externals() {
    }

    public Externals(int legIndex, String exchangeName) {
        this.legIndex = legIndex;
        this.exchangeName = exchangeName;
    }

    public int getLegIndex() {
        return legIndex;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getCommodityCode() {
        return commodityCode;
    }

    public void setCommodityCode(String commodityCode) {
        this.commodityCode = commodityCode;
    }

    public String getDateCode() {
        return dateCode;
    }

    public void setDateCode(String dateCode) {
        this.dateCode = dateCode;
    }

    public String getContractType() {
        return contractType;
    }

    public void setContractType(String contractType) {
        this.contractType = contractType;
    }

    public void setFirstLegType(String firstLegType) {
        this.firstLegType = firstLegType;
    }

    public double getStrike() {
        return strike;
    }

    public void setStrike(double strike) {
        this.strike = strike;
    }

    public int getRatio() {
        return ratio;
    }

    public LegSide getLegSide() {
        return legSide;
    }

    /**
     * Ratio and side are set in one call, so this setter never changes one of them without the
     * other.
     */
    public void setRatio(int ratio, LegSide legSide) {
        this.ratio = ratio;
        this.legSide = legSide;
    }

    @Override
    public String toString() {
        return StasCodec.describe(this);
    }
}
