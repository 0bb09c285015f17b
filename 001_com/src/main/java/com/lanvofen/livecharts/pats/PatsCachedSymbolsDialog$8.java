package com.lanvofen.livecharts.pats;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PatsCachedSymbolsDialog$8 implements ActionListener  {
    PatsCachedSymbolsDialog$8(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Uses the same removeSelected call as the key-code-127 handler.
     */
    public final void actionPerformed(ActionEvent e) {
        dialog.removeSelected();
    }
    private PatsCachedSymbolsDialog dialog;
}
