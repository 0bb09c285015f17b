package com.lanvofen.livecharts.pats;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PatsCachedSymbolsDialog$4 implements ActionListener  {
    PatsCachedSymbolsDialog$4(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Same accept path as pressing Enter in the symbol field.
     */
    public final void actionPerformed(ActionEvent e) {
        dialog.accept();
    }
    private PatsCachedSymbolsDialog dialog;
}
