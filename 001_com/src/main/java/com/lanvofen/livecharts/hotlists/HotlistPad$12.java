package com.lanvofen.livecharts.hotlists;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JViewport;

final class HotlistPad$12
        implements AdjustmentListener {
    private JViewport viewport;
    private HotlistPad hotlistPad;

    HotlistPad$12(HotlistPad pad,
                  JViewport viewport) {
        this.hotlistPad = pad;
        this.viewport = viewport;
    }


    /**
     * The viewport is updated only once scrolling settles. Intermediate values during a scrollbar
     * drag are skipped.
     */
    public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        if (!adjustmentEvent.getValueIsAdjusting()) {
            this.hotlistPad.quoteTable.syncViewport(this.viewport);
        }
    }

}
