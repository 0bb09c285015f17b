package com.lanvofen.livecharts.hotlists;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class HotlistPad$9
        extends ComponentAdapter {
    private HotlistPad hotlistPad;

    HotlistPad$9(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * Resize, move and show events all recompute the quote table's visible area. Hide events are
     * not handled.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        this.hotlistPad.quoteTable.refreshLayout();
    }


    @Override
    public void componentMoved(ComponentEvent e) {
        this.hotlistPad.quoteTable.refreshLayout();
    }


    @Override
    public void componentShown(ComponentEvent e) {
        this.hotlistPad.quoteTable.refreshLayout();
    }

}
