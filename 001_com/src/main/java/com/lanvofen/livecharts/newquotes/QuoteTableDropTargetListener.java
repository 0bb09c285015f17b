/*
 * Handles drag and drop onto the quote table. While a symbol drag hovers, dragOver records the
 * quote row under the pointer and repaints the old and new rows so the renderer can draw a drop
 * indicator. On drop, a drag from the same table moves its selected quote rows. Symbols from
 * elsewhere are inserted into empty cells or replace occupied ones, and the placed rows are
 * reselected. Drags without symbol data or with drag and drop disabled, plus enter, exit and
 * action-change events, go to GuiUtil's forwarding methods with the table.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.SymbolDropTargetListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.common.TableCoords;

import java.awt.Point;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;

/**
 * Drop target for the quote table: moves rows when dragging within the same table, inserts or
 * replaces symbols when dragging from elsewhere, and forwards every other drag through GuiUtil.
 */
final class QuoteTableDropTargetListener extends DropTargetAdapter
{
    /**
     * The table whose permissions, model, drag-over state and selection every handler uses; it is
     * assigned once in the constructor.
     */
    final QuoteTable table;
    
    QuoteTableDropTargetListener(final QuoteTable table) {
        super();
        this.table = table;
    }
    
    @Override
    public final void dragOver(final DropTargetDragEvent event) {
        // Only symbol drags are tracked, and only while drag and drop is enabled; anything else is
        // forwarded.
        if (this.table.getPermissions().dragAndDropEnabled && event.isDataFlavorSupported(SymbolTransferable.FLAVOR)) {
            final Point location = event.getLocation();
            final int rowAtPoint = this.table.rowAtPoint(location);
            final int columnAtPoint = this.table.columnAtPoint(location);
            if (rowAtPoint >= 0 && columnAtPoint >= 0) {
                // The previously stored row is repainted before the new one is stored, so its drop
                // indicator disappears.
                if (this.table.getDraggingOverRow() >= 0) {
                    this.table.getQuotesModel().fireTableRowsUpdated(this.table.getDraggingOverRow(), this.table.getDraggingOverRow());
                }
                // The stored value is a quote row from getQuoteCoords, not the view row, because
                // one quote row can appear at more than one view position in summary unwrapped
                // mode.
                this.table.setDraggingOverRow(this.table.getQuotesModel().getQuoteCoords(rowAtPoint, columnAtPoint).row);
                // True when, in summary unwrapped mode without compact rows, the pointer is on the
                // row at index getRowsPerColumn; the renderer uses it to decide which copy of the
                // quote row shows the indicator.
                this.table.setDraggingOverRowLastInUnwrappedSummaryMode(this.table.summaryUnwrappedMode && !this.table.getQuoteTableProperties().compactRows && rowAtPoint == this.table.getQuotesModel().getRowsPerColumn());
                // Repaints the newly stored row so it shows the indicator.
                this.table.getQuotesModel().fireTableRowsUpdated(this.table.getDraggingOverRow(), this.table.getDraggingOverRow());
            }
        }
        else {
            GuiUtil.forwardDragOver(this.table, event);
        }
    }
    
