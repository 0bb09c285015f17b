/*
 * Handshake message, type code 0, carrying the single boolean field live.
 */
package com.peltalor.stas;

/**
 * First message a client sends on a new link; the host answers with a {@link StasHandshakeReply}.
 */
public class StasHandshake extends StasMessage {

    public static final StasMessageHandler<StasHandshake> MESSAGE_HANDLER = new StasMessageHandler<StasHandshake>(StasHandshake.class);

    private boolean live;

    /**
     * Lets the codec create an empty instance reflectively before it sets live from the stream.
     */
    private StasHandshake() {
    }

    /** @param live whether the client logs in to a live (not a test) environment */
    public StasHandshake(boolean live) {
        this.live = live;
    }
}
