package com.peltalor.stas;

/**
 * A connection whose transport options can be switched on once the host allows them.
 */
public interface ConfigurableStasConnection {

    /** Compresses the body of every frame sent from now on. */
    void enableCompression();

    /** Switches on TCP keep-alive on the socket. */
    void enableKeepAlive();
}
