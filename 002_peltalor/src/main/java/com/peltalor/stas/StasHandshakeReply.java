/*
 * Handshake answer, type code 1, whose single field serverTime travels as a formatted string
 * rather than a Date.
 */
package com.peltalor.stas;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The host's answer to a {@link StasHandshake}, with the host's time (UTC, yyyyMMdd-HH:mm:ss).
 */
public class StasHandshakeReply extends StasMessage {

    public static final StasMessageHandler<StasHandshakeReply> MESSAGE_HANDLER = new StasMessageHandler<StasHandshakeReply>(StasHandshakeReply.class);

    private String serverTime;

    /**
     * Decoding runs this constructor as well, then overwrites serverTime with the sender's value.
     * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    public StasHandshakeReply() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        serverTime = f.format(new Date());
    }

    public String getServerTime() {
        return serverTime;
    }
}
