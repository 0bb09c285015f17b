/*
 * Currency message, type code 15. After any inherited fields the codec sends exchangeRate, then
 * name.
 */
package com.peltalor.stas;

/**
 * A currency and its exchange rate to the reporting currency (reference data).
 */
public class StasCurrency extends StasMessage {

    public static final StasMessageHandler<StasCurrency> MESSAGE_HANDLER = new StasMessageHandler<StasCurrency>(StasCurrency.class);

    private String name;
    /**
     * Primitive, so it is 0.0 until set.
     */
    private double exchangeRate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }
}
