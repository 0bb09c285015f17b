package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.runtime.LiveChartState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PatsCachedSymbolsDialog$3 implements ActionListener  {
    PatsCachedSymbolsDialog$3(PatsCachedSymbolsDialog dialog, LiveChartState state) {
        this.dialog = dialog;
        this.state = state;
    }

    /**
     * Same lookup call as Ctrl+Space in the symbol field, so button and shortcut behave alike.
     */
    public final void actionPerformed(ActionEvent e) {
        state.getLcPadContainer().symbolLookup(dialog.symbolField, dialog.symbolField.getText(), 1, false, true);
    }

    private LiveChartState state;
    private PatsCachedSymbolsDialog dialog;
}
