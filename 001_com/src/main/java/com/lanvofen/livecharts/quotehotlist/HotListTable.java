/*
 * Shows a grid of symbols as a headerless JTable that keeps its own per-cell selection instead of
 * relying on JTable's row and column selection. The selectedCells array and the anchor and lead
 * fields are the shared state: changeSelection, selectAll and clearSelection write them, and
 * isCellSelected, the key handler, the clipboard copy and the drag transferable read them. Tab,
 * arrow, Home, End and page keys all go through changeSelection, so they share its rules for empty
 * cells and scrolling. Selected symbols are joined with commas for dragging and with newlines for
 * the system clipboard.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.dnd.DndComponent;
import com.lanvofen.livecharts.utils.dnd.SymbolDndListener;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public final class HotListTable extends PrinterFriendlyTable implements DndComponent {


    /**
     * Same object as the JTable's model, kept with its HotListModel type. It is assigned in
     * setModel, which the JTable constructor calls, and it has no initializer that could reset it
     * afterwards.
     */
    HotListModel model;

    QuoteHotListProperties properties;
    /**
     * One renderer serves every cell. This initializer runs after the superclass constructor, so
     * the field is null during the setModel call made from super(model). It is first built in the
     * constructor body.
     */
    private TableCellRenderer cellRenderer = null;

    /**
     * Written only by the drag source listener below.
     */
    boolean dragInProgress = false;
    DragSourceAdapter dragSourceListener;

    /**
     * Selection flags indexed [row][column]. Only clearSelection allocates the array, sized to the
     * model's current row and column counts, and it is null until then.
     */
    private boolean[][] selectedCells;
    /**
     * The anchor is the cell a Shift range starts from, and the lead is the cell last added or
     * reached; -1 means none.
     */
    int anchorRow = -1;
    int anchorColumn = -1;
    int leadRow = -1;
    int leadColumn = -1;

    public HotListTable(QuoteHotListProperties properties, HotListModel model) {
        super(model);
        this.properties = properties;

        setTableHeader(null);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        setAutoscrolls(false);

        // JTable's own selection model is still updated through the super calls, but
        // isCellSelected answers from selectedCells.
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setCellSelectionEnabled(true);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        cellRenderer = new HotListCellRenderer(properties, model);

        this.addKeyListener(new KeyAdapter() {
            public final void keyPressed(KeyEvent event) {
                int keyCode = event.getKeyCode();

                // Navigation starts from the anchor; the arrow keys below switch to the lead when
                // several cells are selected.
                int row = anchorRow;
                int col = anchorColumn;

                switch (keyCode) {

                    case KeyEvent.VK_TAB:
                        // Move to the next cell, wrapping around to the first one.
                        TableCoords loc = HotListTable.this.model.toCoords(HotListTable.this.model.toIndex(row, col) + 1);

                        // Wraps to index 0 when the next index has no coordinates or no item
                        // there.
                        if (loc == null || !HotListTable.this.model.hasItemAt(loc.row, loc.column)) {
                            loc = HotListTable.this.model.toCoords(0);
                            requestFocusInWindow();
                        }

                        // A Tab onto a cell already in the selection leaves a multi-cell selection
                        // as it is.
                        if (!isCellSelected(loc.row, loc.column))
                            changeSelection(loc.row, loc.column, false, false);
                        return;

                    case KeyEvent.VK_HOME:
                        // Move to the first row (with CTRL) or the first column.
                        if (event.isControlDown()) {
                            // changeSelection clears the selection if the target cell has no item.
                            changeSelection(0, col, false, false);
                        }
                        else {
                            changeSelection(row, 0, false, false);
                        }
                        event.consume();
                        return;

                    case KeyEvent.VK_END:
                        // Move to the last row (with CTRL) or the last column.
                        if (event.isControlDown()) {
                            // Lands on the lowest row in this column that has an item.
                            changeSelection(getLastRowIndex(col), col, false, false);
                        }
                        else {
                            changeSelection(row, getLastColumnIndex(row), false, false);
                        }
                        event.consume();
                        return;


                    // getPageUpRow clamps at row 0 and returns -1 when nothing is visible or the
                    // row height is 0. changeSelection then tests that target with hasItemAt.
                    case KeyEvent.VK_PAGE_UP:
                        // Move up by one visible page.
                        changeSelection(getPageUpRow(row), col, false, false);
                        event.consume();
                        return;

                    // getPageDownRow falls back to the last filled row of the column when the jump
                    // lands on an empty cell.
                    case KeyEvent.VK_PAGE_DOWN:
                        // Move down by one visible page.
                        changeSelection(getPageDownRow(row, col), col, false, false);
                        event.consume();
                        return;

                    case KeyEvent.VK_ESCAPE:
                        // Also resets the anchor and lead to -1 and reallocates selectedCells.
                        clearSelection();
                        repaint();
                        return;

                    // Each target below moves only when the model has an item in the neighbouring
                    // cell; otherwise it stays on the current cell.
                    case KeyEvent.VK_LEFT:
                    case KeyEvent.VK_RIGHT:
                    case KeyEvent.VK_UP:
                    case KeyEvent.VK_DOWN:

                        // Use the lead position if num selections > 1.
                        row = (getSelectedCellsCount() > 1) ? leadRow : anchorRow;
                        col = (getSelectedCellsCount() > 1) ? leadColumn : anchorColumn;

                        int rowTarget = row;
                        int colTarget = col;

                        switch (keyCode) {
                            case KeyEvent.VK_LEFT:
                                // Move the cell left by one.
                                colTarget = (HotListTable.this.model.hasItemAt(row, col - 1)) ? col - 1 : col;
                                break;

                            case KeyEvent.VK_RIGHT:
                                // Move the cell right by one.
                                colTarget = (HotListTable.this.model.hasItemAt(row, col + 1)) ? col + 1 : col;
                                break;

                            case KeyEvent.VK_UP:
                                // Move the cell up by one.
                                rowTarget = (HotListTable.this.model.hasItemAt(row - 1, col)) ? row - 1 : row;
                                break;

                            case KeyEvent.VK_DOWN:
                                // Move the cell down by one.
                                rowTarget = (HotListTable.this.model.hasItemAt(row + 1, col)) ? row + 1 : row;
                                break;
                        }

                        // Both targets are -1 when there was no starting cell, and then the key
                        // acts like Tab from the anchor.
                        if (rowTarget == -1 && colTarget == -1) {
                            // Move to the next cell, wrapping around to the first one.
                            TableCoords board = HotListTable.this.model.toCoords(HotListTable.this.model.toIndex(anchorRow, anchorColumn) + 1);

                            if (board == null || !HotListTable.this.model.hasItemAt(board.row, board.column)) {
                                board = HotListTable.this.model.toCoords(0);
                                requestFocusInWindow();
                            }

                            if (!isCellSelected(board.row, board.column))
                                changeSelection(board.row, board.column, false, false);
                        }
                        else {
                            // With Shift, the selection becomes the index range from the anchor to
                            // the target; without it, the target becomes the single selection.
                            changeSelection(rowTarget, colTarget, false, event.isShiftDown());
                        }
                        event.consume();
                        return;

                    default:
                        // Handle copy and select all commands.
                        if (event.isControlDown()) {
                            if (keyCode == KeyEvent.VK_C) {
                                // copy
                                copySelectionToClipboard();
                                event.consume();
                            }
                            else if (keyCode == KeyEvent.VK_A) {
                                // Select all.
                                selectAll();
                                event.consume();
                            }
                        }
                        return;
                }
            }
        });


        // Add support for dragging. Allow copy and move functionality.
        DragSource ds = DragSource.getDefaultDragSource();
        // Drag gestures on this table start copy-or-move drags handled by SymbolDndListener.
        ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, SymbolDndListener.getInstance());

        dragSourceListener = new DragSourceAdapter() {
            public final void dragEnter(DragSourceDragEvent event) {
                // Flips on each dragEnter rather than being set to true, so the flag alternates as
                // the cursor enters successive targets.
                dragInProgress = !dragInProgress;
            }

            public final void dragDropEnd(DragSourceDropEvent event) {
                // Every finished or cancelled drag resets the flag.
                dragInProgress = false;
            }

        };
        // Registered on the default DragSource rather than on this component.
        ds.addDragSourceListener(dragSourceListener);

    }

    /**
     * Checks the model type before the cast. It rebuilds the renderer only when one already
     * exists, that is, after construction, so the new renderer reads the new model.
     */
    public final void setModel(TableModel model) {

        Debug.requireTrueWithMessage(model instanceof HotListModel, "model must be instanceof HotListModel");

        this.model = (HotListModel) model;
        if (cellRenderer != null)
            cellRenderer = new HotListCellRenderer(properties, this.model);

        super.setModel(model);

    }

    /**
     * The same renderer for every cell; it receives the row and column when painting.
     */
    public final TableCellRenderer getCellRenderer(int row, int column) {
        return cellRenderer;
    }

    /**
     * Walks columns in the outer loop, so symbols come out down each column first. For example,
     * selected (0,0)=A, (1,0)=B and (0,1)=C with "," give "A,B,C,", which is trimmed to "A,B,C".
     * Empty symbols are skipped, and null is returned when nothing remains.
     */
    protected final String joinSelectedSymbols(String delimiter) {
        StringBuffer sb = new StringBuffer();

        for (int col = 0; col < model.getColumnCount(); col++) {
            for (int row = 0; row < model.getRowCount(); row++) {
                // Assumes selectedCells matches the current model size, which clearSelection
                // provides.
                if (selectedCells[row][col]) {
                    String symbol = model.getSymbolAt(row, col);

                    if (!CommonUtils.isEmpty((Object) symbol))
                        sb.append(symbol).append(delimiter);
                }
            }
        }

        if (sb.length() > 0) {
            // Drops the delimiter appended after the last symbol.
            return sb.substring(0, sb.length() - delimiter.length());
        }

        return null;
    }

    /**
     * Carries the comma-joined symbols and the linear index of the cell under the pointer. Returns
     * null when the selection has no symbols.
     */
    public final Object getTransferableAt(Point location) {

        String symbol = joinSelectedSymbols(",");

        if (!CommonUtils.isEmpty((Object) symbol))
            return new SymbolTransferable(symbol.toString(),
                    model.toIndex(rowAtPoint(location), columnAtPoint(location)), this);

        return null;
    }

    protected final void copySelectionToClipboard() {

        if (getSelectedCellsCount() > 0) {

            // Newlines put one symbol per line in the clipboard text.
            String table = joinSelectedSymbols("\n");

            if (!CommonUtils.isEmpty((Object) table)) {
                StringSelection symbols = new StringSelection(table);
                Clipboard systemClip = Toolkit.getDefaultToolkit().getSystemClipboard();

                // The StringSelection serves as both the contents and the clipboard owner.
                systemClip.setContents(symbols, symbols);
            }
        }
    }

    /**
     * Counts true flags and returns 0 before selectedCells is allocated.
     */
    public final int getSelectedCellsCount() {

        int selected = 0;

        if (selectedCells != null) {
            for (boolean[] row : selectedCells)
                for (boolean cell : row)
                    if (cell)
                        selected++;
        }

        return selected;
    }

    /**
     * Also acts as the resize point for selectedCells, so it must run after the model's dimensions
     * change and before cells are flagged.
     */
    public final void clearSelection() {
        super.clearSelection();
        selectedCells = new boolean[model.getRowCount()][model.getColumnCount()];
        anchorRow = anchorColumn = leadRow = leadColumn = -1;
    }

    public final void selectAll() {
        // Called first so the array matches the model and the old anchor and lead are dropped.
        clearSelection();
        super.selectAll();

        int rows = model.getRowCount();
        int cols = model.getColumnCount();

        if (rows > 0 && cols > 0) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    if (model.hasItemAt(row, col)) {
                        selectedCells[row][col] = true;
                    }
                }
            }
            // Set even when cell 0,0 has no item.
            anchorRow = anchorColumn = leadRow = leadColumn = 0;
        }

        repaint();
    }

    public final boolean isCellSelected(int row, int column) {
        // Cells without an item are never reported as selected, and the hasItemAt check comes
        // before the array is indexed.
        return model.hasItemAt(row, column) ? selectedCells[row][column] : false;
    }

    /**
     * Keeps selectedCells, the anchor and the lead consistent for mouse and keyboard selection.
     * Any target without an item clears everything.
     */
    public final void changeSelection(int row, int column, boolean toggle, boolean extend) {

        if (model.hasItemAt(row, column)) {

            // Keeps JTable's own selection model in step before the custom flags change.
            super.changeSelection(row, column, toggle, extend);

            // Nothing to do when the anchor cell is selected again and it is the only selection.
            if (anchorRow != row || anchorColumn != column || getSelectedCellsCount() > 1) {
                // Acting on an already selected cell is forced to toggle plus extend, which only
                // moves the anchor there. A plain click inside a multi-cell selection therefore
                // leaves every flag unchanged.
                if (isCellSelected(row, column)) {
                    toggle = extend = true;
                }

                // Saved because clearSelection in the non-toggle branch resets the anchor to -1.
                int savedAnchorRow = anchorRow;
                int savedAnchorColumn = anchorColumn;

                if (toggle) {
                    if (extend) {
                        anchorRow = row;
                        anchorColumn = column;
                    }
                    else if (isCellSelected(row, column)) {
                        // Toggle "off" a selected item.
                        selectedCells[row][column] = false;
                        anchorRow = anchorColumn = leadRow = leadColumn = -1;
                    }
                    else {
                        // Simple CTRL+click. Add the item to the selection.
                        selectedCells[row][column] = true;
                        // Ctrl+click keeps the existing anchor and makes the added cell the lead.
                        anchorRow = savedAnchorRow;
                        anchorColumn = savedAnchorColumn;
                        leadRow = row;
                        leadColumn = column;
                    }
                }

                else /* !toggle */ {

                    clearSelection();

                    if (extend) {
                        // With no previous anchor, Shift behaves like a plain click.
                        if (savedAnchorRow == -1 || savedAnchorColumn == -1) {
                            selectedCells[row][column] = true;
                            anchorRow = row;
                            anchorColumn = column;
                            leadRow = row;
                            leadColumn = column;
                        }
                        else {
                            // Shift+click normal selection
                            int anchorIndex = model.toIndex(savedAnchorRow, savedAnchorColumn);
                            int leadIndex = model.toIndex(row, column);
                            // The range follows the model's linear index order, not a rectangle.
                            // With anchor index 6 and clicked index 2, indices 2 through 6 are
                            // selected, whichever end was clicked first.
                            int min = Math.min(anchorIndex, leadIndex);
                            int max = Math.max(anchorIndex, leadIndex);

                            for (int index = min; index <= max; index++) {

                                TableCoords loc = model.toCoords(index);
                                selectedCells[loc.row][loc.column] = true;
                            }

                            // The anchor stays fixed so later Shift moves pivot on the same cell.
                            anchorRow = savedAnchorRow;
                            anchorColumn = savedAnchorColumn;
                            leadRow = row;
                            leadColumn = column;
                        }
                    }
                    else /* !extend */ {
                        selectedCells[row][column] = true;
                        anchorRow = row;
                        anchorColumn = column;
                        leadRow = row;
                        leadColumn = column;
                    }
                }

                // Scrolls the target cell into view, spacing included, before repainting.
                scrollRectToVisible(getCellRect(row, column, true));
                repaint();
            }
        }
        else {
            // Clicking or moving onto an empty cell clears the whole selection.
            clearSelection();
            repaint();
        }
    }

    /**
     * Scans upward from the bottom row for an item in the column. It stops at row 0 even when that
     * cell is empty, and returns -1 when the table has no rows.
     */
    int getLastRowIndex(int column) {
        int row = getRowCount() - 1;

        while (row > 0 && !model.hasItemAt(row, column)) {
            row--;
        }

        return row;
    }

    /**
     * Same scan as getLastRowIndex, leftward along the row.
     */
    int getLastColumnIndex(int row) {
        int column = getColumnCount() - 1;

        while (column > 0 && !model.hasItemAt(row, column)) {
            column--;
        }

        return column;
    }

    /**
     * Rows per page are the whole rows that fit in the visible height. For example, height 200 and
     * row height 20 give 10, so row 5 goes to 15; if that cell has no item, the last filled row of
     * the column is used.
     */
    int getPageDownRow(int row, int column) {
        Rectangle visible = getVisibleRect();

        if (visible == null || visible.height == 0 || rowHeight == 0)
            return -1;

        int rowPageHeight = visible.height / rowHeight;
        row = row + rowPageHeight;

        if (!model.hasItemAt(row, column)) {
            row = getLastRowIndex(column);
        }

        return row;
    }

    /**
     * With 10 rows per page, row 3 gives -7, which is clamped to 0. Unlike page down, this does
     * not check for an item at the target row.
     */
    int getPageUpRow(int row) {
        Rectangle visible = getVisibleRect();

        if (visible == null || visible.height == 0 || rowHeight == 0)
            return -1;

        int rowPageHeight = visible.height / rowHeight;
        row = row - rowPageHeight;

        if (row < 0) {
            row = 0;
        }

        return row;
    }

    /**
     * Returns the anchor cell's symbol, or null when there is no anchor or its symbol is empty.
     */
    protected final String getSelectedSymbol() {
        if (anchorRow >= 0 && anchorColumn >= 0) {
            String symbol = model.getSymbolAt(anchorRow, anchorColumn);

            if (!CommonUtils.isEmpty((Object) symbol))
                return symbol;
        }

        return null;
    }
}
