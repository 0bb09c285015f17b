/*
 * Predicate called with each message and each candidate client connection; true sends it there.
 */
package com.peltalor.stas;

/**
 * Chooses the client connections a broadcast message goes to.
 */
public interface SendFilter {

    boolean shouldSend(StasMessage object, ClientConnection connection);
}
