/*
 * Receives each SortedTimeSales progress update, including the final one.
 */
package com.lanvofen.jmaf.timesales;

public interface SortedTimeSalesListener {
    void onSorted();
}
