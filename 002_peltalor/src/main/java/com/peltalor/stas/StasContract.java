/*
 * Contract message with type code 12 in StasCodec.TYPES. After any inherited fields, the codec
 * sends commodityId, description, exchangeName, name, priceFormat, tickSize and tickValue in that
 * name order. The price format is kept as a plain string, so both ends only need to agree on class
 * names.
 */
package com.peltalor.stas;

import com.peltalor.api.PriceFormat;

/**
 * A commodity of an exchange (reference data), with its future tick size and value. The price
 * format travels as the simple name of its class.
 */
public class StasContract extends StasMessage {

    /**
     * Static, so the codec neither sends nor reads it.
     */
    public static final StasMessageHandler<StasContract> MESSAGE_HANDLER = new StasMessageHandler<StasContract>(StasContract.class);

    private String name;
    private String description;
    private String exchangeName;
    private double tickSize;
    private double tickValue;
    private String priceFormat;
    private int commodityId;

    /**
     * Stores only the simple class name of the format, or null for null, so the receiver gets a
     * string rather than a PriceFormat object.
     */
    public void setPriceFormat(PriceFormat format) {
        this.priceFormat = format != null ? format.getClass().getSimpleName() : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public double getTickSize() {
        return tickSize;
    }

    public void setTickSize(double tickSize) {
        this.tickSize = tickSize;
    }

    public double getTickValue() {
        return tickValue;
    }

    public void setTickValue(double tickValue) {
        this.tickValue = tickValue;
    }

    /**
     * Returns that class name, not a PriceFormat.
     */
    public String getPriceFormat() {
        return priceFormat;
    }

    public int getCommodityId() {
        return commodityId;
    }

    public void setCommodityId(int commodityId) {
        this.commodityId = commodityId;
    }
}
