package com.lanvofen.livecharts.hotlists;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HotlistPad$2
        implements ActionListener {
    private HotlistPad hotlistPad;

    HotlistPad$2(HotlistPad pad) {
        this.hotlistPad = pad;
    }


    /**
     * Download status 0 starts a download. Any other status only refreshes the view with true.
     */
    public final void actionPerformed(ActionEvent evt) {
        if (HotlistPad.hotListData.getDownloadStatus() == 0) {
            this.hotlistPad.downloadLists();
        } else {
            this.hotlistPad.refreshView(true);
        }
    }

}
