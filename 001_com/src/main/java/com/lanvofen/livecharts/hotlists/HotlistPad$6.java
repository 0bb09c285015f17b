package com.lanvofen.livecharts.hotlists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HotlistPad$6
        implements ActionListener {
    private HotlistPad hotlistPad;

    HotlistPad$6(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * Every action event triggers a hotlist refresh. The event itself is not inspected.
     */
    public final void actionPerformed(ActionEvent evt) {
        this.hotlistPad.refreshHotlist();
    }

}
