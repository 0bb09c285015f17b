package com.lanvofen.livecharts.hotlists;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JViewport;

final class HotlistPad$13
        implements AdjustmentListener {
    private JViewport viewport;
    private HotlistPad hotlistPad;

    HotlistPad$13(HotlistPad pad,
                  JViewport viewport) {
        this.hotlistPad = pad;
        this.viewport = viewport;
    }


    /**
     * Same rule as the other scrollbar listener: the viewport is updated only after the adjustment
     * ends, not during a drag.
     */
    public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        if (!adjustmentEvent.getValueIsAdjusting()) {
            this.hotlistPad.quoteTable.syncViewport(this.viewport);
        }
    }

}
