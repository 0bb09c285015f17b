/*
 * Enum returned by StasClientSocketConnection.getEncryptionType, chosen from that connection's
 * secure flag.
 */
package com.peltalor.stas;

/**
 * How credentials sent on a connection are protected: not at all, or by the SSL transport.
 */
public enum EncryptionType {
    NO_ENCRYPTION, SSL
}
