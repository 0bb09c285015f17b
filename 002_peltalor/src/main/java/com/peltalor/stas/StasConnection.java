/*
 * Declares what callers do with a link: send, close, read its state, add listeners and switch
 * dispatching.
 */
package com.peltalor.stas;

/**
 * One end of a STAS link.
 */
public interface StasConnection {

    void send(StasMessage message);

    void close();

    ConnectionState getState();

    void addConnectionListener(StasConnectionListener listener);

    void setDispatching(boolean dispatching);
}
