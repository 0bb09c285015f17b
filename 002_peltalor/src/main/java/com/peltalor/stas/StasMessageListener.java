/*
 * Callback type that handler dispatch invokes once for each delivered message.
 */
package com.peltalor.stas;

/**
 * Receives the messages of one type, together with the connection they arrived on.
 */
public interface StasMessageListener<T extends StasMessage> {

    void newObject(T object, StasConnection connection);
}
