package com.lanvofen.livecharts.pats;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PatsCachedSymbolsDialog$7 implements ActionListener  {
    PatsCachedSymbolsDialog$7(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Mirror of moving up. The selection is walked from the end so each entry sees its successor's
     * new position. Needs a non-empty selection.
     */
    public final void actionPerformed(ActionEvent e) {
        int selectedIndices[] = dialog.symbolList.getSelectedIndices();
        int lastRowIndex = selectedIndices.length - 1;
        int lastListIndex = dialog.symbolList.getModelSize() - 1;
        for (int currentIndex = lastRowIndex; currentIndex >= 0; currentIndex--) {
            int originalIndex = selectedIndices[currentIndex];
            // With 8 entries, {5,6} becomes {6,7}, while {6,7} stays put because the last row
            // cannot move down.
            if (originalIndex < lastListIndex && (currentIndex == lastRowIndex || originalIndex < selectedIndices[currentIndex + 1] - 1)) {
                Object element = dialog.symbolList.getObjectAt(originalIndex);
                dialog.symbolList.removeItemAt(originalIndex);
                dialog.symbolList.insertItemAt(element, originalIndex + 1);
                selectedIndices[currentIndex] = originalIndex + 1;
            }
        }

        dialog.symbolList.setSelectedIndices(selectedIndices);
        dialog.symbolList.ensureIndexIsVisible(selectedIndices[lastRowIndex]);
    }

    private PatsCachedSymbolsDialog dialog;
}
