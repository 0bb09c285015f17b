/*
 * Wraps one string given at construction; toString returns it, null included.
 */
package com.lanvofen.jmaf.util;

/**
 * Read-only string.
 *
 */
public class RString {

    private String value;

    public RString(final String s) {
        value = s;
    }

    @Override
    public final String toString() {
        return value;
    }
}
