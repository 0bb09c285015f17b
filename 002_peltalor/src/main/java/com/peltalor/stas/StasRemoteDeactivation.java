/*
 * Adds nothing to OrderMessage except its own shared handler, where listeners for this message
 * type register.
 */
package com.peltalor.stas;

/**
 * Asks the host to make a working order inactive.
 */
public class StasRemoteDeactivation extends OrderMessage {

    public static final StasMessageHandler<StasRemoteDeactivation> MESSAGE_HANDLER = new StasMessageHandler<StasRemoteDeactivation>(StasRemoteDeactivation.class);
}
