/*
 * Holds the fields an order request carries, as mutable properties for OrderMessage subclasses to
 * fill and read. Prices stay as text, sizes as ints and account-currency figures as doubles.
 * Nothing is checked or converted here, so every String and Date field may be null and every
 * number is zero until set.
 */
package com.peltalor.stas;

import java.util.Date;

/**
 * Base of the requests that carry order fields: account, type, prices, lots, validity, iceberg
 * clips, algo tags, margin and currency fields and the exchange's extra fields.
 */
public abstract class AbstractStasOrderObject extends OrderMessage {

    /**
     * Protected, like syomsTriggerTime, so subclasses assign it directly; there is no setter here.
     */
    protected String account;
    /**
     * Read back through getOrderTypeName. orderTypeId is set on its own and is not kept in step
     * with this name.
     */
    private String orderType;
    private int orderTypeId;
    /**
     * Both prices are kept as the given text; nothing here relates price2 to price.
     */
    private String price;
    private String price2;
    private int lots;
    private String timeInForce;
    private Date goodTillDate;
    private String reference;
    private String bigReference;
    /**
     * Clip bounds and the random flag are stored independently; this class does not relate the
     * minimum to the maximum.
     */
    private int minClipSize;
    private int maxClipSize;
    private boolean randomClip;
    private int syomsPriority;
    /**
     * Returned by getTimeRequired as the same Date instance that was set.
     */
    protected Date syomsTriggerTime;
    private String triggerPrice;
    private String discretionPrice;
    private String pegPrice;
    private String exchangeAccountClass;
    private String backOfficeID;
    private String badgeNumber;
    private String openClose;
    private String orderCapacity;
    private String clearingFirm;
    private String clearingValue;
    private String customerValue;
    private String accountReference;
    private String parentPatsId;
    /**
     * Not split here; getAlgo returns the whole string unchanged.
     */
    private String algoTags;
    private double equityUsed;
    private double delta;
    /**
     * Zero until setCurrencyFields is called, like the currency price texts that follow.
     */
    private double exchangeRate;
    private String currencyOrderPrice;
    private String currencyOrderPrice2;
    private String currencyStopPrice;
    private String currencyStopType;
    private String currencyBestWorstPrice;

    /** The order type's name. */
    public String getOrderTypeName() {
        return orderType;
    }

    /** Algo tags as "tag=value" pairs separated by '|'. */
    public void setAlgoTags(String algoTags) {
        this.algoTags = algoTags;
    }

    public String getAlgo() {
        return algoTags;
    }

    public void setSyomsTriggerTime(Date syomsTriggerTime) {
        this.syomsTriggerTime = syomsTriggerTime;
    }

    /** The time a time-triggered order is to be sent to the market. */
    public Date getTimeRequired() {
        // Same value as syomsTriggerTime; null when no trigger time was set.
        return syomsTriggerTime;
    }

    /**
     * The account's exchange rate and the order's prices in the account's currency (null where not
     * known).
     */
    public void setCurrencyFields(double exchangeRate, String orderPrice, String orderPrice2, String stopPrice,
            String stopType, String bestWorstPrice) {
        // Sets all six currency fields together, so a later call overwrites every one of them,
        // with null where null is passed.
        this.exchangeRate = exchangeRate;
        this.currencyOrderPrice = orderPrice;
        this.currencyOrderPrice2 = orderPrice2;
        this.currencyStopPrice = stopPrice;
        this.currencyStopType = stopType;
        this.currencyBestWorstPrice = bestWorstPrice;
    }

    public String getAccount() {
        return account;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice2() {
        return price2;
    }

    public void setPrice2(String price2) {
        this.price2 = price2;
    }

    public int getLots() {
        return lots;
    }

    public void setLots(int lots) {
        // No range check: zero or negative lot counts are stored as given.
        this.lots = lots;
    }

    public void setTimeInForce(String timeInForce) {
        this.timeInForce = timeInForce;
    }

    public void setGoodTillDate(Date goodTillDate) {
        this.goodTillDate = goodTillDate;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setBigReference(String bigReference) {
        this.bigReference = bigReference;
    }

    public void setMinClipSize(int minClipSize) {
        this.minClipSize = minClipSize;
    }

    public void setMaxClipSize(int maxClipSize) {
        this.maxClipSize = maxClipSize;
    }

    public void setRandomClip(boolean randomClip) {
        this.randomClip = randomClip;
    }

    public void setSyomsPriority(int syomsPriority) {
        this.syomsPriority = syomsPriority;
    }

    public String getTriggerPrice() {
        return triggerPrice;
    }

    public void setTriggerPrice(String triggerPrice) {
        this.triggerPrice = triggerPrice;
    }

    public void setDiscretionPrice(String discretionPrice) {
        this.discretionPrice = discretionPrice;
    }

    public void setPegPrice(String pegPrice) {
        this.pegPrice = pegPrice;
    }

    public void setExchangeAccountClass(String exchangeAccountClass) {
        this.exchangeAccountClass = exchangeAccountClass;
    }

    public void setBackOfficeID(String backOfficeID) {
        this.backOfficeID = backOfficeID;
    }

    public void setBadgeNumber(String badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    public void setOpenClose(String openClose) {
        this.openClose = openClose;
    }

    public void setOrderCapacity(String orderCapacity) {
        this.orderCapacity = orderCapacity;
    }

    public void setClearingFirm(String clearingFirm) {
        this.clearingFirm = clearingFirm;
    }

    public void setClearingValue(String clearingValue) {
        this.clearingValue = clearingValue;
    }

    public void setCustomerValue(String customerValue) {
        this.customerValue = customerValue;
    }

    public void setAccountReference(String accountReference) {
        this.accountReference = accountReference;
    }

    public void setParentPatsId(String parentPatsId) {
        this.parentPatsId = parentPatsId;
    }

    public void setEquityUsed(double equityUsed) {
        this.equityUsed = equityUsed;
    }

    public void setDelta(double delta) {
        this.delta = delta;
    }
}
