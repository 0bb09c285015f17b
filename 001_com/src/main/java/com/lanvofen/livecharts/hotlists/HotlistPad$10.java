package com.lanvofen.livecharts.hotlists;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JViewport;

final class HotlistPad$10
        implements HierarchyListener {
    private JViewport viewport;
    private HotlistPad hotlistPad;

    HotlistPad$10(HotlistPad pad,
                  JViewport viewport) {
        this.hotlistPad = pad;
        this.viewport = viewport;
    }


    /**
     * Only a change in showing state updates the viewport. Other hierarchy changes, such as
     * reparenting with no visibility change, are ignored.
     */
    public void hierarchyChanged(HierarchyEvent hierarchyEvent) {
        // 4 = HierarchyEvent.SHOWING_CHANGED
        if ((hierarchyEvent.getChangeFlags() & 4L) != 0L) {
            this.hotlistPad.quoteTable.syncViewport(this.viewport);
        }
    }

}
