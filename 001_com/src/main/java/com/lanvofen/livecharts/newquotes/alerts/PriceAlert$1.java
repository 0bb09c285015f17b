package com.lanvofen.livecharts.newquotes.alerts;

/**
 * Runnable that calls processPendingUpdate on the alert it was built with.
 */
final class PriceAlert$1 implements Runnable {
    private PriceAlert alert;

    PriceAlert$1(PriceAlert alert) {
        this.alert = alert;
    }


    public final void run() {
        alert.processPendingUpdate();
    }
}
