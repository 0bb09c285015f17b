package com.peltalor.stas;

/**
 * Kinds of per-user attributes the host sends.
 */
public enum UserAttributeType {
    /** Whether the user sees market data of a contract ("N"/"NO"/"FALSE" hide it). */
    MKDATA
}
