package com.lanvofen.livecharts.newquotes.alerts;

/**
 * A listener to interact with the Alert Manager. The required methods are
 * called when alerts are added, removed, changed inside the manager.
 */
public interface  QuoteAlertManagerListener {
    void onAlertRemoved(BaseAlert alert);
    void onAlertAdded(BaseAlert alert);
    /**
     * Reports a change to many alerts in one call, unlike the single-alert callbacks.
     */
    void onAlertsChanged(BaseAlert[] oldAlerts, Class simpleClazz);
}
