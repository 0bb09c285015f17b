package com.lanvofen.livecharts.pats;

import com.lanvofen.util.common.CommonUtils;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PatsCachedSymbolsDialog$2 implements DocumentListener  {
    PatsCachedSymbolsDialog$2(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * All three document events apply one rule: the lookup button is enabled only while the field
     * text is not empty.
     */
    public final void changedUpdate(DocumentEvent e) {
        dialog.lookupButton.setEnabled(!CommonUtils.isEmpty(dialog.symbolField.getText()));
    }

    public final void insertUpdate(DocumentEvent e) {
        dialog.lookupButton.setEnabled(!CommonUtils.isEmpty(dialog.symbolField.getText()));
    }

    public final void removeUpdate(DocumentEvent e) {
        dialog.lookupButton.setEnabled(!CommonUtils.isEmpty(dialog.symbolField.getText()));
    }

    private PatsCachedSymbolsDialog dialog;
}
