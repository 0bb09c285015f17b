/*
 * Callbacks that a listener receives when an alert is added, updated or fired.
 */
package com.lanvofen.livecharts.newquotes.alerts;

public interface AlertListener {

    void onAlertAdded(BaseAlert alert);

    void onAlertUpdated(BaseAlert alert);

    void onAlertFired(BaseAlert alert);
}
