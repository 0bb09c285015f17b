/*
 * Holds an iterator version number that starts at zero.
 */
package com.lanvofen.jmaf.charts.util;

public final class IteratorVersion {
    private int version = 0;

    public final int getIteratorVersion() {
        return version;
    }
}
