/*
 * Reference data for one contract date, building on ContractMessage. It holds the list of
 * Externals legs, the expiry and last trade dates, a tradable id and a currency code. Tick size
 * and value are boxed Doubles, so they can be absent. They stay null unless their setters are
 * called, and callers must treat null as meaning the commodity defaults apply.
 */
package com.peltalor.stas;

import java.util.Date;
import java.util.List;

/**
 * A tradable of a commodity (reference data): a contract date with its expiry, its external
 * leg codes and, where they differ from the commodity's future defaults, its tick size and value
 * (null otherwise).
 */
public class STASContractDate extends ContractMessage {

    public static final StasMessageHandler<STASContractDate> MESSAGE_HANDLER = new StasMessageHandler<STASContractDate>(STASContractDate.class);

    /**
     * The caller's list is stored without copying. A future, option or daily prompt holds one
     * Externals entry, and a strategy holds one per leg.
     */
    private List<Externals> externals;
    /**
     * Boxed so that null can mean no override. The getters return the Double as it is, so unboxing
     * a null one throws NullPointerException.
     */
    private Double tickSize;
    private Double tickValue;
    private Date expiryDate;
    private Date lastTradeDate;
    private String tradableId;
    private String currency;

    /**
     * Takes a primitive double, so this setter cannot put null back. Once a value is set it stays
     * an override.
     */
    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
    }

    public void setTickValue(double tickValue) {
        this.tickValue = tickValue;
    }

    public List<Externals> getExternals() {
        return externals;
    }

    public void setExternals(List<Externals> externals) {
        this.externals = externals;
    }

    public Double getTickSize() {
        return tickSize;
    }

    public Double getTickValue() {
        return tickValue;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    /** The code of the currency the tradable is priced in; null when it has none. */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public Date getLastTradeDate() {
        return lastTradeDate;
    }

    public void setLastTradeDate(Date lastTradeDate) {
        this.lastTradeDate = lastTradeDate;
    }

    public String getTradableId() {
        return tradableId;
    }

    public void setTradableId(String tradableId) {
        this.tradableId = tradableId;
    }
}
