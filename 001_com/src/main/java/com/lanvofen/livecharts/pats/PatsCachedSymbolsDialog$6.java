package com.lanvofen.livecharts.pats;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PatsCachedSymbolsDialog$6 implements ActionListener  {
    PatsCachedSymbolsDialog$6(PatsCachedSymbolsDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Moves each selected entry up one row. This relies on ascending indices and a non-empty
     * selection, since selectedIndices[0] is read after the loop.
     */
    public final void actionPerformed(ActionEvent e) {
        int selectedIndices[] = dialog.symbolList.getSelectedIndices();
        for (int currentIndex = 0; currentIndex < selectedIndices.length; currentIndex++) {
            int originalIndex = selectedIndices[currentIndex];
            // Each index is compared with the previous one's updated value, so a block moves
            // together: {2,3} becomes {1,2}, and {0,1,3} becomes {0,1,2}.
            if (originalIndex > 0 && (currentIndex == 0 || originalIndex > selectedIndices[currentIndex - 1] + 1)) {
                Object element = dialog.symbolList.getObjectAt(originalIndex);
                dialog.symbolList.removeItemAt(originalIndex);
                dialog.symbolList.insertItemAt(element, originalIndex - 1);
                selectedIndices[currentIndex] = originalIndex - 1;
            }
        }

        dialog.symbolList.setSelectedIndices(selectedIndices);
        dialog.symbolList.ensureIndexIsVisible(selectedIndices[0]);
    }

    private PatsCachedSymbolsDialog dialog;
}
