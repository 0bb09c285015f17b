/*
 * Callback interface whose single method, onRecord, receives a PriceAlert.
 */
package com.lanvofen.livecharts.newquotes.alerts;

public interface PriceAlertRecordListener {
    public void onRecord(PriceAlert alert);
}
