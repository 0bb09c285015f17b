/*
 * Table of a chart panel's data. Column names and row lists come from the panel, and only a chosen
 * subset of columns is shown: visibleColumnIndexes maps each view column to an index into every
 * row list. Search takes three steps. setSearchValue stores the text and clears existing flags.
 * highlightMatches fills matchFlags with prefix matches and selects the first one. moveToNextMatch
 * then walks on from the current selection. The renderer colours hits from searchValue, matchFlags
 * and highlightAll, and selection changes are passed to registered CellSelectionListeners.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.DialogTableCellRenderer;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.TableCoords;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

public final class ChartDataTable extends DialogTable {
    /**
     * List of ChartDataTableColumn instances.
     */
    List columns = new ArrayList();
    /**
     * List of lists.
     */
    List rows = new ArrayList();

    private TableCellRenderer cellRenderer2 = new ChartDataTableCellRenderer(this);
    /**
     * Indexes into columns, in display order. View column n shows
     * columns.get(visibleColumnIndexes.get(n)) and element visibleColumnIndexes.get(n) of each
     * row.
     */
    List visibleColumnIndexes = new ArrayList();
    private ChartDataTableModel tableModel = new ChartDataTableModel(this);

    String searchValue;
    /**
     * One flag per model cell, as [row][visible column]. It is null until highlightMatches runs,
     * and it is reset to null whenever the visible columns change.
     */
    boolean[][] matchFlags = null;
    /**
     * When false, the renderer shows no search highlights even if matchFlags has hits.
     */
    boolean highlightAll = false;

    /**
     * Holds CellSelectionListener objects, which are told after each selection change.
     */
    Collection selectionListeners = new ArrayList();

    public interface CellSelectionListener {
        public void onSelectionChanged();
    }

    /**
     * A null panel leaves the table with no columns and no rows. Each row is a list indexed in the
     * panel's column order.
     */
    public ChartDataTable(ChartPanel chartPanel) {
        if(chartPanel != null) {
            List<String> colNames = chartPanel.getChartTableColumns();
            for(String colName : colNames) {
                columns.add(new ChartDataTableColumn(colName));
            }
            rows = chartPanel.getChartTableRows();
        }
        setModel(tableModel);
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        setIntercellSpacing(new Dimension(1, 1));
        setCellSelectionEnabled(true);
        JTableHeader header = getTableHeader();
        header.setReorderingAllowed(false);
        // The cast relies on the header's default renderer being a TableHeaderRenderer.
        TableHeaderRenderer r = (TableHeaderRenderer) header.getDefaultRenderer();
        r.setHorizontalAlignment(SwingConstants.CENTER);

        // The table starts with every column visible, in panel order.
        setVisibleColumns(columns);
    }

    /**
     * Every column class gets this one renderer, so all cells use the search-aware colouring.
     */
    @Override
    public final TableCellRenderer getDefaultRenderer(Class c) {
        return cellRenderer2;
    }

    public final Collection getAllColumns() {
        return columns;
    }

    public final Collection getVisibleColumns() {
        List<ChartDataTableColumn> cols = new ArrayList<ChartDataTableColumn>();
        for(int i : (List<Integer>) visibleColumnIndexes) {
            cols.add((ChartDataTableColumn)columns.get(i));
        }
        return cols;
    }

    /**
     * Order follows visCols, and entries not found in columns are skipped; for example, passing
     * [C, A] shows C then A. The flags are dropped because their shape may no longer fit, and the
     * structure-change event rebuilds the header and columns.
     */
    public final void setVisibleColumns(Collection visCols) {
        visibleColumnIndexes.clear();
        for(Object o : visCols) {
            int idx = columns.indexOf(o);
            if(idx >= 0) {
                visibleColumnIndexes.add(idx);
            }
        }
        matchFlags = null;
        tableModel.fireTableStructureChanged();
    }

    /**
     * Copies the visible columns as tab-separated text to the system clipboard, with the selection
     * itself as clipboard owner.
     */
    public final void initAppearance() {
        StringSelection stringSelection = new StringSelection(toDelimitedText('\t'));
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, stringSelection);
    }

    /**
     * Writes one header line, then one line per row; each line ends in a newline and its values
     * are joined by delim. Commas in headers become semicolons, and commas in cells are removed,
     * so "1,234.5" is written as "1234.5". Every cell is cast to String.
     */
    public final String toDelimitedText(char delim) {
        StringBuilder buf = new StringBuilder();
        for(int colNo = 0; colNo < visibleColumnIndexes.size(); colNo++) {
            buf.append((colNo == 0) ? "" : delim);
            ChartDataTableColumn col = (ChartDataTableColumn)columns.get((Integer)visibleColumnIndexes.get(colNo));
            buf.append(col.toString().replaceAll(",", ";"));
        }
        buf.append("\n");
        for(Object o : rows) {
            List r = (List)o;
            for(int colNo = 0; colNo < visibleColumnIndexes.size(); colNo++) {
                buf.append((colNo == 0) ? "" : delim);
                buf.append(((String) r.get((Integer)visibleColumnIndexes.get(colNo))).replaceAll(",", ""));
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    public final String getSearchValue() {
        return searchValue;
    }

    /**
     * Existing flags are cleared in place rather than recomputed, so no cell counts as found until
     * highlightMatches runs again. The array keeps its size, so isFoundCellsExists still returns
     * true.
     */
    public final void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
        if(matchFlags != null) {
            for(int i = 0; i < matchFlags.length; i++) {
                for(int j = 0; j < matchFlags[i].length; j++) {
                    matchFlags[i][j] = false;
                }
            }
        }
        repaint();
    }

    /**
     * Removes commas, dots, slashes, backslashes, colons and whitespace, so formatted numbers and
     * dates compare by their remaining characters. Null yields "".
     */
    private static String stripSeparators(String s) {
        StringBuffer buf = new StringBuffer();
        if(s != null) {
            for(int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if(c != ',' && c != '.' && c != '/' && c != '\\' && c != ':' && !Character.isWhitespace(c)) {
                    buf.append(c);
                }
            }
        }
        return buf.toString();
    }

    /**
     * Returns true whenever a non-empty flag array exists, even if every flag is false.
     */
    public final boolean isFoundCellsExists() {
        if(matchFlags == null || matchFlags.length <= 0) {
            return false;
        }
        return true;
    }

    public final void moveToNextMatch(boolean forward) {
        if(!isFoundCellsExists()) {
            return;
        }
        TableCoords data = this.findNextMatchCell(forward);
        if(data != null) {
            selectAndScrollTo(data.row, data.column, true);
        }
    }

    /**
     * Cells are numbered row by row as row * colCount + column. With a selection, the scan starts
     * one step past it in the chosen direction; with none, it starts at cell 0. Example with 3
     * columns, selection at row 2 column 1, going forward: the start index is 8, which is row 2
     * column 2. The method returns null once the scan leaves the table without finding a flag.
     */
    public final TableCoords findNextMatchCell(boolean forward) {
        if(!isFoundCellsExists()) {
            return null;
        }

        int colCount = tableModel.getColumnCount();
        int cellCount = tableModel.getRowCount() * colCount;

        int currIdx = 0;
        int startRowNo = getSelectedRow();
        int startColNo = getSelectedColumn();
        if(startRowNo >= 0 && startColNo >= 0) {
            currIdx = startRowNo * colCount + startColNo + ((forward) ? 1 : -1);
        }
        if(currIdx >= 0 && currIdx < cellCount) {
            do {
                int rowNo = currIdx / colCount;
                int colNo = currIdx % colCount;
                if(matchFlags[rowNo][colNo]) {
                    return new TableCoords(rowNo, colNo);
                }
                currIdx += ((forward) ? 1 : -1);
            } while(currIdx >= 0 && currIdx < cellCount);
            return null;
        }
        return null;
    }

    /**
     * A cell matches when its stripped text starts with the stripped search text. For example,
     * search "12/5" becomes "125" and matches the cell "12.50", stripped to "1250". Returns the
     * number of hits. With an empty stripped search, nothing is recomputed and 0 is returned.
     */
    public final int highlightMatches() {
        int count = 0;
        String refValue = stripSeparators(searchValue);
        if(!CommonUtils.isEmpty((Object) refValue)) {
            int rowCount = tableModel.getRowCount();
            int colCount = tableModel.getColumnCount();
            // The array is reused when its shape matches the model and reallocated otherwise.
            if(matchFlags == null || matchFlags.length == 0 || matchFlags.length != rowCount || matchFlags[0].length != colCount) {
                matchFlags = new boolean[rowCount][colCount];
            }
            for(int rowNo = 0; rowNo < rowCount; rowNo++) {
                for(int colNo = 0; colNo < colCount; colNo++) {
                    Object current = tableModel.getValueAt(rowNo, colNo);
                    matchFlags[rowNo][colNo] = false;
                    if(current != null) {
                        String currValue = stripSeparators(current.toString());
                        if(!CommonUtils.isEmpty((Object) currValue)) {
                            if(currValue.startsWith(refValue)) {
                                matchFlags[rowNo][colNo] = true;
                                count++;
                            }
                        }
                    }
                }
            }
        }

        // Clearing first makes the scan start at cell 0, so the first match in row-by-row order is
        // selected.
        this.clearSelection();
        moveToNextMatch(true);
        return count;
    }

    public final void setHighlightAll(boolean highlightAll) {
        this.highlightAll = highlightAll;
    }

    /**
     * Listeners are told after the base class applies the change, which covers mouse and keyboard
     * selection.
     */
    @Override
    public final void changeSelection(int row, int col, boolean toggle, boolean extend) {
        super.changeSelection(row, col, toggle, extend);
        for(Object o : selectionListeners) {
            ((CellSelectionListener)o).onSelectionChanged();
        }
    }

    /**
     * Programmatic jumps, such as moving to a search match, also notify listeners.
     */
    @Override
    public final void selectAndScrollTo(int row, int column, boolean extendSelection) {
        super.selectAndScrollTo(row, column, extendSelection);
        for(Object o : selectionListeners) {
            ((CellSelectionListener)o).onSelectionChanged();
        }
    }

    /**
     * The first column is left-aligned and the others right-aligned. The base renderer always
     * receives false for the focus flag. Colours are chosen in layers: the base colours, or white
     * and black when printing with print-friendly colours; then the search highlight; then, when
     * not printing, the selection colours.
     */
    static final class ChartDataTableCellRenderer extends DialogTableCellRenderer {
        private ChartDataTable table;

        ChartDataTableCellRenderer(ChartDataTable table) {
            this.table = table;
        }

        @Override
        public final Component getTableCellRendererComponent(JTable jtable, Object obj, boolean isSel, boolean hasFocus, int rowNo, int colNo) {
            super.getTableCellRendererComponent(jtable, obj, isSel, false, rowNo, colNo);
            setHorizontalAlignment((colNo == 0) ? SwingConstants.LEFT : SwingConstants.RIGHT);
            LCProperties props = LCProperties.getInstance();

            // The cast relies on the JTable being a PrinterFriendlyTable.
            PrinterFriendlyTable table = (PrinterFriendlyTable)jtable;
            boolean forPrint = table.isPrinting() && table.isUsePrintFriendlyColors();
            Color bgClr = forPrint ? PrintUtils.white : getBackground();
            Color fgClr = forPrint ? PrintUtils.black : getForeground();

            //background for search results
            // Bounds checks are needed because the flags may not match the current model shape.
            // Highlights show only with highlightAll set and a non-empty search.
            if(this.table.highlightAll && !CommonUtils.isEmpty(this.table.searchValue) && obj != null && this.table.matchFlags != null && this.table.matchFlags.length > rowNo && this.table.matchFlags[rowNo].length > colNo && this.table.matchFlags[rowNo][colNo]) {
                bgClr = forPrint ? PrintUtils.lightGray235 : props.getColor("UI_HIGHLIGHT_ALL_BG");
            }
        
            // Selection colours are applied after the highlight, so a selected hit shows as
            // selected. While printing, selection is not shown.
            if(!table.isPrinting() && isSel) {
                bgClr = props.getColor("UI_SELECT_BG");
                fgClr = props.getColor("UI_SELECT_FG");
            }

            setBackground(bgClr);
            setForeground(fgClr);
            return this;
        }
    }

    /**
     * Rows come straight from the table's row list, and columns are resolved through
     * visibleColumnIndexes.
     */
    static final class ChartDataTableModel extends AbstractTableModel {
        private ChartDataTable table;

        ChartDataTableModel(ChartDataTable table) {
            this.table = table;
        }

        public final int getRowCount() {
            return this.table.rows.size();
        }

        public final int getColumnCount() {
            return this.table.visibleColumnIndexes.size();
        }

        @Override
        public final String getColumnName(int colNo) {
            ChartDataTableColumn col = (ChartDataTableColumn)table.columns.get((Integer)this.table.visibleColumnIndexes.get(colNo));
            return col.toString();
        }

        /**
         * The view column number is mapped to the source index before the row list is read.
         */
        public final Object getValueAt(int rowNo, int colNo) {
            return ((List)this.table.rows.get(rowNo)).get((Integer)this.table.visibleColumnIndexes.get(colNo));
        }
    }
}
