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

/**
 * Edits the symbols whose prices the PATS applet keeps cached: a field to type (or look up) a
 * symbol and add it, and the ordered list with move up, move down, remove and remove all. At most
 * {@link PatsMonsoonApplet#MAX_SYMBOLS} symbols; OK hands the list to the cache.
 */
public final class PatsCachedSymbolsDialog extends CommonDialog {
    static final LanguageManager languageManager = LanguageManager.getInstance();

    private final PatsMonsoonApplet.SymbolCache symbolCache;
    JTextField symbolField;
    JButton lookupButton;
    LCList symbolList;
    private JButton addButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton removeButton;
    private JButton removeAllButton;

    public PatsCachedSymbolsDialog(PatsMonsoonApplet.SymbolCache symbolCache) {
        super(ActionInfo.GENERAL_CACHING.getDescription());
        this.symbolCache = symbolCache;
        setModal(true);
        LiveChartState state = LiveChartState.getInstance();

        symbolField = new LCUppercaseTextField(18);
        symbolField.setUI(new LCTextFieldUI());
        symbolField.addKeyListener(new PatsCachedSymbolsDialog$1(this, state));
        symbolField.getDocument().addDocumentListener(new PatsCachedSymbolsDialog$2(this));

        lookupButton = new SmallButton(ResourceManager.searchStateIcon);
        lookupButton.setToolTipText(languageManager.getString("comp.symcho.symlook"));
        lookupButton.addActionListener(new PatsCachedSymbolsDialog$3(this, state));
        lookupButton.setEnabled(false);

        addButton = new FixedSizeButton(languageManager.getLabel("add"), 50, 16);
        addButton.addActionListener(new PatsCachedSymbolsDialog$4(this));

        symbolList = new LCList(symbolCache.getSymbols());
        symbolList.addKeyListener(new PatsCachedSymbolsDialog$5(this));
        symbolList.addListSelectionListener(new PatsCachedSymbolsDialog$10(this));
        LCScrollPane listScroll = new LCScrollPane(symbolList);
        listScroll.setPreferredSize(new Dimension(symbolField.getPreferredSize().width, 200));

        moveUpButton = new FixedSizeButton(languageManager.getLabel("moveup"), 80, 20);
        moveUpButton.addActionListener(new PatsCachedSymbolsDialog$6(this));
        moveDownButton = new FixedSizeButton(languageManager.getLabel("movedown"), 80, 20);
        moveDownButton.addActionListener(new PatsCachedSymbolsDialog$7(this));
        removeButton = new FixedSizeButton(languageManager.getLabel("remove"), 80, 20);
        removeButton.addActionListener(new PatsCachedSymbolsDialog$8(this));
        removeAllButton = new FixedSizeButton(languageManager.getLabel("removeAll"), 80, 20);
        removeAllButton.addActionListener(new PatsCachedSymbolsDialog$9(this));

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
        if (CommonUtils.isEmpty(symbol) || symbolList.getModelSize() >= PatsMonsoonApplet.MAX_SYMBOLS) {
            return;
        }
        for (int i = 0; i < symbolList.getModelSize(); i++) {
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
        for (int i = indices.length - 1; i >= 0; i--) {
            symbolList.removeItemAt(indices[i]);
        }
        symbolList.clearSelection();
        int size = symbolList.getModelSize();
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
        boolean room = size < PatsMonsoonApplet.MAX_SYMBOLS;
        symbolField.setEnabled(room);
        addButton.setEnabled(room);
        lookupButton.setEnabled(room && !CommonUtils.isEmpty(symbolField.getText()));
        int[] indices = symbolList.getSelectedIndices();
        int count = indices.length;
        removeButton.setEnabled(count > 0);
        removeAllButton.setEnabled(size > 0);
        moveUpButton.setEnabled(count > 0 && indices[count - 1] > count - 1);
        moveDownButton.setEnabled(count > 0 && indices[0] < size - count);
    }

    @Override
    protected void onConfirm() {
        String[] symbols = new String[symbolList.getModelSize()];
        for (int i = 0; i < symbols.length; i++) {
            symbols[i] = (String) symbolList.getObjectAt(i);
        }
        symbolCache.setSymbols(symbols);
        setVisible(false);
    }
}
