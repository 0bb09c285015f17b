package com.lanvofen.livecharts.pats;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class PatsCachedSymbolsDialog$5 extends KeyAdapter   {
    private PatsCachedSymbolsDialog dialog;

    PatsCachedSymbolsDialog$5(PatsCachedSymbolsDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Key code 127 removes the selected entries; other keys do nothing here.
        if (e.getKeyCode() == 127)
            dialog.removeSelected();
    }
}
