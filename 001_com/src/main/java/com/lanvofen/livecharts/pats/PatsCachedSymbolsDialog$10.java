package com.lanvofen.livecharts.pats;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class PatsCachedSymbolsDialog$10 implements ListSelectionListener  {
    private PatsCachedSymbolsDialog dialog;

    PatsCachedSymbolsDialog$10(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Every selection event refreshes the dialog, including ones still adjusting.
     */
    public final void valueChanged(ListSelectionEvent e) {
        dialog.refreshState();
    }
}
