/*
 * Lets the user move column names between an available list and a selected list, using a
 * List2List. On confirm, it copies the selected values into a new list that showAndGetSelection
 * returns. Until a confirm happens, the selectedColumns field stays null. The constructor's
 * selectedColumns argument only seeds the right-hand list and is never stored in the field.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.List2List;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.StringComparator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class ColumnSelectionDialog extends CommonDialog {

    private Collection selectedColumns;
    private List2List columnList;

    public ColumnSelectionDialog(String title, Collection availColumns, Collection selectedColumns) {
        // Delegates with null internalValues.
        this(title, availColumns, selectedColumns, null);        
    }

    public ColumnSelectionDialog(String title, Collection availColumns, Collection selectedColumns, Collection internalValues) {
        super(title);
        // StringComparator is passed to List2List along with both collections and internalValues.
        columnList = new List2List(availColumns, DialogMessages.getString("common.availfields"), selectedColumns, DialogMessages.getString("common.selectedfields"), StringComparator.getInstance(), internalValues);
        columnList.setListPreferredSize(120, 10);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(2, 2, 2, 2));
        panel.addGroup("main", "", 0, 0, 1, 1);
        panel.addComponents("main", new Component[]{columnList}, 0, 0, 1, 1, 0);
        
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(panel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonPanel.add(createOkButton());
        buttonPanel.add(createCancelButton());
        pane.add(buttonPanel, BorderLayout.SOUTH);
        
        pack();
    }

    @Override
    protected final void onConfirm() {
        // Copies the values in the order List2List returns them. An empty selection yields an
        // empty list, not null.
        Object selCols[] = columnList.getSelectedValues();
        int selLen = selCols.length;
        // A fresh list on every confirm, so a collection returned earlier is never changed
        // afterward.
        selectedColumns = new ArrayList();
        for (int i = 0; i < selLen; i++) {
            selectedColumns.add(selCols[i]);
        }
        setVisible(false);
    }

    /**
     * Same as showAndGetSelection.
     */
    public final Collection showDialog(Component parent) {
        return showAndGetSelection(parent);
    }

    public final Collection showAndGetSelection(Component parent) {
        GuiUtil.centerComponentOn(this, GuiUtil.getTopLevelAncestor(parent));
        setVisible(true);
        // Null if the dialog was hidden without confirming on any showing.
        return selectedColumns;
    }

    public final void setNumberOfFixedItems(int fixedItemsNum) {
        // Passes the count straight to List2List.
        columnList.setNumberOfFixedItems(fixedItemsNum);
    }
}