    /**
     * The transferable is read once through fromTransferable, and a null result means the drag
     * carries no symbol data. Such drops, like every drop while drag and drop is disabled, go to
     * GuiUtil.forwardDrop. A symbol drop outside any cell is neither handled nor forwarded.
     */
    public final void drop(final DropTargetDropEvent dropTargetDropEvent) {
        final SymbolTransferable from = SymbolTransferable.fromTransferable(dropTargetDropEvent.getTransferable());
        if (this.table.getPermissions().dragAndDropEnabled && from != null) {
            final Point location = dropTargetDropEvent.getLocation();
            final int rowAtPoint = this.table.rowAtPoint(location);
            final int columnAtPoint = this.table.columnAtPoint(location);
            final Object source = from.getSource();
            if (rowAtPoint >= 0 && columnAtPoint >= 0) {
                // Dropping onto its own table moves the selected quote rows instead of copying
                // symbols.
                if (source == this.table) {
                    final int[] selectedQuoteRows = this.table.getSelectedQuoteRows();
                    // moveRows receives the selected quote rows, the target quote row, and whether
                    // the pointer is on the last row in summary unwrapped mode. It returns the
                    // first quote row of the moved block.
                    final int firstRow = this.table.getQuotesModel().moveRows(selectedQuoteRows, this.table.getQuotesModel().getQuoteCoords(rowAtPoint, columnAtPoint).row, this.table.getQuotesModel().isLastRowInSummaryUnwrappedMode(rowAtPoint));
                    // A negative first row means nothing moved and the selection is kept.
                    // Otherwise the moved block is reselected: three rows landing at quote row 4
                    // select rows 4 to 6.
                    if (firstRow >= 0) {
                        this.table.clearSelection();
                        for (int i = firstRow; i <= firstRow + selectedQuoteRows.length - 1; ++i) {
                            // Each quote row of the moved block is turned back into view
                            // coordinates with getCellCoords before it is selected, so the
                            // selection follows the model's layout.
                            final TableCoords coords = this.table.getQuotesModel().getCellCoords(i, 0);
                            this.table.selectCell(coords.row, coords.column, false);
                        }
                    }
                }
                else {
                    // Symbols from any other source are placed by onSymbolDrop below.
                    new SymbolDropTargetListener() {
                        @Override
                        public final void onSymbolDrop(final SymbolTransferable symbolTransferable) {
                            if (symbolTransferable != null) {
                                final String[] allSymbols = symbolTransferable.getAllSymbols();
                                QuoteTable quoteTable = null;
                                int[] selectedQuoteRows = null;
                                // From another quote table, symbol j takes a clone of the position
                                // in that table's selected row j, so symbols and selected rows
                                // must match in order and number.
                                if (source instanceof QuoteTable) {
                                    selectedQuoteRows = (quoteTable = (QuoteTable)source).getSelectedQuoteRows();
                                }
                                // The number of quote columns per view row; below, columnAtPoint
                                // is divided by it to get how far lastRow shifts after an insert
                                // that grows the layout.
                                final int quoteColumnCount = table.getQuotesModel().getQuoteColumnCount();
                                int lastRow = -1;
                                for (int j = 0; j < allSymbols.length; ++j) {
                                    // Symbols fill consecutive view rows downward from the drop
                                    // point, in the same column.
                                    final int row = rowAtPoint + j;
                                    final Object valueAt = table.getQuotesModel().getValueAt(row, columnAtPoint);
                                    IPortfolioPosition position = null;
                                    // When the source position is null, position stays null and
                                    // the symbol is placed without one. A non-null position is
                                    // cloned so the two tables do not hold the same object.
                                    if (quoteTable != null && (position = quoteTable.getQuotesModel().getPortfolioPosition(selectedQuoteRows[j])) != null) {
                                        position = position.clone();
                                    }
                                    // An empty cell gets the symbol inserted; an occupied cell has
                                    // its symbol replaced.
                                    if (valueAt == null) {
                                        // Rows per column is captured before the insert, or set to
                                        // -1 outside summary unwrapped mode so that the adjustment
                                        // below never applies there.
                                        final int rowsPerColumn = table.isSummaryUnwrappedMode() ? table.getQuotesModel().getRowsPerColumn() : -1;
                                        // The target quote row is used both as the insert position
                                        // and as the starting point for the later reselection.
                                        lastRow = table.getQuotesModel().getQuoteCoords(row, columnAtPoint).row;
                                        table.getQuotesModel().insertSymbol(allSymbols[j], lastRow, table.getQuotesModel().isLastRowInSummaryUnwrappedMode(row), false, position);
                                        // If the insert grew rows per column, lastRow moves ahead
                                        // by columnAtPoint / quoteColumnCount; with 4 quote
                                        // columns and drop column 9 it moves by 2.
                                        if (rowsPerColumn >= 0 && table.getQuotesModel().getRowsPerColumn() > rowsPerColumn) {
                                            lastRow += columnAtPoint / quoteColumnCount;
                                        }
                                    }
                                    else {
                                        // The row returned by setSymbolAt becomes lastRow, which
                                        // the reselection below counts from.
                                        lastRow = table.getQuotesModel().setSymbolAt(allSymbols[j], row, columnAtPoint, false, position);
                                    }
                                }
                                // The selection is cleared even when no symbol was placed, for
                                // example with an empty symbol list, since lastRow then stays -1
                                // and nothing is reselected.
                                table.clearSelection();
                                // lastRow is the row of the last symbol placed; one row per symbol
                                // is selected, counting upward from it.
                                if (lastRow >= 0) {
                                    for (int k = 0; k < allSymbols.length; ++k) {
                                        // With three symbols and lastRow 7, quote rows 7, 6 and 5
                                        // are converted to view cells and selected.
                                        final TableCoords coords = table.getQuotesModel().getCellCoords(lastRow - k, 0);
                                        table.selectCell(coords.row, coords.column, false);
                                    }
                                }
                            }
                        }
                    }.drop(dropTargetDropEvent);
                }
            }
        }
        else {
            GuiUtil.forwardDrop(this.table, dropTargetDropEvent);
        }
    }
    
    @Override
    public final void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
        // Enter, exit and action-change events are always forwarded, whatever the drag carries and
        // whatever the table's permissions.
        GuiUtil.forwardDragEnter(this.table, dropTargetDragEvent);
    }
    
    @Override
    public final void dragExit(final DropTargetEvent dropTargetEvent) {
        GuiUtil.forwardDragExit(this.table, dropTargetEvent);
    }
    
    @Override
    public final void dropActionChanged(final DropTargetDragEvent dropTargetDragEvent) {
        GuiUtil.forwardDropActionChanged(this.table, dropTargetDragEvent);
    }
}
