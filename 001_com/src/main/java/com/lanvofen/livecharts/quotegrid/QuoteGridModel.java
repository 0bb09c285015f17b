/*
 * Keeps a sparse grid of quote cells for a Swing table, storing each cell under a "row_column" key
 * and growing the table so that an empty row and column stay free at the bottom and right edges.
 * Cells are created, replaced or cleared through updateCell, which putCell, setCells and moveCell
 * all lead into; shrinking the size deactivates and drops cells that fall outside it. Structure
 * changes keep the table's selection across the refresh. A timer tick clears expired flash states,
 * and alert-manager callbacks rebuild every cell's alert message before repainting.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.livecharts.common.SpanCellTable;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.newquotes.alerts.NewsAlert;
import com.lanvofen.livecharts.newquotes.alerts.PriceAlert;
import com.lanvofen.livecharts.newquotes.alerts.QuoteAlertManagerListener;
import com.lanvofen.util.Debug;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

public final class QuoteGridModel extends AbstractTableModel implements QuoteAlertManagerListener, SynchronizedTimerListener {
    /**
     * Both sizes start at 1 and are the table's logical size, which can be larger than the area
     * that holds data.
     */
    private int rowCount     = 1;
    private int columnCount  = 1;

    /**
     * A Hashtable, so a null key or value can't be stored; cells that aren't in the map read as
     * null in getValueAt.
     */
    Map        cellMap; // "row_column" key -> QuoteGridCellElement
    SynchronizedTimer               timer;

    QuoteGridProperties properties;
    /**
     * Passed as updateRequest by setCells, so cells loaded from a packed string subscribe only
     * when this is true. It is false by default.
     */
    boolean notifyOnSet;
    private QuoteGrid grid;

    public QuoteGridModel(QuoteGrid grid) {
        this.cellMap = new Hashtable();
        this.timer = new SynchronizedTimer(100L, 1);
        this.notifyOnSet = false;

        this.grid = grid;

        // Read once here, so the grid must already hold its properties when the model is built.
        this.properties = grid.getQuoteGridProperties();
    }

    public final int getRowCount() {
        return this.rowCount;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    /**
     * This gets the number of rows that have data in them. We calculate the #
     * of rows on demand here as opposed to getRowCount() which returns size of
     * model.
     */
    public final int getPrintRowCount() {
        // Scans from the bottom row up and stops at the first row holding any cell. With rowCount
        // 5 and cells only in row 2, this returns 3. A fully empty grid returns rowCount, not 0.
        for (int i = this.rowCount - 1; i >= 0; i--) {
            for (int j = 0; j < this.columnCount; j++) {
                if (getValueAt(i, j) != null) {
                    return i + 1;
                }
            }
        }
        return this.rowCount;
    }

    /**
     * This gets the number of columns that have data in them. We calculate the #
     * of columns on demand here as opposed to getColumnCount() which returns
     * size of model.
     */
    public final int getPrintColumnCount() {
        for (int i = this.columnCount - 1; i >= 0; i--) {
            for (int j = 0; j < this.rowCount; j++) {
                if (getValueAt(j, i) != null) {
                    return i + 1;
                }
            }
        }
        return this.columnCount;
    }

    public final Dimension getRealMatrixDim() {
        int sizeX = 1;
        int sizeY = 1;
        // Width comes from columns and height from rows, with a 1x1 floor. A single cell at row 3,
        // column 1 gives a width of 2 and a height of 4.
        for (QuoteGridCellElement cell : (Collection<QuoteGridCellElement>) cellMap.values()) {
            int row = cell.getRow();
            int column = cell.getColumn();
            if (row >= sizeY) {
                sizeY = row + 1;
            }
            if (column >= sizeX) {
                sizeX = column + 1;
            }
        }

        return new Dimension(sizeX, sizeY);
    }

    public final void setColumnCount(int columns) {
        // Cells beyond the new bound are dropped before the count changes, so no element is left
        // outside the grid.
        if (columns < this.columnCount) {
            trimCells(this.rowCount, columns);
        }

        this.columnCount = columns;
        fireTableStructureChanged();
    }

    public final void setRowCount(int rows) {
        if (rows < this.rowCount) {
            trimCells(rows, this.columnCount);
        }

        this.rowCount = rows;
        fireTableStructureChanged();
    }

    public final void setCells(String packed) {
        if (packed != null) {
            // The format is comma-separated "row|column|symbol" entries. Entries without exactly
            // three parts, or with coordinates outside the current size, are skipped. Entries are
            // applied in order, and placing a cell on the last row or column grows the grid. So
            // with a 1x1 grid, "0|0|A,1|0|B" places A, the grid grows to 2x2, and B then fits.
            String[] cells = CommonUtils.split(packed, ",");
            for (int i = 0; i < cells.length; i++) {
                String coofSymbol = cells[i];
                String[] parts = CommonUtils.split(coofSymbol, "|");
                // Each entry is row|column|symbol
                if (parts.length == 3) {
                    int row = CommonUtils.toInt((Object) parts[0], -1);
                    int column = CommonUtils.toInt((Object) parts[1], -1);
                    if ((row >= 0) && (row < this.rowCount) && (column >= 0) && (column < this.columnCount)) {
                        putCell(parts[2], row, column, this.notifyOnSet);
                    }
                }
            }
        }
    }

    /**
     * rows and columns are exclusive bounds. Each removed cell is deactivated first, and removal
     * goes through the iterator so the map can change during the walk. Keys that don't split into
     * two parts are left alone.
     */
    private void trimCells(int rows, int columns) {
        Iterator itr = this.cellMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry cell = (Map.Entry) itr.next();
            String[] coords = CommonUtils.split((String) cell .getKey(), "_");
            if (coords.length == 2) {
                int row = CommonUtils.toInt((Object) coords[0], -1);
                int column = CommonUtils.toInt((Object) coords[1], -1);
                if ((row >= rows) || (column >= columns)) {
                    QuoteGridCellElement cellValue = (QuoteGridCellElement) cell .getValue();
                    cellValue.deactivate();
                    itr.remove();
                }
            }
        }
    }

    public final String getColumnName(int columnIndex) {
        return "";
    }

    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    public final Object getValueAt(int rowIndex, int columnIndex) {
        Object obj = this.cellMap.get(rowIndex + "_" + columnIndex);

        return obj;
    }

    public final void putCell(String symbol, int row, int column, boolean updateRequest) {
        updateCell(symbol, row, column, updateRequest, true);
    }

    /**
     * Only the target is checked against the upper bounds; a source outside the grid simply finds
     * no element. The move is dropped if the target cell is already occupied. Both positions are
     * repainted.
     */
    public final void moveCell(int oldRow, int oldColumn, int newRow, int newColumn) {
        int rowCount = getRowCount();
        int columnCount = getColumnCount();
        if ((oldRow < 0) || (oldColumn < 0) || (newRow < 0) || (newRow >= rowCount) || (newColumn < 0)
                || (newColumn >= columnCount))
            return;
        String oldKey = cellKey(oldRow, oldColumn);
        QuoteGridCellElement oldElem = (QuoteGridCellElement) this.cellMap.get(oldKey);
        if (oldElem == null)
            return;
        String newKey = cellKey(newRow, newColumn);
        QuoteGridCellElement newElem = (QuoteGridCellElement) this.cellMap.get(newKey);
        if (newElem != null)
            return;
        oldElem.setCoords(newRow, newColumn);
        this.cellMap.remove(oldKey);
        this.cellMap.put(newKey, oldElem);
        fireTableCellUpdated(oldRow, oldColumn);
        fireTableCellUpdated(newRow, newColumn);
        // extend cube in needed case
        if (newRow == rowCount - 1)
            setRowCount(rowCount + 1);
        if (newColumn == columnCount - 1)
            setColumnCount(columnCount + 1);
    }

    /**
     * Works from the second-to-last column down to the given column, moving each cell one place
     * right. Going right to left frees each target before it is used. The loop bound is fixed at
     * the start, even if moveCell grows the grid.
     */
    public final void shiftCellsRight(int row, int column) {
        if ((row < 0) || (column < 0))
            return;
        int columnCount = getColumnCount();
        for (int j = columnCount - 2; j >= column; j--)
            moveCell(row, j, row, j + 1);
    }

    public final void updateCell(String symbol, int row, int column, boolean updateRequest, boolean checkActivate) {
        String mapKey = cellKey(row, column);
        boolean isEmptySymbol = CommonUtils.isEmpty((Object) symbol);
        QuoteGridCellElement cell = (QuoteGridCellElement) this.cellMap.get(mapKey);

        // A cell is replaced when none exists, when the new symbol is empty (this clears the
        // cell), or when the symbol differs. Passing the same symbol keeps the existing element
        // and does not subscribe again.
        boolean needToChangeCell = cell == null ? true : isEmptySymbol ? true : !symbol.equals(cell.getSymbolRecord().getSymbol()) ? true : false;
        if (needToChangeCell && cell != null) {
            cell.deactivate();
            this.cellMap.remove(mapKey);
        }
        // create the new cell element
        if (needToChangeCell && !isEmptySymbol) {
            QuoteGridCellElement cellElem = new QuoteGridCellElement(symbol.trim(), this, row, column);
            if (updateRequest)
                cellElem.subscribe(checkActivate);
            this.cellMap.put(mapKey, cellElem);
        }
        // Writing into the last row or column adds one of each as needed and fires a single
        // structure change. The grid is refreshed in every case.
        if ((row == this.rowCount - 1) || (column == this.columnCount - 1)) {
            if (row == this.rowCount - 1)
                this.rowCount++;
            if (column == this.columnCount - 1)
                this.columnCount++;
            fireTableStructureChanged();
        }
        this.grid.refreshGrid();
    }

    public final void fireTableStructureChanged() {
        // A structure change resets the table's selection, so the selected row and column are
        // saved first and restored after the event. getTable must return a SpanCellTable.
        SpanCellTable spanTable = (SpanCellTable) this.grid.getTable();
        int curRow = spanTable.getSelectedRow();
        int curColumn = spanTable.getSelectedColumn();
        super.fireTableStructureChanged();
        spanTable.selectAndScrollTo(curRow, curColumn, false);
    }

    public final void removeCells(Collection selection) {
        // Cells no longer in the map are skipped. Each remaining cell is removed by its own stored
        // coordinates.
        Collection values = this.cellMap.values();
        for (Iterator itor = selection.iterator(); itor.hasNext();) {
            QuoteGridCellElement cell = (QuoteGridCellElement) itor.next();
            if (!values.contains(cell))
                continue;
            cell.deactivate();
            int row = cell.getRow();
            int column = cell.getColumn();
            this.cellMap.remove(cellKey(row, column));
            fireTableCellUpdated(row, column);
        }
    }

    public final void onTimerTick() {
        try {
            long currentTime = System.currentTimeMillis();
            // Cells with a flashing value of -2 or less are left alone. Others drop their flash
            // state once their flash time is more than 200 ms old. Any exception is logged rather
            // than passed back to the timer.
            for (QuoteGridCellElement cell : (Collection<QuoteGridCellElement>) cellMap.values()) {
                int flashing = cell.getFlashing();
                long flashingTime = cell.getFlashingTime();
                if (flashing <= -2) {
                    continue;
                }
                if ((flashingTime > 0L) && (flashingTime + 200L < currentTime))
                    cell.clearFlashingState();
            }

        } catch (Exception ex) {
            Debug.logUnwrapped(ex);
        }
    }

    public final QuoteGridProperties getProperties() {
        return this.properties;
    }

    /**
     * For example, (3, 7) gives "3_7"; trimCells splits keys on "_" to get the coordinates back.
     */
    static final String cellKey(int row, int column) {
        return row + "_" + column;
    }

    /***************************************************************************
     * QuoteAlertManagerListener Implementation ************************************************************************** */
    public final void onAlertRemoved(BaseAlert alert) {
        refreshCellStates(false);
        fireTableDataChanged();
    }

    public final void onAlertAdded(BaseAlert alert) {
        refreshCellStates(true);
        fireTableDataChanged();
    }

    @Override
    public final void onAlertsChanged(BaseAlert[] alerts, Class alertType) {
        // The check uses exact class identity, so alerts of other types (including subclasses)
        // cause no refresh.
        if ((alertType == PriceAlert.class) || (alertType == NewsAlert.class)) {
            refreshCellStates(true);
            fireTableDataChanged();
        }
    }

    private void refreshCellStates(boolean triggered) {
        Collection cells = this.cellMap.values();
        for (Iterator itor = cells.iterator(); itor.hasNext();) {
            QuoteGridCellElement cell = (QuoteGridCellElement) itor.next();
            if (cell != null)
                cell.rebuildAlertMessage(triggered);
        }
    }

}
