/*
 * The three states a connection reports; every connection starts CLOSED.
 */
package com.peltalor.stas;

/**
 * State of a STAS connection.
 */
public enum ConnectionState {
    CONNECTING, CONNECTED, CLOSED
}
