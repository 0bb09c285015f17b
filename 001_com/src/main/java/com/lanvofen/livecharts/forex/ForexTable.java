package com.lanvofen.livecharts.forex;

import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PastedSymbolTransformer;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table of forex symbol cells.
 */
public final class ForexTable extends PrinterFriendlyTable implements DndComponent {

    private static final long serialVersionUID = -1849868589190006482L;
    private ForexProperties properties;

    ForexModel          model;

    /**
     * Cell renderer, which is used to paint table entries
     */
    ForexCellRenderer cellRenderer;

    /**
     * Cell editor, which is used to edit table entries
     */
    ForexCellEditor cellEditor;

    /**
     * Common size of all cells
     */
    ForexCellDimensions cellDimensions;

    /* drag and drop */
    boolean dragging = false;
    private DragSourceAdapter dragListener;

    /* selected cells */
    private ArrayList     selectedCells = new ArrayList();

    /* coords of most recently selected cell */
    private int realSelectedRow = -1;
    private int realSelectedColumn = -1;

    /* coords of the last selected cell */
    private int lastSelectedRow = -1;
    private int lastSelectedColumn = -1;

    /** Creates the table for the given properties.     */
    public ForexTable(ForexProperties properties)
    {
        // Each column added through this model gets the shared renderer and editor and a fixed
        // width: preferred, minimum and maximum are all the cell width, so columns cannot be
        // resized. A null column is passed to super unchanged.
        setColumnModel(new DefaultTableColumnModel() {
            private static final long serialVersionUID = -1511150949314712588L;

            public final void addColumn(TableColumn aColumn)
            {
                if (aColumn != null) {
                    aColumn.setCellRenderer(cellRenderer);
                    aColumn.setCellEditor(cellEditor);
                    final int cellWidth = cellDimensions.getWidth();
                    aColumn.setPreferredWidth(cellWidth);
                    aColumn.setMaxWidth(cellWidth);
                    aColumn.setMinWidth(cellWidth);
                }
                super.addColumn(aColumn);
            }
        });

        this.properties = properties;

        model = new ForexModel(this);
        setModel(model);
        setTableHeader(null);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));

        setAutoscrolls(false);
        setCellSelectionEnabled(true);
        // With auto resize off, the fixed column widths are kept and the table may be wider than
        // its viewport.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // A key typed on a selected cell starts editing, and the editor component receives the
        // focus.
        setSurrendersFocusOnKeystroke(true);

        // drag n drop initialization
        DragSource dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(
            this, DnDConstants.ACTION_COPY_OR_MOVE, SymbolDndListener.getInstance()
                                                      );

        // drag begin & end listener
        dragListener = new DragSourceAdapter() {
            public final void dragEnter(DragSourceDragEvent dsde)
            {
                // The flag is flipped on every dragEnter rather than set, and dragDropEnd always
                // resets it to false. updateRecord skips layout updates while it is true.
                dragging = !dragging;
            }

            public final void dragDropEnd(DragSourceDropEvent dsde)
            {
                dragging = false;
            }
        };
        // This listener is registered on the shared default DragSource, so dispose must remove it
        // again.
        dragSource.addDragSourceListener(dragListener);

        cellDimensions = new ForexCellDimensions();

        // create renderer & editor used to paint and edit cells
        cellRenderer = new ForexCellRenderer(properties);
        cellEditor = new ForexCellEditor(properties);
    }

    public final ForexModel getForexModel()
    {
        return model;
    }

    public final ForexCellDimensions getCellDimensions()
    {
        return cellDimensions;
    }

    /* overriden to handle keys */
    protected final boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        // Calls that skip super return false, so the key is not consumed and no table binding
        // runs.
        boolean handled = false;
        int kc = e.getKeyCode();

        // handle the keys properly while editing symbol
        if (isEditing()) {

            // save coordinates of the cell, that is being edited
            TableCoords editingCoords = (kc == KeyEvent.VK_ENTER)
                                        ? new TableCoords(getEditingRow(), getEditingColumn())
                                        : null;

            // if editing the new cell, the selection will disappear after editing is finished
            boolean isNewCell = (editingCoords != null)
                                ? model
                                  .getRecordAt(editingCoords.row, editingCoords.column)
                                  .isDummy()
                                : false;

            // The edited cell's coordinates and dummy state are read before this call, because the
            // binding may stop editing. After that the editing row and column are -1 and the cell
            // may hold a new record.
            handled = super.processKeyBinding(ks, e, condition, pressed);

            // after ESC pressed - make sure the table gets the focus back
            if (kc == KeyEvent.VK_ESCAPE) {
                // The editor component had the focus, so the table takes it back here.
                requestFocusInWindow();
            } else if (kc == KeyEvent.VK_ENTER) {

                // if user has edited an empty cell, restore the selection
                if (isNewCell) {
                    // With newCellAlert on, Enter on the new cell moves on to the next cell so the
                    // next symbol can be typed. Otherwise the edited cell is selected again.
                    if (properties.newCellAlert) {
                        // continue in the next row & column to type next symbol
                        moveToNextCell(editingCoords.row, editingCoords.column, false, false);
                    } else {
                        changeSelection(editingCoords.row, editingCoords.column, false, false);
                    }
                } else {
                    changeSelection(editingCoords.row, editingCoords.column, false, false);
                }
            }

            return handled;
        }

        // With no selected cell, no key binding runs at all.
        if (isAnyCellSelected()) {
                                // These keys never reach JTable's default bindings while cells are
                                // selected, so its own Enter, Tab and Escape handling does not
                                // move or change the selection.
                                switch (kc) {
                case KeyEvent.VK_ESCAPE:
                case KeyEvent.VK_DELETE:
                    case (KeyEvent.VK_BACK_SPACE):
                case KeyEvent.VK_ENTER:
                case KeyEvent.VK_TAB:
                    return handled;
                    }

            // Control, Alt and AltGraph combinations are left unhandled and are not passed to the
            // table bindings.
            if (e.isControlDown() || e.isAltDown() || e.isAltGraphDown()) {
                return handled;
            }
        } else {
            return false;
        }

        handled = super.processKeyBinding(ks, e, condition, pressed);

        return handled;
    }

    public final boolean editCellAt(int row, int column, EventObject e)
    {
        // cancel editing of the symbol, that we were editing before
        if (isEditing()) {
            // Clicking another cell discards the current edit. For other events JTable's
            // editCellAt first tries stopCellEditing, so the edit is committed and an editor that
            // refuses to stop blocks the switch.
            if (row != getEditingRow() || column != getEditingColumn()) {
                if (e instanceof MouseEvent) {
                    editingCanceled(null);
                }
            } else {
                // A request to edit the cell that is already being edited is refused.
                return false;
            }
        }

        boolean editCommencing = super.editCellAt(row, column, e);

        if (editCommencing) {
            // select only the edited cell
            clearSelection();
            // Once editing begins, only the edited cell stays selected.
            changeSelection(row, column, false, false);
            if (getEditorComponent() != null) {
                getEditorComponent().requestFocus();
            }
        }

        return editCommencing;
    }

    /**
     * Overriden to reset the
     * dummy row and fix the view if necessary
     */
    public final void editingCanceled(ChangeEvent e)
    {
        super.editingCanceled(e);

        // Without newCellAlert, the dummy cell only exists while it is being edited, so it is
        // removed when the edit is cancelled.
        if (!properties.newCellAlert) {
            model.disableNewCell();
        }

        // manually move focus from the component inside cell to the table
        requestFocusInWindow();
    }

    /**
     * Overriden to reset the
     * dummy row and fix the view if necessary
     */
    public final void editingStopped(ChangeEvent e)
    {
        // A null event only runs the default handling, with no symbol update and no refresh.
        if (e != null) {

            // Row and column are read before super.editingStopped, which clears the editing
            // position.
            int row = getEditingRow();
            int column = getEditingColumn();

            ForexCellEditor cellEditor = (ForexCellEditor) e.getSource();
            String symbol = (String) cellEditor.getCellEditorValue();

            ForexSymbolRecord currentRecord = model.getRecordAt(row, column);
            boolean isNew = currentRecord.isDummy();

            // if we are currently manually editing a cell/row
            if (cellEditor.isEditFinish() && !CommonUtils.isEmpty(symbol)) {

                // this is case-sensitive, so we better had a certain format
                symbol = symbol.toUpperCase();

                // cell is empty
                if (isNew) {
                    // An empty or blank-only result inserts nothing. That is covered by the
                    // isEmpty check above.
                    model.insertSymbol(row, column, symbol, true);

                    // do nothing if symbol hasn't changed
                } else if (currentRecord.isForex() && symbol.equals(currentRecord.getSymbol())) {

                } else {
                    // wrap current record with a new one
                    model.replaceSymbol(row, column, symbol, true);
                }
            }
            // Called after the model update and before refreshCells, so the editor component is
            // removed before sizes and selection are recomputed.
            super.editingStopped(e);

            refreshCells();

            // if we're editing dummy cell, disable it
            if (isNew & !properties.newCellAlert) {
                model.disableNewCell();
            }

            // manually move focus from the component inside cell to the table
            requestFocusInWindow();
        } else {
            super.editingStopped(e);
        }
    }

    /* returns true if any cell is selected, otherwise false */
    public final boolean isAnyCellSelected()
    {
        return (getSelectedCellsCount() > 0);
    }

    /* returns number of selected cells */
    public final int getSelectedCellsCount()
    {
        // Fields are initialized only after the superclass constructor returns, so a call made
        // during that construction sees a null list.
        if (selectedCells != null) {
            return selectedCells.size();
        }

        return 0;
    }

    /* returns bottommost & rightmost selected cell coordinates */
    public final TableCoords getLastSelectedCell()
    {
        // Returns null when nothing is selected. Otherwise it returns the cell with the highest
        // row, and within that row the highest column. For {(0,3),(2,0),(2,1)} this is (2,1).
        if (selectedCells.isEmpty()) {
            return null;
        }

        TableCoords cell = null;
        for (Iterator iterator = selectedCells.iterator(); iterator.hasNext();) {
            TableCoords currCell = (TableCoords) iterator.next();
            if ((cell == null) || (currCell.row > cell.row ||
                                   (currCell.row == cell.row && currCell.column > cell.column))) {
                cell = currCell;
            }
        }

        return cell;
    }

    private static TableCoords createCoords(int row, int column)
    {
        return new TableCoords(row, column);
    }

    /**
     * Returns the records of the selected cells.
     * @param allCells true - scan all cells column by column and collect the selected ones,
     * false - return the records in selection order
     * */
    ArrayList getSelectedRecords(boolean allCells)
    {
        ArrayList selectedRecords = new ArrayList();

        // Selection order follows the list. The allCells scan is column-major: with (0,1) and
        // (1,0) selected, (1,0) comes first.
        if (!allCells) {
            for (Iterator iterator = selectedCells.iterator(); iterator.hasNext();) {
                TableCoords cell = (TableCoords) iterator.next();
                selectedRecords.add(model.getRecordAt(cell.row, cell.column));
            }
        } else {
            // collect selected cells column by column
            for (int i = 0; i < getColumnCount(); i++) {
                for (int j = 0; j < getRowCount(); j++) {
                    if (isCellSelected(j, i)) {
                        selectedRecords.add(model.getRecordAt(j, i));
                    }
                }
            }
        }

        return selectedRecords;
    }

    /** Selects all cells.     */
    public final void selectAll()
    {
        // The own list is emptied first, so the records are not added twice.
        this.clearSelection();
        super.selectAll();

        ForexSymbolRecord[] records = model.getSymbolRecords();
        for (int i = 0, currLen = records.length; i < currLen; i++) {
            ForexSymbolRecord currentRecord = records[i];
            selectedCells.add(model.getCoordsOf(currentRecord));
        }

        // The anchor stays at -1 when the table has no cells.
        if (model.getCellsCount() > 0) {
            realSelectedRow = 0;
            realSelectedColumn = 0;
            lastSelectedRow = 0;
            lastSelectedColumn = 0;
        }
    }

    /* we need to override default implementation, as we're using
    our own mechanism for selecting cells */
    public final boolean isCellSelected(int rowIndex, int columnIndex)
    {
        // Selection lives in selectedCells, not in the JTable selection models. List lookup
        // depends on TableCoords equality. Coordinates without a cell are never selected.
        if (model.hasCell(rowIndex, columnIndex)) {
            return selectedCells.contains(createCoords(rowIndex, columnIndex));
        }

        // dummy cell
        return false;
    }

    /* also resets our own selection state */
    public final void clearSelection()
    {
        super.clearSelection();

        if (selectedCells != null) {
            selectedCells.clear();
        } else {
            // Recreated rather than cleared when a call arrives before the field initializer has
            // run.
            selectedCells = new ArrayList();
        }

        realSelectedRow = -1;
        realSelectedColumn = -1;
        lastSelectedRow = -1;
        lastSelectedColumn = -1;
    }

    /**
     * Overriden to customize behavior.
     * This is just to make sure that no improper
     * selection exists in table.
     * @see javax.swing.JTable#changeSelection(int,int,boolean,boolean)
     * @param rowIndex - the row index
     * @param columnIndex - the column index
     * @param toggle - if true, toggle the specified cell
     * @param extend - if true, extend current selection
     */
    public final void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
    {
        // if a valid cell
        if (model.hasCell(rowIndex, columnIndex)) {
            // Super is still called so JTable's lead and anchor follow the clicked cell. The
            // visible selection comes from selectedCells.
            super.changeSelection(rowIndex, columnIndex, toggle, extend);

            // if only one selected cell (or none), then there's nothing to do
            if (realSelectedRow == rowIndex && realSelectedColumn == columnIndex &&
                getSelectedCellsCount() <= 1) {
                return;
            }

            // protection from deselection of more than 1 cell
            if (isCellSelected(rowIndex, columnIndex)) {
                toggle = true;
                extend = true;
            }

            TableCoords coords = createCoords(rowIndex, columnIndex);

            // Saved because clearSelection below resets the anchor to -1.
            int rScId = realSelectedRow;
            int cScId = realSelectedColumn;

            // if we're extending the old selection
            if (toggle) {
                if (extend) {
                    realSelectedRow = rowIndex;
                    realSelectedColumn = columnIndex;
                } else {
                    // cell deselected
                    if (isCellSelected(rowIndex, columnIndex)) {
                        selectedCells.remove(coords);
                        realSelectedRow = -1;
                        realSelectedColumn = -1;
                        lastSelectedRow = -1;
                        lastSelectedColumn = -1;
                        // new cell selected
                    } else {
                        // Ctrl-click adds the cell but keeps the anchor. Only the last selected
                        // cell follows the click.
                        selectedCells.add(coords);
                        realSelectedRow = rScId;
                        realSelectedColumn = cScId;
                        lastSelectedRow = coords.row;
                        lastSelectedColumn = coords.column;
                    }
                }
            } else {
                clearSelection();

                if (extend) {
                    if (rScId != -1 && cScId != -1) {
                        // A shift range runs over linear cell indexes, inclusive at both ends.
                        // With the anchor at index 2 and a click at index 5, cells 2 to 5 are
                        // selected. The anchor stays put and the last cell becomes the clicked
                        // one.
                        int prevIndex = model.cellIndex(rScId, cScId);
                        int currIndex = model.cellIndex(rowIndex, columnIndex);

                        int fromIndex = Math.min(prevIndex, currIndex);
                        int toIndex = Math.max(prevIndex, currIndex);

                        // select all cells between the two
                        for (int i = fromIndex; i <= toIndex; i++) {
                            TableCoords cell = model.coordsForIndex(i);
                            selectedCells.add(cell);
                        }

                        realSelectedRow = rScId;
                        realSelectedColumn = cScId;
                        lastSelectedColumn = columnIndex;
                        lastSelectedRow = rowIndex;
                    }
                    // just select current cell
                    else {
                        selectedCells.add(coords);
                        realSelectedRow = rowIndex;
                        realSelectedColumn = columnIndex;
                        lastSelectedColumn = columnIndex;
                        lastSelectedRow = rowIndex;
                    }
                } else {
                    selectedCells.add(coords);
                    realSelectedRow = rowIndex;
                    realSelectedColumn = columnIndex;
                    lastSelectedColumn = columnIndex;
                    lastSelectedRow = rowIndex;
                }
            }

            scrollRectToVisible(getCellRect(rowIndex, columnIndex, true));
        } else {
            // empty space
            clearSelection();
            repaint();
        }
    }

    public final void moveToNextCell(int row, int column, boolean withDeselection, boolean withSelection)
    {
        int nextCellIndex = model.cellIndex(row, column) + 1;
        TableCoords nextCoords = model.coordsForIndex(nextCellIndex);

        // Past the last cell the selection wraps to the first cell.
        if (nextCoords == null || !model.hasCell(nextCoords.row, nextCoords.column)) {
            nextCoords = model.coordsForIndex(0);
            requestFocusInWindow();
        }

        // If the next cell is already selected, the selection is left as it is.
        if (!isCellSelected(nextCoords.row, nextCoords.column)) {
            changeSelection(nextCoords.row, nextCoords.column, false, false);
        }
    }

    /** Disposes all symbols.     */
    public final void dispose()
    {
        // release all records & the timer
        DragSource dragSource = DragSource.getDefaultDragSource();
        dragSource.removeDragSourceListener(dragListener);

        for (Iterator iterator = model.records.iterator(); iterator.hasNext();) {
            ForexSymbolRecord record = (ForexSymbolRecord) iterator.next();
            // Dummy records are not stopped.
            if (!record.isDummy()) {
                record.stop();
            }
        }
        // The model is also taken off the refresh timer and the alert manager, so neither keeps
        // calling it after dispose.
        model.refreshTimer.removeListener(model);

        AlertManager.getInstance().removeListener(model);
    }

    /** Recalculates cell dimensions for all records
     * and restores the selection afterwards. */
    public final void refreshCells()
    {
        Graphics g = getGraphics();
        // Cell sizes need font metrics from a Graphics. Before the component can paint,
        // getGraphics is null and nothing is recomputed.
        if (model == null || g == null) {
            return;
        }

        // update row height & column width for all cell renderers - record size can differ
        cellDimensions.resetDefaults();

        ForexSymbolRecord[] records = model.getSymbolRecords();
        if (records.length > 0) {
            for (int i = 0, currLen = records.length; i < currLen; i++) {
                ForexSymbolRecord record = records[i];
                cellDimensions.updateLayout(g, properties, record);
            }
        } else {
            cellDimensions.updateLayout(g, properties, null);
        }

        // make sure we restore selection after all renderers updated
        restoreSelection();
    }

    /* recalculate new row index of the selection */
    private void restoreSelection()
    {
        // update proper row heights for all renderers in the table
        setRowHeight(cellDimensions.getHeight());

        // model has changed - get new row offsets
        Collection selectedRecords = getSelectedRecords(false);
        int selRow = realSelectedRow;
        int selColn = realSelectedColumn;
        clearSelection();
        model.updateDimensions();
        for (Iterator iterator = selectedRecords.iterator(); iterator.hasNext();) {
            ForexSymbolRecord record = (ForexSymbolRecord) iterator.next();
            TableCoords recordCoords = model.getCoordsOf(record);
            if (recordCoords != null) {
                changeSelection(recordCoords.row, recordCoords.column, true, false);
            }
        }
        // The anchor goes back to the saved coordinates, not to the record's new ones, because the
        // toggle selections above overwrite it.
        realSelectedRow = selRow;
        realSelectedColumn = selColn;
    }

    /* returns number of cells that fit in a single column */
    public final int getCellsCountInColumn()
    {
        // The parent must be a JComponent, or the cast throws ClassCastException.
        JComponent parent = (JComponent) getParent();
        if (parent == null) {
            return 0;
        }

        int visibleWidth = parent.getVisibleRect().width;
        if (visibleWidth <= 0) {
            return 0;
        }

        // The visible width divided by the cell width, at least 1. For example, 500 / 120 gives 4.
        // Returns 0 when there is no parent or the width is not positive.
        return Math.max(visibleWidth / cellDimensions.getWidth(), 1);
    }

    /** Setup is done in this method.     */
    public final void applyDisplayMode()
    {
        setBackground(LiveChartState.getInstance().getProperties().getColor("DEFAULT_BGCOLOR"));

        // create a dummy row if necessary
        if (properties.newCellAlert) {
            model.enableNewCell();
        } else {
            model.disableNewCell();
        }

        refreshCells();
    }

    /** Returns the properties object for this view.     */
    public final ForexProperties getProperties()
    {
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    public final TableCellRenderer getCellRenderer(int row, int column)
    {
        return cellRenderer;
    }

    /**
     * {@inheritDoc}
     */
    public final TableCellEditor getCellEditor(int row, int column)
    {
        return cellEditor;
    }

    /* updates the layout for the record; restores the selection if the layout changed */
    protected final boolean updateRecord(ForexSymbolRecord record)
    {
        Graphics g = getGraphics();
        // The layout is not touched while a cell is edited or a drag is running, and the selection
        // is rebuilt only when the layout changed.
        if (g != null && !isEditing() && !dragging) {
            boolean layoutChanged = cellDimensions.updateLayout(g, properties, record);

            if (layoutChanged) {
                restoreSelection();
            }

            return layoutChanged;
        }

        // g can be null, e.g. for newly created view
        return false;
    }

    /** Creates the transferable with the selected symbols for drag and drop.     */
    public final Object getTransferableAt(Point p)
    {
        String text = getSelectedSymbols(true);
        // A selection of only the dummy cell yields " ,", which trims to "," and starts no drag.
        if (CommonUtils.isEmpty(text) || text.trim().equals(",")) {
            return null;
        }

        int targetColumn = columnAtPoint(p);
        int targetRow = rowAtPoint(p);
        // The drop index is the linear index of the cell under the drag point.
        int targetIndex = model.cellIndex(targetRow, targetColumn);

        return new SymbolTransferable(text, targetIndex, this);
    }

    /** Returns the selected symbols separated by commas; dummy cells give blank entries if includeNonSymbols is set.     */
    public final String getSelectedSymbols(boolean includeNonSymbols)
    {
        // Every entry is followed by a comma, including the last: "A,B,". The order is
        // column-major.
        StringBuffer selection = new StringBuffer();
        if (isAnyCellSelected()) {
            for (Iterator iterator = getSelectedRecords(true).iterator(); iterator.hasNext();) {
                ForexSymbolRecord record = (ForexSymbolRecord) iterator.next();

                if (record.isDummy()) {
                    if (includeNonSymbols) {
                        // add empty elements to expression
                        selection.append(" ").append(",");
                    }
                    continue;
                }

                selection.append(record.getSymbol()).append(",");
            }
        }

        return selection.toString();
    }

    public final void deleteSelected()
    {
        // if new current cell should be created, for instance when the last is removed
        boolean willBeNew = false;

        // check if new cells need to be created
        for (Iterator iterator = getSelectedRecords(false).iterator(); iterator.hasNext();) {
            ForexSymbolRecord symbolRecord = (ForexSymbolRecord) iterator.next();
            if (symbolRecord.isDummy()) {
                willBeNew = true;
                break;
            }
        }

        model.removeRecords(false);
        clearSelection();
        refreshCells();

        if (willBeNew) {
            // restore selection to the new cell
            TableCoords newCellCoords = model.getNewCellCoords();
            changeSelection(newCellCoords.row, newCellCoords.column, false, false);
        }

        // refresh
        repaint();
    }

    public final void clearAll()
    {
        // remove all records
        model.removeRecords(true);
        clearSelection();
        refreshCells();

        // refresh
        repaint();
    }

    public final void copySelected()
    {
        // don't generate noise on empty tables
        if (isAnyCellSelected()) {
            // Symbols are separated by newlines. Dummy cells are skipped, and the clipboard is
            // left untouched if only dummy cells are selected.
            StringBuffer selection = new StringBuffer();
            for (Iterator iterator = getSelectedRecords(true).iterator(); iterator.hasNext();) {
                ForexSymbolRecord symbolRecord = (ForexSymbolRecord) iterator.next();
                if (symbolRecord != null && !symbolRecord.isDummy()) {
                    selection.append(symbolRecord.getSymbol()).append("\n");
                }
            }

            if (selection.length() > 0) {
                StringSelection contents = new StringSelection(selection.toString());
                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(contents, contents);
            }
        }
    }

    public final void cutSelected()
    {
        // don't generate noise on empty tables
        if (isAnyCellSelected()) {
            // Copy must run first, because deleteSelected clears the selection.
            copySelected();
            deleteSelected();
        }
    }

    public final void pasteSymbols(final String text)
    {
        if (!CommonUtils.isEmpty(text)) {
            String[] elements = PastedSymbolTransformer.extractSymbols(text);

            if (getSelectedCellsCount() > 0) {

                // Pasted symbols go in before the bottom-right selected cell. With no selection
                // they are appended at the end.
                TableCoords coords = getLastSelectedCell();

                if (coords != null) {
                    insertSymbols(coords.row, coords.column, true, elements);
                }
            } else {
                appendSymbols(elements);
            }
        }
    }

    public final void pasteFromClipboard()
        {
        Clipboard clipboard =
            Toolkit.getDefaultToolkit().getSystemClipboard();

            try {
                if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                    String data = (String)
                                  clipboard.getContents(this).getTransferData(DataFlavor.stringFlavor);

                    pasteSymbols(data);
                }
            } catch (Exception ex) {
                // Any failure while reading the clipboard is logged, and nothing is pasted.
                Debug.logUnwrapped(ex);
            }
        }

    public final void editNewCell()
    {
        TableCoords editingCoords = model.getNewCellCoords();
        Rectangle rectToFocus = getCellRect(editingCoords.row, editingCoords.column, true);
        // Scrolled first so the editor opens on a visible cell.
        scrollRectToVisible(rectToFocus);

        editCellAt(editingCoords.row, editingCoords.column);
    }

    public final void addNewCell()
    {
        model.enableNewCell();
            TableCoords coords = model.getNewCellCoords();
        changeSelection(coords.row, coords.column, false, false);
        scrollRectToVisible(getCellRect(coords.row, coords.column, true));
        requestFocusInWindow();
    }

    public final void removeSelectedCells()
    {
        ArrayList selectedRecords = getSelectedRecords(true);
        ForexSymbolRecord rowToFocus = null;
        if (!selectedRecords.isEmpty()) {

            // remove dummy row
            rowToFocus = model.getRecordAt(realSelectedRow, realSelectedColumn);
            if (rowToFocus.isDummy()) {
                selectedRecords.remove(rowToFocus);
                rowToFocus = (!selectedRecords.isEmpty()
                              ? (ForexSymbolRecord) selectedRecords.get(0)
                              : null);
            }
        }

        // now disable the dummy row because we're not available to edit it anymore
        model.disableNewCell();
        clearSelection();

        if (rowToFocus != null) {
            // restore selection
            for (Iterator iterator = selectedRecords.iterator(); iterator.hasNext();) {
                ForexSymbolRecord record = (ForexSymbolRecord) iterator.next();
                TableCoords recordCoords = model.getCoordsOf(record);
                if (recordCoords != null) {
                    changeSelection(recordCoords.row, recordCoords.column, true, false);
                }
            }

            TableCoords rowCoords = model.getCoordsOf(rowToFocus);
            // The anchor is set to the new coordinates of the focused record.
            realSelectedRow = rowCoords.row;
            realSelectedColumn = rowCoords.column;
        }
    }

    private void appendSymbols(String[] elements)
    {
        // append all elements
        int oldCount = model.getCellsCount();

        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; i++) {
                // Null or empty entries are skipped.
                if (!CommonUtils.isEmpty(elements[i])) {
                    model.records.add(model.createRecord(elements[i], false));
                }
            }
        }

        int currentCount = model.getCellsCount();

        // only change anything if at least one new cell was inserted
        if (oldCount != currentCount) {

            // unselect the old selection & make sure we select new cells
            clearSelection();

            // refresh display
            refreshCells();

            for (int i = oldCount; i < currentCount; i++) {
                TableCoords coords = model.coordsForIndex(i);
                changeSelection(coords.row, coords.column, true, false);
            }
        }
    }

    public final void pasteIntoNewCell(final String data)
    {
        String[] elements = CommonUtils.splitByComma(data);

        // With the new cell shown, symbols go in at its position. Otherwise they are appended.
        if (model.isNewCellVisible()) {
            TableCoords targetCoords = model.getNewCellCoords();
            insertSymbols(targetCoords.row, targetCoords.column, true, elements);
        } else {
            appendSymbols(elements);
        }
    }

    void insertSymbols(int targetRow, int targetColumn, boolean isDragAndDrop, String[] elements)
    {
        // insert all elements
        int oldCount = model.getCellsCount();

        int oldSelectionIndex = model.cellIndex(targetRow, targetColumn);

        if (elements != null && elements.length > 0) {
            // insert before the target cell, but not past the end
            int insertIndex = model.cellIndex(targetRow, targetColumn);
            // The insert index is clamped to the cell count, so a target past the end appends.
            if (insertIndex > model.getCellsCount()) {
                insertIndex = model.getCellsCount();
            }
            for (int i = 0; i < elements.length; i++) {
                if (!CommonUtils.isEmpty(elements[i])) {
                    model.records.add(insertIndex, model.createRecord(elements[i], false));
                    // Each insert shifts the target on by one, which keeps the pasted order.
                    insertIndex++;
                }
            }
        }
        int currentCount = model.getCellsCount();

        // change selection if cells were indeed added
        if (oldCount != currentCount) {
            // unselect the old selection & make sure we select new cells
            clearSelection();

            // display new cells
            refreshCells();

            // The new cells start at the target's old index. For a target at index 2 and three
            // symbols, indexes 2 to 4 are selected, and the former cell at 2 moves to 5.
            for (int i = 0; i < currentCount - oldCount; i++) {
                TableCoords coords = model.coordsForIndex(oldSelectionIndex + i);
                changeSelection(coords.row, coords.column, true, false);
            }
        }
    }

    public final JToolTip createToolTip()
    {
        return new LCToolTip();
    }

    public final int getRealSelectedColumn()
    {
        return realSelectedColumn;
    }

    public final int getRealSelectedRow()
    {
        return realSelectedRow;
    }

    /* if no cells in the last row, return the preceeding one */
    public final int getLastRowIndex(int atColumn)
    {
        // Steps back at most one row. An empty table gives -1, and row 0 is returned without a
        // check.
        int lastRow = getRowCount() - 1;

        if ((lastRow > 0)) {
            if (!model.hasCell(lastRow, atColumn)) {
                lastRow--;
            }
        }

        return lastRow;
    }

    public final int getLastColumnIndex(int atRow)
    {
        // A single-column table returns 0 without checking for a cell.
        int lastColumn = getColumnCount() - 1;
        if ((lastColumn > 0)) {
            while (!model.hasCell(atRow, lastColumn)) {
                lastColumn--;
            }
        }

        return lastColumn;
    }

    /**
     * Returns last visible row.
     * @param row - row index to start search from
     * @param column - column where the search should be carried out
     * @return the row one visible page below, or -1 if the visible area is empty
     */
    public final int getLastVisibleRow(int row, int column)
    {
        Rectangle visRectInScroll = getVisibleRect();

        if (visRectInScroll == null || visRectInScroll.height == 0 || rowHeight == 0) {
            return -1;
        }

        // add only full rows
        final int rows = visRectInScroll.height / rowHeight;
        int destRow = row + rows;

        // if last row has no cells at the current column  - return a bit preceeding one
        if (!model.hasCell(destRow, column)) {
            destRow = getLastRowIndex(column);
        }

        return destRow;
    }

    public final int getPreviousScrollableRow(int row)
    {
        Rectangle visRectInScroll = getVisibleRect();

        if (visRectInScroll == null || visRectInScroll.height == 0 || rowHeight == 0) {
            return -1;
        }

        // Clamped at 0. From row 3 with 6 visible rows, the result is 0.
        int destRow = row - (visRectInScroll.height / rowHeight);
        if (destRow < 0) {
            destRow = 0;
        }

        return destRow;
    }

    public final int getLastSelectedRow()
    {
        return lastSelectedRow;
    }

    public final int getLastSelectedColumn()
    {
        return lastSelectedColumn;
    }
}
