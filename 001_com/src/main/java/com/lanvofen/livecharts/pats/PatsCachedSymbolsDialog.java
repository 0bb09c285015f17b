/*
 * Builds a modal editor over the symbol list held by the applet's SymbolCache and copies the list
 * back only on confirm. Small listener classes hold the dialog and call its package-level members.
 * Enter or Add goes through accept, Delete or Remove goes through removeSelected, and the move
 * buttons reorder the list model in place while keeping the moved rows selected. Every change to
 * size or selection ends in refreshState, either directly or through the selection listener, which
 * enables each control to match. While the user types, the document listener alone drives the
 * lookup button.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCUppercaseTextField;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.ui.LCTextFieldUI;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import com.lanvofen.livecharts.utils.GuiUtil;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Edits the symbols whose prices the PATS applet keeps cached: a field to type (or look up) a
 * symbol and add it, and the ordered list with move up, move down, remove and remove all. At most
 * {@link PatsMonsoonApplet#MAX_SYMBOLS} symbols; OK hands the list to the cache.
 */
public final class PatsCachedSymbolsDialog extends CommonDialog {
    /**
     * Shared with the nested listeners, which read the remove-all confirmation text through it.
     */
    static final LanguageManager languageManager = LanguageManager.getInstance();

    private final PatsMonsoonApplet.SymbolCache symbolCache;
    /**
     * Package-level so the nested listener classes can read and change the field, the lookup
     * button and the list.
     */
    JTextField symbolField;
    JButton lookupButton;
    LCList symbolList;
    private JButton addButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton removeButton;
    private JButton removeAllButton;

