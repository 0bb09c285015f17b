/*
 * Keeps the ordered list of quote records shown as a grid of tiles and maps it onto table rows and
 * columns, filling row by row so a cell's list index is row * columnCount + column. Row and column
 * counts change only in updateDimensions; inserting, replacing, setting and removing records
 * change the list but not the grid shape. An optional placeholder record, the new cell, can sit in
 * the list. Timer ticks end the flash state of updated records, and alert events reload alerts on
 * currency-pair records and refresh the whole table.
 */
package com.lanvofen.livecharts.forex;

import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.newquotes.alerts.NewsAlert;
import com.lanvofen.livecharts.newquotes.alerts.PriceAlert;
import com.lanvofen.livecharts.newquotes.alerts.QuoteAlertManagerListener;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

public final class ForexModel extends AbstractTableModel implements QuoteAlertManagerListener, SynchronizedTimerListener {

    private static final long serialVersionUID = 5878376044534339998L;

    /**
     * Back-reference used for properties, selection state, cells per column and per-record
     * refreshes.
     */
    ForexTable table = null;

    /**
     * Grid shape; both stay 0 until updateDimensions runs.
     */
    private int rowCount = 0;
    private int columnCount = 0;

    /**
     * Single placeholder record with a null symbol, kept for the model's lifetime; it is found in
     * the list by contains, indexOf and remove, so at most one copy is added.
     */
    private ForexSymbolRecord newCellRecord;
    private boolean showNewCell = true;

    ArrayList records;
    SynchronizedTimer refreshTimer = new SynchronizedTimer(200, 1);

    public ForexModel(ForexTable table) {
        this.table = table;

        // The placeholder starts visible according to the newCellAlert property.
        this.showNewCell = table.getProperties().newCellAlert;
        newCellRecord = new ForexSymbolRecord(null, table);

        records = new ArrayList();
        if (showNewCell) {
            records.add(newCellRecord);
        }
    }

    public final boolean isNewCellVisible() {
        return showNewCell;
    }

    /**
     * No bounds check: with 4 columns, row 2 column 1 gives index 9, and an out-of-range column
     * wraps into the next row.
     */
    public final int cellIndex(int row, int column) {
        return row * columnCount + column;
    }

    public final TableCoords coordsForIndex(int cellIndex) {
        TableCoords coords = null;

        // Returns null for index -1 from a failed indexOf, for indexes past the list end and for
        // an empty grid; with 4 columns, index 9 gives row 2, column 1.
        if (cellIndex >= 0 && cellIndex < records.size() && columnCount > 0 && rowCount > 0) {
            coords = new TableCoords();
            coords.row = cellIndex / columnCount;
            coords.column = cellIndex % columnCount;
        }

        return coords;
    }

    @Override
    public final void fireTableCellUpdated(int row, int column) {
        // The table is given the first chance to refresh the record's cell; the standard event
        // fires only for an empty cell or when updateRecord returns false.
        ForexSymbolRecord record = getRecordAt(row, column);

        if (record == null || !table.updateRecord(record)) {
            super.fireTableCellUpdated(row, column);
        }
    }

    ForexSymbolRecord createRecord(String symbol, boolean propagateDataEvents) {
        // Returns null for an empty symbol.
        return !CommonUtils.isEmpty(symbol) ? new ForexSymbolRecord(symbol, table, propagateDataEvents) : null;
    }

    public final void insertSymbol(int row, int column, String symbol, boolean propagateDataEvents) {
        if (!CommonUtils.isEmpty(symbol)) {
            ForexSymbolRecord record = createRecord(symbol, true);
            // An index past the list end appends the record, so it lands in the first free cell;
            // otherwise later records shift one cell along.
            int cellIndex = cellIndex(row, column);

            if (cellIndex < records.size()) {
                records.add(cellIndex, record);
            } else {
                records.add(record);
            }

            fireTableCellUpdated(row, column);
        }
    }

    public final void replaceSymbol(int row, int column, String symbol, boolean propagateDataEvents) {
        if (!CommonUtils.isEmpty(symbol)) {
            // The index must lie inside the list. The old record is stopped before its replacement
            // takes the same index, and an empty symbol leaves the cell untouched.
            int cellIndex = cellIndex(row, column);
            ((ForexSymbolRecord)records.remove(cellIndex)).stop();

            records.add(cellIndex, createRecord(symbol, true));
            fireTableCellUpdated(row, column);
        }
    }

    public final void setSymbols(String symbols) {
        // Every record, the placeholder included, is stopped before the list is rebuilt.
        for (Iterator iterator = records.iterator(); iterator.hasNext();) {
            ForexSymbolRecord record = ((ForexSymbolRecord)iterator.next());
            record.stop();
        }

        records.clear();

        if (!CommonUtils.isEmpty(symbols)) {
            // An empty entry marks where the dummy cell goes; only the first one places it. If no
            // entry places it while it is shown, it is appended at the end.
            String[] symbolsArray = symbols.split(",");

            // For input "EURUSD,,GBPUSD" the list becomes EURUSD, placeholder, GBPUSD when the
            // placeholder is shown.
            for (int i = 0, len = symbolsArray.length; i < len; i++) {
                String symbol = symbolsArray[i];

                if (!CommonUtils.isEmpty(symbol)) {
                    records.add(createRecord(symbol, false));

                } else {
                    if (showNewCell && !records.contains(newCellRecord)) {
                        records.add(newCellRecord);
                    }
                }
            }
        }

        if (showNewCell && !records.contains(newCellRecord)) {
            records.add(newCellRecord);
        }
    }

