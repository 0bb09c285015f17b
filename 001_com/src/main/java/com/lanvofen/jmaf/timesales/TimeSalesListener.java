/*
 * Callbacks a provider's listeners receive when a row is added or all data is cleared.
 */
package com.lanvofen.jmaf.timesales;

public interface TimeSalesListener {

    void onDataAdded(int index);

    void onDataCleared();
}