    /**
     * The list starts from the cache's current symbols, and nothing is written back to the cache
     * until onConfirm.
     */
    public PatsCachedSymbolsDialog(PatsMonsoonApplet.SymbolCache symbolCache) {
        super(ActionInfo.GENERAL_CACHING.getDescription());
        this.symbolCache = symbolCache;
        setModal(true);
        LiveChartState state = LiveChartState.getInstance();

        symbolField = new LCUppercaseTextField(18);
        symbolField.setUI(new LCTextFieldUI());
        symbolField.addKeyListener(new SymbolFieldKeyListener(this, state));
        symbolField.getDocument().addDocumentListener(new SymbolFieldDocumentListener(this));

        lookupButton = new SmallButton(ResourceManager.searchStateIcon);
        lookupButton.setToolTipText(languageManager.getString("comp.symcho.symlook"));
        lookupButton.addActionListener(new LookupButtonListener(this, state));
        // Starts disabled because the field starts empty; the document listener then tracks the
        // text.
        lookupButton.setEnabled(false);

        addButton = new FixedSizeButton(languageManager.getLabel("add"), 50, 16);
        addButton.addActionListener(new AddButtonListener(this));

        symbolList = new LCList(symbolCache.getSymbols());
        symbolList.addKeyListener(new SymbolListKeyListener(this));
        symbolList.addListSelectionListener(new SymbolListSelectionListener(this));
        LCScrollPane listScroll = new LCScrollPane(symbolList);
        // The list is as wide as the field's preferred width and 200 pixels tall.
        listScroll.setPreferredSize(new Dimension(symbolField.getPreferredSize().width, 200));

        moveUpButton = new FixedSizeButton(languageManager.getLabel("moveup"), 80, 20);
        moveUpButton.addActionListener(new MoveUpButtonListener(this));
        moveDownButton = new FixedSizeButton(languageManager.getLabel("movedown"), 80, 20);
        moveDownButton.addActionListener(new MoveDownButtonListener(this));
        removeButton = new FixedSizeButton(languageManager.getLabel("remove"), 80, 20);
        removeButton.addActionListener(new RemoveButtonListener(this));
        removeAllButton = new FixedSizeButton(languageManager.getLabel("removeAll"), 80, 20);
        removeAllButton.addActionListener(new RemoveAllButtonListener(this));

        JPanel fieldPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
        fieldPanel.add(symbolField);
        fieldPanel.add(lookupButton);
        fieldPanel.add(addButton);

        JPanel listButtons = new LCPanel(new GridLayout(0, 1, 0, 10));
        listButtons.add(moveUpButton);
        listButtons.add(moveDownButton);
        listButtons.add(removeButton);
        listButtons.add(removeAllButton);
        JPanel buttonColumn = new LCPanel(new BorderLayout());
        buttonColumn.add(listButtons, BorderLayout.NORTH);

        JPanel listPanel = new LCPanel(new BorderLayout(5, 0));
        listPanel.add(listScroll, BorderLayout.CENTER);
        listPanel.add(buttonColumn, BorderLayout.EAST);

        JPanel inner = new LCPanel(new BorderLayout(0, 5));
        inner.setBorder(new EmptyBorder(8, 8, 4, 8));
        inner.add(fieldPanel, BorderLayout.NORTH);
        inner.add(listPanel, BorderLayout.CENTER);

        JPanel buttons = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttons.add(createOkButton());
        buttons.add(createCancelButton());

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(inner, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        // Runs before pack so the controls start in step with the initial list, for example Remove
        // All disabled when the list is empty.
        refreshState();
        pack();
    }

    /**
     * Shows the dialog over the applet.
     */
    public void open(Component applet) {
        openDialog(applet);
    }

    /**
     * Adds the symbol typed in the field at the end of the list, unless it is empty, already
     * listed, or the list is full; the field is then cleared.
     */
    void accept() {
        String symbol = symbolField.getText().trim();
        // A full list ignores the request and leaves the typed text in the field.
        if (CommonUtils.isEmpty(symbol) || symbolList.getModelSize() >= PatsMonsoonApplet.MAX_SYMBOLS) {
            return;
        }
        for (int i = 0; i < symbolList.getModelSize(); i++) {
            // A duplicate selects the entry already listed and clears the field without adding
            // anything; refreshState isn't called on this path.
            if (symbol.equals(symbolList.getObjectAt(i))) {
                symbolList.setSelectedIndex(i);
                symbolField.setText("");
                return;
            }
        }
        symbolList.addItem(symbol);
        int last = symbolList.getModelSize() - 1;
        symbolList.setSelectedIndex(last);
        symbolList.ensureIndexIsVisible(last);
        symbolField.setText("");
        // Needed because adding can fill the list, which disables the field, Add and lookup.
        refreshState();
    }

    /**
     * Removes the selected symbols; the selection moves to the entry that took the place of the
     * first removed one.
     */
    void removeSelected() {
        int[] indices = symbolList.getSelectedIndices();
        if (indices.length == 0) {
            return;
        }
        // Removed from the highest index down so the lower indices still point at their entries;
        // with five entries and {1,3} selected, 3 goes first, then 1.
        for (int i = indices.length - 1; i >= 0; i--) {
            symbolList.removeItemAt(indices[i]);
        }
        symbolList.clearSelection();
        int size = symbolList.getModelSize();
        // Continuing {1,3} on five entries, three remain, so index 1 is selected again. Removing
        // {3,4} also leaves three, so the last entry, index 2, is selected instead.
        if (size > indices[0]) {
            symbolList.setSelectedIndex(indices[0]);
        } else if (size > 0) {
            symbolList.setSelectedIndex(size - 1);
        }
        refreshState();
    }

    /**
     * Enables the controls for the list's size and selection.
     */
    void refreshState() {
        int size = symbolList.getModelSize();
        // room governs every way of adding a symbol: the field, Add and lookup.
        boolean room = size < PatsMonsoonApplet.MAX_SYMBOLS;
        symbolField.setEnabled(room);
        addButton.setEnabled(room);
        lookupButton.setEnabled(room && !CommonUtils.isEmpty(symbolField.getText()));
        int[] indices = symbolList.getSelectedIndices();
        int count = indices.length;
        removeButton.setEnabled(count > 0);
        removeAllButton.setEnabled(size > 0);
        // Move Up is off only when the selection is exactly the top rows. For {0,1} the last index
        // is 1, which is not above 1, so it is off; for {0,2} it is 2, so it is on.
        moveUpButton.setEnabled(count > 0 && indices[count - 1] > count - 1);
        // Move Down is off only when the selection fills the bottom rows. With 8 entries, {6,7}
        // gives 6, which is not below 6, so it is off; {5,7} gives 5, so it is on.
        moveDownButton.setEnabled(count > 0 && indices[0] < size - count);
    }

    @Override
    protected void onConfirm() {
        // Copies the list in display order, so the cache receives the order set with the move
        // buttons; each entry is cast to String.
        String[] symbols = new String[symbolList.getModelSize()];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = (String) symbolList.getObjectAt(i);
        }
        symbolCache.setSymbols(symbols);
        setVisible(false);
    }

