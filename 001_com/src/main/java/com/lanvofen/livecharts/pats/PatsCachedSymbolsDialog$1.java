package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.runtime.LiveChartState;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class PatsCachedSymbolsDialog$1 extends KeyAdapter  {
    private LiveChartState state;
    private PatsCachedSymbolsDialog dialog;

    PatsCachedSymbolsDialog$1(PatsCachedSymbolsDialog dialog, LiveChartState state) {
        super();
        this.dialog = dialog;
        this.state = state;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        // Ctrl+Space looks up the field's text; the early return keeps this key from reaching
        // super.
        if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown()) {
            state.getLcPadContainer().symbolLookup(dialog.symbolField, dialog.symbolField.getText(), 1, false, true);
            return;
        }
        // Enter accepts whatever modifier keys are held.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            dialog.accept();
            return;
        }
        super.keyPressed(e);
    }
}
