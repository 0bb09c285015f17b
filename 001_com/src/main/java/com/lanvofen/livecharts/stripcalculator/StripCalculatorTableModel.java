/*
 * Turns one root symbol into a grid of averages over its consecutive contracts. setSymbol asks the
 * extended symbol list provider for the underlier list. setSymbolUnderliers parses that list into
 * contract symbols and column labels, and loadRecords then opens one active record per contract
 * and builds the cells. Each row holds a contract's symbol, update-field value and change, a span
 * label, then strip columns where the cell at row r and strip column k averages contracts k
 * through k+r. Record callbacks recompute only the affected cells and fire cell updates, while a
 * shared timer clears row flashes. The model also reports its own load state to status listeners,
 * and unsubscribe disposes every record and the format definition.
 */
package com.lanvofen.livecharts.stripcalculator;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.serverstatus.ServerStatusSession;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordSession;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.livecharts.customsymbollist.ExtendedSymbolListListener;
import com.lanvofen.livecharts.customsymbollist.ExtendedSymbolListProvider;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The table model that drives data and rendering for the strip calculator
 * table UI.
 */
public final class StripCalculatorTableModel
        extends AbstractTableModel
        implements FormatDefinitionUpdateListener, StatusListener,
        StatusSource, ActiveRecordListener, SynchronizedTimerListener {

    protected static final LanguageManager languageManager = LanguageManager.getInstance();
    private StripCalculatorProperties properties;
    /**
     * Set by deactivate and cleared by activate; while true, an underlier list that arrives is
     * parsed but its records are not loaded until activate runs.
     */
    private boolean hibernated = false;
    /**
     * Number of strip columns. loadRecords lowers it to the contract count, but a later
     * setStripeCount can raise it again, and then columns past the last contract have no cell in
     * any row and report as unused.
     */
    private int stripeCount = 3;
    /**
     * Field whose value feeds column 1 and every strip average; only last and recent produce text
     * in column 1.
     */
    private ActiveField updateField = StandardActiveFields.last;
    private Session session;
    private String symbol;
    private String description;
    /**
     * Contract symbols, index-aligned with columnNames, records and cell rows; null until an
     * underlier list arrives.
     */
    private String[] stripSymbols;
    private String[] columnNames;
    /**
     * One active record per contract in stripSymbols order; null when nothing is subscribed, which
     * makes the row and column counts zero.
     */
    private List records;
    private LiveFormatDef formatDef;
    /**
     * The constructor overwrites this initial value directly, so no listener ever sees it.
     */
    private int status = 3;
    private String statusError = null;
    private List statusListeners;
    /**
     * Jagged grid: row r has four fixed cells plus min(stripeCount, contract count - r) strip
     * cells.
     */
    private CellData[][] cells = null;
    /**
     * Per-row value last read from updateField, NaN when it had none; it is the base for the next
     * price direction.
     */
    private double[] lastPrices = null;
    /**
     * Per-row price direction: 1 up, -1 down, 0 unchanged, -2 when there is no price or after a
     * full refresh.
     */
    private int[] priceStates = null;
    /**
     * Per-row start time of the current flash in milliseconds, 0 when the row is not flashing.
     */
    private long[] flashTimes = null;
    /**
     * Per-row sign of the change field: 1, -1, 0, or -2 when that field has no valid value.
     */
    private int[] changeStates = null;
    private SynchronizedTimer timer = new SynchronizedTimer(200L, 1);

    public StripCalculatorTableModel(Session session, StripCalculatorProperties properties) {
        this.session = session;
        this.properties = properties;
        // Assigned before statusListeners exists, so this state is never announced.
        status = 0;
        statusListeners = new ArrayList();
    }

    public final boolean isHibernated() {
        return hibernated;
    }

    @Override
    public final String getColumnName(int column) {
        switch (column) {
            case 0:
                return CommonUtils.stringOrDefault(symbol, "");
            case 1:
                return updateField.getDisplayName();
            case 2:
                return languageManager.getCommonText("change");
            case 3:
                return languageManager.getText("comp.stripcalc.strip");
            default:
                // Strip column k is headed by the label of contract k, where its averages start.
                int stripIndex = column - 4;
                // Columns beyond the loaded contracts fall back to a numbered label; for example
                // column 6 gives strip index 2 and label number 3.
                if (stripSymbols == null || stripIndex >= stripSymbols.length) {
                    return languageManager.format3("comp.stripcalc.stripindex",
                                                   stripIndex + 1);
                }
                return columnNames[stripIndex];
        }
    }

    /**
     * Header tooltip: the root symbol with its description for column 0, the fixed header texts
     * for columns 1 to 3, and the starting contract's symbol for a strip column.
     */
    public final String getColumnTooltip(int column) {
        switch (column) {
            case 0:

                String tooltip = null;
                if (!CommonUtils.isEmpty(symbol)) {
                    tooltip = symbol;
                    if (!CommonUtils.isEmpty(description)) {
                        tooltip = tooltip + " (" + description + ")";
                    }
                }
                return tooltip;
            case 1:
                return updateField.getDisplayName();
            case 2:
                return languageManager.getCommonText("change");
            case 3:
                return languageManager.getText("comp.stripcalc.strip");
            default:

                // strip column, find contract symbol
                int stripIndex = column - 4;
                if (stripSymbols == null || stripIndex >= stripSymbols.length) {
                    return languageManager.format3("comp.stripcalc.stripindex",
                                                   stripIndex + 1);
                }
                String dscr = stripSymbols[stripIndex];
                // Once the starting contract's record reports status 0, the tooltip uses that
                // row's symbol cell status text, which updateSymbolCell fills as symbol plus
                // description.
                if (records != null && records.get(stripIndex) != null) {
                    if (((ActiveRecord) records.get(stripIndex)).getStatus() == 0) {
                        dscr = getCellText(stripIndex, 0);
                    }
                }

                return dscr;
        }
    }

    /**
     * Gets the number of table columns. The symbol, value, change and strip
     * label columns plus a column per stripe.
     * @return The number of table columns based on the state of the model.
     */
    public final int getColumnCount() {
        // Columns stay at zero until records load; then the count is the four fixed columns plus
        // stripeCount, even where a row has fewer strip cells.
        if (records == null) {
            return 0;
        }

        return 4 + stripeCount;
    }

    /**
     * Gets the number of table records.
     * @return The number of table records based on the state of the model.
     */
    public final int getRowCount() {
        if (records == null) {
            return 0;
        }

        return records.size();
    }

    /**
     * Guards every cell accessor: a cell exists only inside the jagged bounds of the current grid,
     * and nothing exists while cells is null.
     */
    private boolean isValidCell(int row, int column) {
        if (cells == null) {
            return false;
        }
        if (row < 0 || row >= cells.length) {
            return false;
        }
        if (column < 0 || column >= cells[row].length) {
            return false;
        }

        return true;
    }

    public final Object getValueAt(int row, int column) {
        if (isValidCell(row, column)) {
            return cells[row][column];
        } else {
            return null;
        }
    }

    /**
     * Returns the status text, not the rendered text: symbol and description or a record status
     * message for column 0, and the approximation or no-data note for strip cells.
     */
    public final String getCellText(int row, int column) {
        if (isValidCell(row, column)) {
            return cells[row][column].statusText;
        } else {
            return null;
        }
    }

    /**
     * True when at least one contract in a strip average lacked a valid price.
     */
    public final boolean hasIndicator(int row, int column) {
        if (isValidCell(row, column)) {
            return cells[row][column].missingPrice;
        } else {
            return false;
        }
    }

    public final int getStatusIcon(int row, int column) {
        if (isValidCell(row, column)) {
            return cells[row][column].status;
        }

        return 0;
    }

    /**
     * Returns the stored row state only for columns the policy targets. A symbol, last or change
     * policy limits it to column 0, 1 or 2, while any other field, or none, applies it to every
     * cell of the row. For example, with a last policy, row 2 column 1 gives states[2] and column
     * 0 gives -2.
     */
    private int getHighlightState(FieldHighlightPolicy formats, int[] states,
                                  int row, int column) {
        if (formats == null || states == null || !isValidCell(row, column)) {
            return -2;
        }
        ActiveField af = formats.getAffectedActiveField();
        if (StandardActiveFields.symbol == af) {
            if (column != 0) {
                return -2;
            }
        } else if (StandardActiveFields.last == af) {
            if (column != 1) {
                return -2;
            }
        } else if (StandardActiveFields.change == af) {
            if (column != 2) {
                return -2;
            }
        }

        return states[row];
    }

    /**
     * Direction of the change field's sign, as used by the change highlight policy.
     */
    public final int getTickDirection(int row, int column) {
        return getHighlightState(properties.changeHighlight, changeStates, row, column);
    }

    /**
     * Direction of the last price move; the state remains after the flash ends, so isFlashingAt
     * decides whether the flash still shows.
     */
    public final int getFlashDirection(int row, int column) {
        return getHighlightState(properties.lastHighlight, priceStates, row, column);
    }

    /**
     * A row flashes from the time updatePriceCell stamps flashTimes until onTimerTick resets it to
     * 0.
     */
    public final boolean isFlashingAt(int row) {
        if (flashTimes == null || row >= flashTimes.length) {
            return false;
        }

        if (flashTimes[row] != 0) {
            return true;
        }

        return false;
    }

    public final boolean isHeaderCell(int row, int column) {
        if (isValidCell(row, column) && column == 0) {
            return true;
        }

        return false;
    }

    public final boolean isLastCell(int row, int column) {
        if (isValidCell(row, column) && column == 1) {
            return true;
        }

        return false;
    }

    public final boolean isChangeCell(int row, int column) {
        if (isValidCell(row, column) && column == 2) {
            return true;
        }

        return false;
    }

    /**
     * Spans columns 1 to 3, so the strip label column also counts as a data cell.
     */
    public final boolean isDataCell(int row, int column) {
        if (isValidCell(row, column) && column > 0 && column < 4) {
            return true;
        }

        return false;
    }

    public final boolean isStripCell(int row, int column) {
        if (isValidCell(row, column) && column >= 4) {
            return true;
        }

        return false;
    }

    /**
     * Marks the empty lower-right triangle: columns the table shows but a short row has no cell
     * for. With four contracts and three stripes, row 3 has cells up to column 4, so columns 5 and
     * 6 are unused.
     */
    public final boolean isUnusedCell(int row, int column) {
        if (cells == null || row < 0 || row >= cells.length) {
            return false;
        }
        if (column >= cells[row].length && column < getColumnCount()) {
            return true;
        }

        return false;
    }

    /**
     * Gets the update field.
     * @return The active field that is used for strip updates.
     */
    public final ActiveField getUpdateField() {
        return updateField;
    }

    /**
     * Sets the update field.
     * @param af The active field to use for strip updates.
     */
    public final void setUpdateField(ActiveField af) {
        // Column 1's header shows the field name, so a structure event follows the full refresh.
        updateField = af;
        refreshAll();
        fireTableStructureChanged();
    }

    /**
     * Receives notification that a format definition has been updated.
     * @param def The definition that was updated.
     */
    public final void onFormatDefinitionUpdated(LiveFormatDef def) {
        // A new format definition changes how every price, change and average is printed, so all
        // cells are regenerated.
        refreshAll();
        fireTableDataChanged();
    }

    /**
     * Callback for fields of an active record changing.
     * @param source The active record whose fields changed.
     * @param fields The fields that changed.
     */
    public final void onFieldsChanged(ActiveRecord source, ActiveField[] fields) {
        if (records == null) {
            return;
        }
        // Records not in the current list, such as ones from an earlier symbol, are ignored.
        int index = records.indexOf(source);
        if (index == -1) {
            return;
        }

        ActiveField[] changedFields = fields;
        int fieldCount = changedFields.length;

        // Each field is checked against all three branches, so a field that is both the change and
        // the update field refreshes both kinds of cell.
        for (int i = 0; i < fieldCount; ++i) {
            ActiveField af = changedFields[i];

            // check for description update to rerender our title
            if (af == StandardActiveFields.description) {
                updateSymbolCell(source, index);
                fireTableCellUpdated(index, 0);
            }

            // the change field updated
            if (af == StandardActiveFields.change) {
                List updated = updateChangeCell(source, index);
                Iterator it = updated.iterator();

                while (it.hasNext()) {
                    TableCoords tc = (TableCoords) it.next();
                    fireTableCellUpdated(tc.row, tc.column);
                }
            }

            // if the update field changes, update the price and strip cells
            if (af == updateField) {
                // Not a full refresh, so the move is highlighted and every strip average that
                // contains this contract is recomputed.
                List updated = updatePriceCell(source, index, false);
                Iterator it = updated.iterator();

                while (it.hasNext()) {
                    TableCoords tc = (TableCoords) it.next();
                    fireTableCellUpdated(tc.row, tc.column);
                }
            }
        }

    }

    /**
     * Refreshes the symbol cell of an active record whose status changed.
     * @param source The object that changed.
     */
    private void updateRecordCell(StatusSource source) {
        // Only a record in the current list refreshes its symbol cell; other sources are ignored.
        if (source instanceof ActiveRecord && records != null) {
            ActiveRecord ar = (ActiveRecord) source;
            int index;
            if ((index = records.indexOf(ar)) >= 0) {
                updateSymbolCell(ar, index);
                fireTableCellUpdated(index, 0);
            }
        }
    }

    /**
     * Callback that gets called when a status condition for an active record
     * gets set.
     * @param source The object that is in a new state.
     * @param status The condition that was set.
     */
    public final void onStatusSet(StatusSource source, int status) {
        updateRecordCell(source);
    }

    /**
     * Callback that gets called when a status condition for an active record
     * gets cleared.
     * @param source The object that is no longer in a state.
     * @param status The condition that was cleared.
     */
    public final void onStatusCleared(StatusSource source, int status) {
        updateRecordCell(source);
    }

    /**
     * All three status callbacks only rebuild the symbol cell, which reads the status again from
     * the record.
     */
    public final void onStatusChanged(StatusSource source, int oldStatus,
                                      int currentStatus) {
        updateRecordCell(source);
    }

    /**
     * Fires no table event, so the caller repaints. Row 0 reads 1 month and the others N months,
     * or just the number when stripNumber is set.
     */
    public final void refreshStripLabels() {
        // Does nothing before cells exist; the labels match those rebuildCells writes, so toggling
        // stripNumber needs only this call plus a repaint.
        if (cells != null) {
            for (int i = 0; i < cells.length; ++i) {
                if (cells[i][3] != null) {
                    cells[i][3].text = (i + 1) + (properties.stripNumber ? "" : (" " + languageManager.getCommonText(
                            i == 0 ? "month" : "months")));
                }
            }
        }
    }

    /**
     * Leaves symbol, stripSymbols, columnNames and records untouched; callers clear those
     * themselves.
     */
    private void clearData() {
        description = null;
        cells = null;
        lastPrices = null;
        priceStates = null;
        flashTimes = null;
        changeStates = null;
    }

    /**
     * Builds the initial cell structure based on how many records we have.
     */
    private void rebuildCells() {
        if (records == null) {
            clearData();
            return;
        }

        // create cell space
        cells = new CellData[records.size()][];
        for (int row = 0; row < cells.length; ++row) {
            // Row r averages r+1 consecutive contracts, so only count - r starting contracts fit.
            // Four contracts and three stripes give 3, 3, 2 and 1 strip cells for rows 0 to 3.
            int columns = cells.length - row;
            if (columns > stripeCount) {
                columns = stripeCount;
            }
            cells[row] = new CellData[columns + 4]; // contract + value + change + strip label

            // contract
            cells[row][0] = new CellData();
            // The contract cell's text is set only here, from the column label; updateSymbolCell
            // later changes only its status fields.
            cells[row][0].text = columnNames[row];
            cells[row][0].formula = stripSymbols[row];
            cells[row][0].tooltip = stripSymbols[row];

            // value
            cells[row][1] = new CellData();
            cells[row][1].formula = stripSymbols[row];
            cells[row][1].tooltip = stripSymbols[row];

            // change
            cells[row][2] = new CellData();
            cells[row][2].formula = stripSymbols[row];
            cells[row][2].tooltip = stripSymbols[row];

            // strip detail
            cells[row][3] = new CellData();
            cells[row][3].text = (row + 1) + (properties.stripNumber ? "" : (" " + languageManager.getCommonText(
                    row == 0 ? "month" : "months")));
        }

        // create the striped cells
        for (int i = 0; i < stripeCount; ++i) {
            // Stripe i walks down the rows and lengthens its span by one contract per row.
            int stripCount = 0;
            String formula = ""; // formula text
            String display = ""; // display title
            // Stripe i starts at contract i, and row j adds contract i+j, stopping at the last
            // contract.
            for (int j = 0; j < cells.length - i; ++j) {
                ++stripCount;
                String sym = stripSymbols[i + j];
                display += (stripCount > 1 ? " + " : "") + sym;
                if (stripCount == 1) {
                    formula = sym;
                } else {
                    // After the first symbol the terms are quoted, so the span B, C, D becomes
                    // =('B'+'C'+'D')/3.
                    formula = formula + "+'" + sym + "'";
                }
                cells[j][i + 4] = new CellData();
                if (stripCount > 1) {
                    cells[j][i + 4].formula = "=(" + formula + ")/" + stripCount;
                    // Long spans shorten the tooltip to the first and last symbols, as in (A + ...
                    // + D) / 4.
                    if (stripCount > 3) {
                        cells[j][i + 4].tooltip = "(" + stripSymbols[i] + " + ... + " + sym + ") / " + stripCount;
                    } else {
                        cells[j][i + 4].tooltip = "(" + display + ") / " + stripCount;
                    }
                } else {
                    cells[j][i + 4].formula = formula; // no formatting formula needed for x1 value (direct symbol)
                    cells[j][i + 4].tooltip = display;
                    // The first symbol is quoted only after its own cell is written, so later rows
                    // can append to it inside the averaging expression.
                    formula = "'" + formula + "'";
                }
            }
        }

        // The per-row state arrays are recreated with the grid, which drops any old flashes and
        // directions.
        lastPrices = new double[cells.length];
        Arrays.fill(lastPrices, Double.NaN);
        priceStates = new int[cells.length];
        flashTimes = new long[cells.length];
        Arrays.fill(flashTimes, 0);
        changeStates = new int[cells.length];
    }

    /**
     * Sets the number of strip columns to calculate and display for the user
     * selected symbol.
     * @param i The number of strip columns to calculate and display.
     */
    public final void setStripeCount(int i) {
        // Negative counts and the current count are ignored. Without loaded records the count is
        // only stored, and loadRecords later caps it at the contract count.
        if (i < 0 || i == stripeCount) {
            return;
        }

        stripeCount = i;
        if (records != null) {
            stripeCount = i;
            rebuildCells();
            refreshAll();
            fireTableStructureChanged();
        }
    }

    /**
     * Gets the number of strip columns to calculate and display for the user
     * selected symbol.
     * @return The number of strip columns to calculate and display.
     */
    public final int getStripeCount() {
        return stripeCount;
    }

    /**
     * Activates model.
     */
    public final void activate() {
        // Reloads only when an underlier list was already parsed; a load that was skipped during
        // hibernation happens here.
        if (!CommonUtils.isEmpty(symbol) && stripSymbols != null) {
            loadRecords();
        }
        hibernated = false;
    }

    /**
     * Deactivates the model, suspending all realtime data and background
     * updates.
     */
    public final void deactivate() {
        // unsubscribe disposes the records and format definition and nulls records, so the table
        // reports zero rows and columns until activate reloads.
        unsubscribe();
        hibernated = true;
    }

    /**
     * Releases the remaining listeners and subscriptions.
     */
    public final void disconnect() {
        // Unlike deactivate, this leaves hibernated unchanged.
        unsubscribe();
    }

    /**
     * Connects model to session listeners and adds subscription to contract.
     */
    private void subscribe() {
        if (formatDef != null) {
            formatDef.addFormatDefinitionUpdateListener(this);
        }
        if (records != null) {
            ActiveRecord ar;
            // The record listener is added in the loop body and the status listener in the update
            // clause, so each record gets both.
            for (Iterator it = records.iterator(); it.hasNext();
                    ar.addStatusListener(this)) {
                ar = (ActiveRecord) it.next();
                ar.addActiveRecordListener(this);
            }
        }
        timer.addListener(this, 200L);
    }

    /**
     * Removes model from session listeners and cancels subscription.
     */
    private void unsubscribe() {
        // formatDef is disposed and dropped here, and only loadRecords assigns a new one.
        if (formatDef != null) {
            formatDef.removeFormatDefinitionUpdateListener(this);
            formatDef.dispose();
            formatDef = null;
        }
        if (records != null) {
            ActiveRecord ar;
            // Each record is detached from both listeners in the body, then disposed in the update
            // clause.
            for (Iterator it = records.iterator(); it.hasNext();
                    ar.dispose()) {
                ar = (ActiveRecord) it.next();
                ar.removeActiveRecordListener(this);
                ar.removeStatusListener(this);
            }
            records = null;
        }
        timer.removeListener(this);
    }

    /**
     * Rewrites the contract cell's status fields from the record. For status 0 it also stores the
     * description in the model, where the column 0 tooltip reads it.
     */
    private void updateSymbolCell(ActiveRecord ar, int index) {
        if (!isValidCell(index, 0)) {
            return;
        }
        CellData data = cells[index][0];
        data.reset();  // also pull status information

        data.status = ar.getStatus();
        if (data.status == 0) {
            data.statusText = stripSymbols[index];

            String dscr = (String) ar.readField(StandardActiveFields.description);
            if (!CommonUtils.isEmpty(dscr)) {
                data.statusText = data.statusText + " (" + dscr + ")";
                description = dscr;
            }
        } else {
            // Status 3 gets the localized disconnected text; any other non-zero status uses the
            // record's own description.
            data.statusText = data.status != 3 ? ar.getStatusDescription().toString() : languageManager.getCommonText(
                    "disconnected");
        }
    }

    /**
     * Updates the price cell of a record.
     * @param ar  The active record for the symbol we are updating.
     * @param index  The index of the cell to rerender.
     * @param all  True for a full refresh, which skips highlighting and the
     *             strip cells.
     */
    private List updatePriceCell(ActiveRecord ar, int index, boolean all) {

        // Collects the coordinates the caller must fire; this local name shadows the cells field,
        // so the grid is reached through this.cells.
        ArrayList cells = new ArrayList();

        if (!isValidCell(index, 1)) {
            return cells;
        }
        CellData data = this.cells[index][1];
        data.reset();

        // remember whether a value was shown before, to decide on flashing
        boolean wasDisplayed = !all && data.text != null;
        // An invalid previous price compares as 0, so a first valid positive price reads as a
        // rise.
        double oldPrice = Price.isValid(lastPrices[index]) ? lastPrices[index] : 0;
        if (updateField == StandardActiveFields.last) {
            // An invalid last price blanks the cell and stores NaN.
            lastPrices[index] = ar.readDoubleField(updateField);
            if (Price.isValid(lastPrices[index])) {
                data.text = ActiveFieldFormatter.formatField(ar,
                                                                 StandardActiveFields.last,
                                                                 formatDef.getFormatDefinition(),
                                                                 true);
            } else {
                data.text = "";
                lastPrices[index] = Double.NaN;
            }
        } else if (updateField == StandardActiveFields.recent) {
            data.text = ActiveFieldFormatter.formatField(ar,
                                                             StandardActiveFields.recent,
                                                             formatDef.getFormatDefinition(),
                                                             true);
            lastPrices[index] = ar.readDoubleField(StandardActiveFields.recent);
        } else {
            // Any other update field leaves column 1 blank and stores NaN, although the strip
            // averages still read that field.
            data.text = "";
            lastPrices[index] = Double.NaN;
        }
        cells.add(new TableCoords(index, 1));

        // set the price direction state used for highlighting
        if (all || Double.isNaN(lastPrices[index])) {
            // A full refresh or a missing price gives -2, so no direction shows.
            priceStates[index] = -2;
        } else {
            // For example, 101.5 after 101.25 gives 1, and an equal value gives 0.
            priceStates[index] = (lastPrices[index] > oldPrice) ? 1 : (lastPrices[index] < oldPrice ? -1 : 0);
        }

        // a full refresh stops here
        if (all) {
            return cells;
        }

        // recompute every strip cell whose average includes this record
        for (int level = 0; level <= index; ++level) {
            // Strip cell (row, level+4) averages contracts level through level+row, so it includes
            // this contract when row >= index - level. For contract 2 of four, that is rows 2-3 at
            // level 0, rows 1-2 at level 1 and rows 0-1 at level 2.
            for (int row = index - level; row < records.size() - level; ++row) {
                // isValidCell drops levels beyond the row's strip cells and strip columns past
                // stripeCount.
                if (isValidCell(row, level + 4)) {
                    updateDataCell(row, level + 4);
                    cells.add(new TableCoords(row, level + 4));
                }
            }
        }

        // flash the row, unless this is the first value shown
        if (wasDisplayed && properties.lastHighlight != null) {
            ActiveField af = properties.lastHighlight.getAffectedActiveField();
            flashTimes[index] = System.currentTimeMillis();
            // A policy without a field flashes the whole row; coordinates already in the list are
            // not added again.
            if (af == null) {
                for (int i = 0; i < getColumnCount(); ++i) {
                    TableCoords coords = new TableCoords(index, i);
                    if (!cells.contains(coords)) {
                        cells.add(coords);
                    }
                }
            } else if (StandardActiveFields.symbol == af) {
                cells.add(new TableCoords(index, 0));
            } else if (StandardActiveFields.last == af) {
                cells.add(new TableCoords(index, 1));
            } else if (StandardActiveFields.change == af) {
                cells.add(new TableCoords(index, 2));
            }
        }

        return cells;

    }

    private List updateChangeCell(ActiveRecord ar, int index) {
        ArrayList cells = new ArrayList();
        if (!isValidCell(index, 2)) {
            return cells;
        }
        CellData data = this.cells[index][2];
        data.reset();
        // The change field is read twice, once to validate it and once for its sign.
        if (Price.isValid(ar.readDoubleField(StandardActiveFields.change))) {
            data.text = ActiveFieldFormatter.formatField(ar,
                                                             StandardActiveFields.change,
                                                             formatDef.getFormatDefinition(),
                                                             true);
            // The sign is stored only when a change policy exists; otherwise the previous sign
            // stays.
            if (properties.changeHighlight != null) {
                double tmp = ar.readDoubleField(StandardActiveFields.change);
                changeStates[index] = tmp > 0 ? 1 : (tmp < 0 ? -1 : 0);
            }
        } else {
            data.text = "";
            changeStates[index] = -2;
        }
        cells.add(new TableCoords(index, 2));
        if (properties.changeHighlight != null) {
            ActiveField field = properties.changeHighlight.getAffectedActiveField();
            // Without a target field the whole row is repainted, which replaces the single change
            // coordinate.
            if (field == null) {
                cells.clear();
                for (int i = 0; i < getColumnCount(); ++i) {
                    cells.add(new TableCoords(index, i));
                }
            } else if (StandardActiveFields.symbol == field) {
                cells.add(new TableCoords(index, 0));
            } else if (StandardActiveFields.last == field) {
                cells.add(new TableCoords(index, 1));
            } else if (StandardActiveFields.change == field) {
                cells.add(new TableCoords(index, 2));
            }
        }

        return cells;
    }

    /**
     * Updates the data cell based on its column depth (how many underliers
     * it covers).
     * @param row  The row of the cell being updated.
     * @param col  The column of the cell being updated.
     */
    private void updateDataCell(int row, int col) {

        if (!isValidCell(row, col)) {
            return;
        }

        // clear and reset cell state
        CellData data = cells[row][col];
        data.reset();

        // Strip column k = col - 4 is the starting contract, and row r averages r+1 contracts from
        // there.
        int record = col - 4;
        int count = 0;
        double value = 0d;
        int pulled = 0;
        boolean allPending = true; // every record reports status 1
        for (int i = 0; i < row + 1; ++i) {
            ActiveRecord ar = (ActiveRecord) records.get(record + i);
            double subValue = Double.NaN;
            // Invalid prices are skipped and mark the cell. Prices of 10, missing and 14 show the
            // average of the two valid ones, 12, with an approximation note for 2 of 3.
            if (Price.isValid(subValue = ar.readDoubleField(updateField))) {
                ++pulled;
                value += subValue;
            } else {
                data.missingPrice = true;
            }
            ++count;
            if (ar.getStatus() != 1) {
                allPending = false;
            }
        }
        if (pulled > 0) {
            data.text = formatDef.getFormatDefinition().formatValue(
                    value / (double) pulled, false, false);
            data.statusText = count == pulled ? null : languageManager.format3(
                    "comp.stripcalc.approx", pulled, count);
        } else if (!allPending) {

            // no record has a value and not all are pending: show a
            // placeholder with a no data note
            data.text = "-";
            data.statusText = languageManager.getText("comp.stripcalc.nodata");
        }
    }

    /**
     * Regenerates the content of every cell from the current records.
     */
    private void refreshAll() {

        // records and formatDef are assigned together in loadRecords and dropped together in
        // unsubscribe, and the formatter calls below need formatDef.
        if (cells == null || records == null) {
            return;
        }

        for (int row = 0; row < cells.length; ++row) {
            ActiveRecord ar = (ActiveRecord) records.get(row);
            updateSymbolCell(ar, row);
            // A full refresh gives no flash and no per-price strip recompute, because the loop
            // below recomputes every strip cell of the row.
            updatePriceCell(ar, row, true);
            updateChangeCell(ar, row);

            for (int col = 4; col < cells[row].length; ++col) {
                updateDataCell(row, col);
            }
        }
    }

    /**
     * Gets the current symbol name.
     * @return The current symbol name.
     */
    public final String getSymbol() {
        return symbol;
    }

    /**
     * Sets the symbol name to process.
     * @param symbol The symbol name to use when generating spreads.
     */
    public final void setSymbol(String symbol) {
        // An empty symbol clears everything only if a symbol was set, and then reports status 0.
        if (CommonUtils.isEmpty(symbol)) {
            if (!CommonUtils.isEmpty(this.symbol)) {
                unsubscribe();
                this.symbol = null;
                stripSymbols = null;
                columnNames = null;
                clearData();
                setStatus(0);
                fireTableStructureChanged();
            }
        } else if (symbol != null
                && !symbol.equalsIgnoreCase(this.symbol)) {

            // Only the old subscription and grid are torn down; the new symbol has no rows until
            // its underlier list arrives.
            if (!CommonUtils.isEmpty(this.symbol)) {
                unsubscribe();
                stripSymbols = null;
                columnNames = null;
                clearData();
            }
            this.symbol = symbol;

            // Listeners see status 1 while the underlier request is outstanding.
            setStatus(1);
            statusError = null;
            fireTableStructureChanged();

            LCSessionProperties props = new LCSessionProperties();
            props.setProperty("symbol", this.symbol);
            ExtendedSymbolListProvider provider = ExtendedSymbolListProvider.getInstance();
            // The reply comes back through the listener below; the properties hold the requested
            // symbol.
            provider.requestSymbolList(new ExtendedSymbolListListener() {

                // Captures the symbol this request was made for, so replies for a symbol that has
                // since been replaced are dropped.
                private String requestedSymbol = symbol;

                public final void onUnderliersLoaded(List symbols) {
                    if (!requestedSymbol.equals(StripCalculatorTableModel.this.symbol)) {
                        return;
                    }
                    // A null or empty list is reported as the nounderlier error.
                    if (symbols != null && symbols.size() > 0) {
                        setSymbolUnderliers(symbols);
                    } else {
                        reportError("nounderlier");
                    }
                }

                public final void onUnderliersFailed() {
                    reportError(null);
                }

                public final void onUnderliersError(String message) {
                    reportError(message);
                }

                // A message selects a comp.stripcalc.err key, so nounderlier looks up
                // comp.stripcalc.errnounderlier. With no message, a disconnected server gives the
                // disconnected text. Anything unresolved falls back to the generic error text
                // before status 2 is set.
                private void reportError(String message) {
                    if (!requestedSymbol.equals(StripCalculatorTableModel.this.symbol)) {
                        return;
                    }

                    statusError = null;
                    String label = null;
                    if (message != null) {
                        label = StripCalculatorTableModel.languageManager.lookup("comp.stripcalc.err" + message, (String) null);
                    } else {
                        ServerStatusSession status = (ServerStatusSession) LiveChartState.getInstance().getSession().getFacet(ServerStatusSession.class);
                        if (!status.isConnected()) {
                            label = StripCalculatorTableModel.languageManager.getCommonText("disconnected");
                        }

                    }
                    statusError = label != null ? label : StripCalculatorTableModel.languageManager.getText("comp.stripcalc.errdownroot");
                    setStatus(2);
                }
            }, "underliers?id=underliers&symbol={symbol}&username={username}&password={password}&cbid={cbid}", ";",
                              props);
        }
    }

    /**
     * Sets the list of underliers that we are displaying in our strip
     * calculation grid.
     */
    private void setSymbolUnderliers(List symbolNameList) {

        // do not have to confirm the symbol, the caller doesn't make this call without
        // having checked matching success
        stripSymbols = new String[symbolNameList.size()];
        columnNames = new String[symbolNameList.size()];
        // Each entry is a symbol, optionally followed by a comma and a month index and year joined
        // by an apostrophe. X H5,2'25 gives symbol X H5 and the month.2 text followed by 25;
        // because the year is parsed as a number, 05 would print as 5.
        for (int i = 0; i < symbolNameList.size(); ++i) {
            String str = (String) symbolNameList.get(i);
            String[] parts = CommonUtils.split(str, ",");
            stripSymbols[i] = parts[0];

            String finalName = null;
            if (parts.length > 1 && !CommonUtils.isEmpty(parts[1])) {
                String[] dateParts = CommonUtils.split(parts[1], "'");
                String month = null;
                Integer year = null;
                if (dateParts.length == 2) {
                    month = languageManager.getCommonText("month." + dateParts[0]);
                    try {
                        year = Integer.parseInt(dateParts[1]);
                    } catch (NumberFormatException e) {
                        year = null;
                    }
                }
                // A label is built only when both the month text and the year exist; otherwise the
                // contract symbol itself is decoded.
                if (month != null && year != null) {
                    finalName = month + " " + year;
                }
            }
            if (finalName == null) {
                finalName = formatContractName(parts[0]);
            }
            columnNames[i] = finalName;
        }

        // While hibernated the parsed list is kept, and activate loads it later.
        if (hibernated) {
            return;
        }
        loadRecords();
    }

    /**
     * Order matters here: refreshAll reads the records, cells and formatDef, so they are created
     * first. stripSymbols[0] needs at least one contract, which the underlier listener ensures by
     * rejecting empty lists.
     */
    private void loadRecords() {
        ActiveRecordSession sess = (ActiveRecordSession) session.getFacet(ActiveRecordSession.class);
        records = new ArrayList();
        String[] symbols = stripSymbols;
        int symbolCount = symbols.length;

        for (int i = 0; i < symbolCount; ++i) {
            String sym = symbols[i];
            records.add(sess.getActiveRecordFor(new RawSymbolName(sym)));
        }
        RawSymbolName rsn = new RawSymbolName(stripSymbols[0]);
        formatDef = ((SymbolPropertiesSession) session.getFacet(SymbolPropertiesSession.class)).getFormatDefinitionFor(rsn);
        // Caps the strip count so that no stripe starts past the last contract.
        if (stripeCount > stripSymbols.length) {
            stripeCount = stripSymbols.length;
        }
        rebuildCells();
        subscribe();
        refreshAll();

        setStatus(0);
        fireTableStructureChanged();
    }

    /**
     * Formats a contract for more readable display by mapping the future
     * month code to the full month and resolving a single digit year
     * against the current decade.
     */
    private static String formatContractName(String symbol) {
        String name = CommonUtils.stringOrDefault(symbol, "");
        if (name.length() == 0) {
            return name; // empty
        }
        // The date part follows the first space and is either year digits then a month code, as in
        // X 5H, or a month code then digits, as in X H5.
        int nameIndex = 0;
        while (nameIndex < name.length()
                && !Character.isSpaceChar(name.charAt(nameIndex))) {

            ++nameIndex;
        }
        if (nameIndex == name.length()) {
            return name; // no date part
        }
        ++nameIndex; // move past space
        String year;
        char monthCode;
        // Running off the end, as with X 25 where no month code follows the digits or a name that
        // ends in its space, throws and returns the name unchanged.
        try {
            if (Character.isDigit(name.charAt(nameIndex))) {
                int chars = 1;
                while (nameIndex + chars < name.length()
                        && Character.isDigit(name.charAt(nameIndex + chars))) {

                    ++chars;
                }
                year = name.substring(nameIndex, nameIndex + chars);
                monthCode = name.charAt(nameIndex + chars);
            } else {
                int chars = 1;
                while (nameIndex + chars < name.length()
                        && Character.isDigit(name.charAt(nameIndex + chars))) {

                    ++chars;
                }
                // A month code followed by no digits leaves the year empty.
                year = name.substring(nameIndex + 1, nameIndex + chars);
                monthCode = name.charAt(nameIndex);
            }
        } catch (Exception e) {
            return name; // unable to parse symbol
        }
        String month;
        // Only these twelve letters map to month.0 through month.11; any other code returns the
        // name unchanged.
        switch (monthCode) {
            case 'F':
                month = languageManager.getCommonText("month.0");
                break;
            case 'G':
                month = languageManager.getCommonText("month.1");
                break;
            case 'H':
                month = languageManager.getCommonText("month.2");
                break;
            case 'J':
                month = languageManager.getCommonText("month.3");
                break;
            case 'K':
                month = languageManager.getCommonText("month.4");
                break;
            case 'M':
                month = languageManager.getCommonText("month.5");
                break;
            case 'N':
                month = languageManager.getCommonText("month.6");
                break;
            case 'Q':
                month = languageManager.getCommonText("month.7");
                break;
            case 'U':
                month = languageManager.getCommonText("month.8");
                break;
            case 'V':
                month = languageManager.getCommonText("month.9");
                break;
            case 'X':
                month = languageManager.getCommonText("month.10");
                break;
            case 'Z':
                month = languageManager.getCommonText("month.11");
                break;
            default:
                return name;
        }
        if (year.length() == 1) {

            // a single digit year at or after the last digit of the current
            // year stays in the current decade, otherwise it moves to the
            // next decade.
            int number = Integer.parseInt(year);
            // lastDecade is the current year's last digit and lastHundreds its tens digit. With
            // tens digit 2 and last digit 4, H5 gives 25 and H3 gives 33, and a tens digit of 9
            // wraps to 0. Years of two or more digits are kept as written.
            GregorianCalendar gc = new GregorianCalendar();
            int lastDecade = gc.get(Calendar.YEAR)
                    - 10 * (gc.get(Calendar.YEAR) / 10);
            int lastHundreds = gc.get(Calendar.YEAR) / 10
                    - 10 * (gc.get(Calendar.YEAR) / 100);
            if (number >= lastDecade) {
                year = new StringBuilder().append(lastHundreds).append(
                        year).toString();
            } else {
                year = new StringBuilder().append(
                        lastHundreds
                                == 9 ? 0 : lastHundreds + 1).append(year).toString();
            }
        }
        return month + " " + year;
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public final void addStatusListener(StatusListener l) {
        statusListeners.add(l);
    }

    public final void removeStatusListener(StatusListener l) {
        statusListeners.remove(l);
    }

    public final int getStatus() {
        return status;
    }

    /**
     * Status 0 has no description and returns null; status 3 uses the shared standard description.
     */
    public final OpinionInfoListener getStatusDescription() {

        if (status == 1) {
            return new SimpleStatusDescription(languageManager.getText("comp.stripcalc.downroot"));
        } else if (status == 2) {
            return new SimpleStatusDescription(statusError != null ? statusError : languageManager.getText("comp.stripcalc.errdownroot"));

        } else if (status == 3) {
            return SimpleStatusSource.getDescriptionFor(status);
        }

        return null;
    }

    /**
     * Notifies every listener even when the state does not change.
     */
    private void setStatus(int state) {
        int old = status;
        status = state;
        for (Iterator it = statusListeners.iterator(); it.hasNext();) {
            StatusListener l = (StatusListener) it.next();
            l.onStatusChanged(this, old, state);
        }
    }

    /**
     * The formula is the contract symbol for the first three columns, null for the strip label
     * column, and the symbol or averaging expression for strip cells.
     */
    public final String getSymbolAt(int row, int column) {
        if (isValidCell(row, column) && cells[row][column] != null) {
            return cells[row][column].formula;
        }
        return null;
    }

    public final String getCellTooltip(int row, int column) {
        if (isValidCell(row, column) && cells[row][column] != null) {
            return cells[row][column].tooltip;
        }
        return null;
    }

    /**
     * Clears flash highlights that are older than 250 ms.
     */
    public final void onTimerTick() {
        // Returns before reading cells when no records are loaded.
        if (records == null) {
            return;
        }

        // Without a last highlight policy, no flash is ever started, so there is nothing to clear.
        if (properties.lastHighlight == null) {
            return;
        }
        ActiveField field = properties.lastHighlight.getAffectedActiveField();
        // check for expired highlights
        long now = System.currentTimeMillis();
        List changed = new ArrayList();
        for (int j = 0; j < cells.length; ++j) {

            if (flashTimes[j] != 0) {
                // A flash ends on the first tick that finds it older than 250 ms; only its time is
                // reset, and the row's direction state stays.
                if (now - flashTimes[j] > 250) {
                    flashTimes[j] = 0;

                    // Repaints only the column the policy targets, or the whole row when the
                    // policy has no field.
                    if (field != null) {
                        if (StandardActiveFields.symbol == field) {
                            changed.add(new TableCoords(j, 0));
                        } else if (StandardActiveFields.last == field) {
                            changed.add(new TableCoords(j, 1));
                        } else if (StandardActiveFields.change == field) {
                            changed.add(new TableCoords(j, 2));
                        }
                    } else {
                        for (int c = 0; c < getColumnCount(); ++c) {
                            changed.add(new TableCoords(j, c));
                        }
                    }
                }
            }
        }

        // if any updates, send them out
        for (Iterator it = changed.iterator(); it.hasNext();) {
            TableCoords coords = (TableCoords) it.next();
            fireTableCellUpdated(coords.row, coords.column);
        }
    }

    /**
     * Container class for individual cell data.
     */
    public final class CellData {

        public String text; // the rendered text for the cell
        public String statusText; // optional status (tooltip) text
        /**
         * Record status copied in by updateSymbolCell; 0 in every other cell.
         */
        public int status = 0;
        /**
         * Set by updateDataCell when any contract in the average lacked a price.
         */
        public boolean missingPrice;
        /**
         * Contract symbol or averaging expression, returned by getSymbolAt.
         */
        public String formula;
        public String tooltip; // readable form of the expression that generated the cell

        /**
         * Leaves text, formula and tooltip intact, so a cell keeps its last rendered text unless
         * its updater overwrites it.
         */
        public final void reset() {
            statusText = null;
            status = 0;
            missingPrice = false;
        }

        @Override
        public final String toString() {
            // getValueAt returns CellData, so any code that shows a value through toString
            // displays this text.
            return text;
        }
    }

}