    static final class SymbolFieldKeyListener extends KeyAdapter  {
        private LiveChartState state;
        private PatsCachedSymbolsDialog dialog;

        SymbolFieldKeyListener(PatsCachedSymbolsDialog dialog, LiveChartState state) {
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

    static final class SymbolFieldDocumentListener implements DocumentListener  {
        SymbolFieldDocumentListener(PatsCachedSymbolsDialog dialog) {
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

    static final class LookupButtonListener implements ActionListener  {
        LookupButtonListener(PatsCachedSymbolsDialog dialog, LiveChartState state) {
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

    static final class AddButtonListener implements ActionListener  {
        AddButtonListener(PatsCachedSymbolsDialog dialog) {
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

    static final class SymbolListKeyListener extends KeyAdapter   {
        private PatsCachedSymbolsDialog dialog;

        SymbolListKeyListener(PatsCachedSymbolsDialog dialog) {
            super();
            this.dialog = dialog;
        }

        @Override
        public final void keyPressed(KeyEvent e) {
            // The Delete key removes the selected entries; other keys do nothing here.
            if (e.getKeyCode() == KeyEvent.VK_DELETE)
                dialog.removeSelected();
        }
    }

    static final class MoveUpButtonListener implements ActionListener  {
        MoveUpButtonListener(PatsCachedSymbolsDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Moves each selected entry up one row. This relies on ascending indices and a non-empty
         * selection, since selectedIndices[0] is read after the loop.
         */
        public final void actionPerformed(ActionEvent e) {
            // Read fresh on each click, and the array is changed in place to hold the new
            // positions.
            int selectedIndices[] = dialog.symbolList.getSelectedIndices();
            for (int currentIndex = 0; currentIndex < selectedIndices.length; currentIndex++) {
                int originalIndex = selectedIndices[currentIndex];
                // Each index is compared with the previous one's updated value, so a block moves
                // together: {2,3} becomes {1,2}, and {0,1,3} becomes {0,1,2}.
                if (originalIndex > 0 && (currentIndex == 0 || originalIndex > selectedIndices[currentIndex - 1] + 1)) {
                    Object element = dialog.symbolList.getObjectAt(originalIndex);
                    // Removing the entry and inserting it one row higher swaps it with the entry
                    // above, leaving the list size unchanged.
                    dialog.symbolList.removeItemAt(originalIndex);
                    dialog.symbolList.insertItemAt(element, originalIndex - 1);
                    selectedIndices[currentIndex] = originalIndex - 1;
                }
            }

            // Re-selecting the updated indices keeps the moved rows highlighted, and the selection
            // listener then refreshes the buttons.
            dialog.symbolList.setSelectedIndices(selectedIndices);
            dialog.symbolList.ensureIndexIsVisible(selectedIndices[0]);
        }

        private PatsCachedSymbolsDialog dialog;
    }

    static final class MoveDownButtonListener implements ActionListener  {
        MoveDownButtonListener(PatsCachedSymbolsDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Mirror of moving up. The selection is walked from the end so each entry sees its successor's
         * new position. Needs a non-empty selection.
         */
        public final void actionPerformed(ActionEvent e) {
            int selectedIndices[] = dialog.symbolList.getSelectedIndices();
            int lastRowIndex = selectedIndices.length - 1;
            // Taken once before the loop; the remove and insert pair never changes the size, so
            // the value stays valid.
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
            // Scrolls to the last selected row, the one furthest down.
            dialog.symbolList.ensureIndexIsVisible(selectedIndices[lastRowIndex]);
        }

        private PatsCachedSymbolsDialog dialog;
    }

    static final class RemoveButtonListener implements ActionListener  {
        RemoveButtonListener(PatsCachedSymbolsDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Uses the same removeSelected call as the Delete key handler.
         */
        public final void actionPerformed(ActionEvent e) {
            dialog.removeSelected();
        }
        private PatsCachedSymbolsDialog dialog;
    }

    static final class RemoveAllButtonListener implements ActionListener  {
        RemoveAllButtonListener(PatsCachedSymbolsDialog dialog) {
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

    static final class SymbolListSelectionListener implements ListSelectionListener  {
        private PatsCachedSymbolsDialog dialog;

        SymbolListSelectionListener(PatsCachedSymbolsDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Every selection event refreshes the dialog, including ones still adjusting.
         */
        public final void valueChanged(ListSelectionEvent e) {
            dialog.refreshState();
        }
    }
}
