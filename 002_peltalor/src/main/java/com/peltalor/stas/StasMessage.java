/*
 * Common base of all protocol messages: it holds the sequence number and client id that every
 * message carries. Its text form comes from the codec, so subclasses share one format without
 * overriding toString.
 */
package com.peltalor.stas;

/**
 * Base of every message of the STAS protocol. A message travels as one frame; its body is the type
 * code of its class (see {@link StasCodec}) followed by its fields. Each concrete message class
 * carries a static {@code MESSAGE_HANDLER} to which listeners for that class are added.
 */
public abstract class StasMessage {

    private long sequenceNumber;
    /**
     * Null until setClientId is called; no code here sets it.
     */
    private String clientId;

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getClientId() {
        return clientId;
    }

    /** Stamps the message with the id of the client session that sends it. */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        // Formatting is delegated to StasCodec, so a subclass changes its printed form only
        // through the codec.
        return StasCodec.describe(this);
    }
}
