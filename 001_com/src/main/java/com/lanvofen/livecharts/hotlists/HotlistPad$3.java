package com.lanvofen.livecharts.hotlists;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class HotlistPad$3
        implements ChangeListener {
    private HotlistPad hotlistPad;

    HotlistPad$3(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * The spinner value is cast to Integer, so the spinner model must hold Integer values.
     */
    public final void stateChanged(ChangeEvent e) {
        int newPeriod = (Integer) this.hotlistPad.refreshSpinner.getValue();
        this.hotlistPad.setRefreshInterval(newPeriod);
    }

}
