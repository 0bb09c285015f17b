/*
 * Exchange message, type code 11. Its fields travel in name order: behaviourCode, isoCode, name.
 */
package com.peltalor.stas;

/**
 * An exchange (reference data); the behaviour code names the exchange's rules (E, L, F, T, X, Y).
 */
public class StasExchange extends StasMessage {

    public static final StasMessageHandler<StasExchange> MESSAGE_HANDLER = new StasMessageHandler<StasExchange>(StasExchange.class);

    private String name;
    private String isoCode;
    /**
     * A plain String; the setter stores any value, null included, without checking it against the
     * listed codes.
     */
    private String behaviourCode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getBehaviourCode() {
        return behaviourCode;
    }

    public void setBehaviourCode(String behaviourCode) {
        this.behaviourCode = behaviourCode;
    }
}