    public final String getSymbolsAsString() {
        StringBuffer buffer = new StringBuffer();

        for (Iterator iterator = records.iterator(); iterator.hasNext();) {
            ForexSymbolRecord record = ((ForexSymbolRecord)iterator.next());
            // The placeholder is written as a single space and each entry ends with a comma, e.g.
            // "EURUSD, ,GBPUSD,".
            buffer.append(record.isDummy() ? " " : record.getSymbol()).append(",");
        }

        return buffer.toString();
    }

    public final void removeRecords(boolean removeAll) {
        ArrayList toRemove = new ArrayList();

        // Records are gathered first and removed afterwards, so the indexes and coordinates used
        // in the scan stay fixed; the placeholder is never removed.
        for (int i = 0; i < records.size(); i++) {
            TableCoords coords = coordsForIndex(i);
            ForexSymbolRecord record;

            if (removeAll || table.isCellSelected(coords.row, coords.column)) {
                if (!(record = (ForexSymbolRecord)records.get(i)).equals(newCellRecord)) {
                    toRemove.add(record);
                }
            }
        }

        for (Iterator i = toRemove.iterator(); i.hasNext();) {
            ForexSymbolRecord r = (ForexSymbolRecord)i.next();

            records.remove(r);
            r.stop();
        }
    }

    public final void updateDimensions() {
        // Columns are the smaller of the record count and the table's cells per column, and rows
        // round up: 7 records with 3 per column give 3 columns and 7 / 3 = 2 rows plus 1 for the
        // remainder, 3 in all. An empty list gives a 0 by 0 grid.
        int updatedRowCount = 0, updatedColumnCount = Math.min(records.size(), table.getCellsCountInColumn());

        if (updatedColumnCount != 0) {
            updatedRowCount = records.size() / updatedColumnCount;

            if (records.size() % updatedColumnCount > 0) {
                updatedRowCount++;
            }
        }

        rowCount = updatedRowCount;
        columnCount = updatedColumnCount;

        fireTableStructureChanged();
    }

    public final int getColumnCount() {
        return columnCount;
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final boolean hasCell(int row, int column) {
        // The last row may be partly empty: with 7 records in a 3 by 3 grid, row 2 column 1 is
        // index 7 and has no cell.
        if (row >= 0 && row < rowCount && column >= 0 && column < columnCount) {
            int cellIndex = cellIndex(row, column);
            return cellIndex < records.size() ? true : false;
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCellEditable(int row, int column) {
        // Only the list size is checked here, not the row and column range.
        return cellIndex(row, column) < records.size() ? true : false;
    }

    public final Object getValueAt(int row, int column) {
        return getRecordAt(row, column);
    }

    public final ForexSymbolRecord getRecordAt(int row, int column) {
        int cellIndex = cellIndex(row, column);
        // Returns null for an index past the list end, which is how empty trailing cells render.
        return (cellIndex < records.size()) ? (ForexSymbolRecord)records.get(cellIndex) : null;
    }

    public final void refreshRecordCell(ForexSymbolRecord record) {
        TableCoords coords;

        if ((coords = coordsForIndex(records.indexOf(record))) != null) {
            fireTableCellUpdated(coords.row, coords.column);
        }
    }

    public final ForexSymbolRecord[] getSymbolRecords() {
        return (ForexSymbolRecord[])records.toArray(new ForexSymbolRecord[records.size()]);
    }

    public final int getSymbolsCount() {
        // The placeholder is not counted as a symbol while it is shown.
        return (records.size() - (showNewCell ? 1 : 0));
    }

    public final int getCellsCount() {
        return records.size();
    }

    public final TableCoords getCoordsOf(ForexSymbolRecord record) {
        return coordsForIndex(records.indexOf(record));
    }

    /**
     * Runs only when flashing is enabled; a record stops flashing once more than 250 ms have
     * passed since its update, and only those cells are refreshed.
     */
    public final synchronized void onTimerTick() {
        if (table.getProperties().flashing) {
            long currentTime = System.currentTimeMillis();

            for (Iterator i = records.iterator(); i.hasNext();) {
                ForexSymbolRecord record = (ForexSymbolRecord)i.next();

                if (record.isRecentlyUpdated() && currentTime - record.getUpdateTime() > 250) {
                    record.clearRecentlyUpdated();
                    refreshRecordCell(record);
                }
            }
        }
    }

    /**
     * The placeholder is appended at the end and the grid is recomputed.
     */
    public final void enableNewCell() {
        if (!showNewCell) {
            showNewCell = true;
            records.add(newCellRecord);

            updateDimensions();
        }
    }

    public final void disableNewCell() {
        if (showNewCell) {
            showNewCell = false;
            records.remove(newCellRecord);

            updateDimensions();
        }
    }

    /**
     * Shows the placeholder as a side effect if it was hidden.
     */
    public final TableCoords getNewCellCoords() {
        if (!showNewCell) {
            enableNewCell();
        }

        return coordsForIndex(records.indexOf(newCellRecord));
    }

    void refreshForexRecords() {
        // Only currency-pair records reload their alerts.
        for (Iterator i = records.iterator(); i.hasNext();) {
            ForexSymbolRecord record = (ForexSymbolRecord)i.next();

            if (record.isForex()) {
                record.loadAlerts();
            }
        }
    }

    public final void onAlertAdded(BaseAlert alert) {
        refreshForexRecords();
        fireTableDataChanged();
    }

    public final void onAlertRemoved(BaseAlert alert) {
        refreshForexRecords();
        fireTableDataChanged();
    }

    public final void onAlertsChanged(BaseAlert[] alerts, Class alertClass) {
        // Only PriceAlert and NewsAlert batches refresh; the classes are compared by identity, so
        // a subclass does not match.
        if (alertClass == PriceAlert.class || alertClass == NewsAlert.class) {
            refreshForexRecords();
            fireTableDataChanged();
        }
    }
}
