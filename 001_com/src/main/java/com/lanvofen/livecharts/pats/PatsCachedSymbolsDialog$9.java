package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class PatsCachedSymbolsDialog$9 implements ActionListener  {
    PatsCachedSymbolsDialog$9(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    public final void actionPerformed(ActionEvent e) {
        // The list is cleared only on an explicit Yes, and refreshState is then called as on a
        // selection change.
        if (GuiUtil.showQuestionDialog(dialog, PatsCachedSymbolsDialog.languageManager.getString("comp.quoteticker.confirmremoveall"), false) == JOptionPane.YES_OPTION) {
            dialog.symbolList.clearItems();
            dialog.refreshState();
        }
    }
    private PatsCachedSymbolsDialog dialog;
}
