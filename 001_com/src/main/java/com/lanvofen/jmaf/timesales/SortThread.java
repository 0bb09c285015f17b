/*
 * Runs a SortedTimeSales sort on its own thread, so large sorts do not block the caller.
 */
package com.lanvofen.jmaf.timesales;

final class SortThread extends Thread {

    private SortedTimeSales sortedTimeSales;

    SortThread(SortedTimeSales sortedTimeSales) {
        this.sortedTimeSales = sortedTimeSales;
    }

    @Override
    public final void run() {
        sortedTimeSales.sortData();
    }
}
