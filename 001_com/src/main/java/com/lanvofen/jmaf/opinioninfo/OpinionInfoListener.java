package com.lanvofen.jmaf.opinioninfo;

/**
 * Receives the answers to BAML requests. Listeners that only mark a request need not override it.
 */
public interface OpinionInfoListener {

    default void opinionInfoReceived(OpinionInfoEvent event) {
    }
}
