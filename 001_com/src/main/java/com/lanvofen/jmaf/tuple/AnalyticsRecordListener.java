/*
 * Callback receiving the key and the analytics record that changed.
 */
package com.lanvofen.jmaf.tuple;

public interface AnalyticsRecordListener {
    void onRecordChanged(String key, AnalyticsRecord ar);
}
