/*
 * Opens a cell-specific context menu on right click. It marks the table's popup as active, then
 * toggles the clicked cell's selection and fires a selection change. Finally it asks the table's
 * quote factory for a menu built from the column's active field and the row's data provider, and
 * shows it at the click point.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Right-click handler that updates the selection and shows the factory's context menu at the click
 * point.
 */
final class QuoteTableContextMenuListener extends MouseAdapter
{
    /**
     * The table whose selection, model and quote factory every click reads; it is assigned once in
     * the constructor.
     */
    private QuoteTable table;
    
    QuoteTableContextMenuListener(final QuoteTable table) {
        super();
        this.table = table;
    }
    
    @Override
    public final void mouseClicked(final MouseEvent mouseEvent) {
        if (GuiUtil.isRightClick(mouseEvent)) {
            // Set on every right click, including clicks outside any cell.
            this.table.setPopupActive(true);
            final Point point = mouseEvent.getPoint();
            final int rowAtPoint = this.table.rowAtPoint(point);
            final int columnAtPoint = this.table.columnAtPoint(point);
            if (rowAtPoint >= 0 && columnAtPoint >= 0) {
                // A click on a cell updates the selection and notifies listeners before the menu
                // is built.
                this.table.selectCell(rowAtPoint, columnAtPoint, !this.table.isCellSelected(rowAtPoint, columnAtPoint));
                this.table.fireSelectionChanged();
            }
            final QuoteTableModel quotesModel = this.table.getQuotesModel();
            // For a click outside any cell, rowAtPoint or columnAtPoint is -1, and that value is
            // still passed on to the model and the factory here.
            final ActiveField activeField = quotesModel.getActiveField(columnAtPoint);
            final QuotesRowDataProvider dataProvider = quotesModel.getDataProvider(quotesModel.getQuoteCoords(rowAtPoint, columnAtPoint).row);
            final JPopupMenu contextMenu;
            // A null menu means the factory offers none here, and nothing is shown.
            if ((contextMenu = this.table.getQuoteFactory().getContextMenu(this.table, activeField, dataProvider, rowAtPoint, columnAtPoint)) != null) {
                contextMenu.show(this.table, point.x, point.y);
            }
        }
    }
}
