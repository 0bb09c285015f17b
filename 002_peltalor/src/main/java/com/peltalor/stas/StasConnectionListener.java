/*
 * Two callbacks: one receives the previous and the new ConnectionState, the other a count of
 * received messages.
 */
package com.peltalor.stas;

/**
 * Told about state changes of a connection and about the count of messages it has received.
 */
public interface StasConnectionListener {

    void stasConnectionStateChanged(ConnectionState oldState, ConnectionState newState);

    void messagesReceived(int count);
}
