/*
 * Shows web feed items from a WebFeedTableModel in a Swing table and styles them from
 * WebFeedProperties. Clicking a row selects it, and a double click opens that item's URL in a
 * browser window from the live chart pad container. Column drags, header sort clicks and saved
 * width strings are passed to the model or the column model. When multiColumn is false, each List
 * cell shows its first value and draws the rest as a dimmed second line, rows become double
 * height, and the header is given zero height. applyProperties should be called again after the
 * properties change so that grid, colors and row height stay in step.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.common.LCTableHeader;
import com.lanvofen.livecharts.common.TableHeaderRenderer;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public final class WebFeedTable extends PrinterFriendlyTable {
    /**
     * Package-private so the inner renderer and header classes can read the model and properties
     * through WebFeedTable.this.
     */
    WebFeedTableModel tableModel;
    WebFeedProperties webFeedProperties;
    /**
     * One renderer instance serves every cell, so its state only ever describes the cell that was
     * prepared last.
     */
    private WebFeedTableCellRenderer cellRenderer;


    /**
     * The renderer is created before setModel because getCellRenderer returns it for any repaint
     * the new model causes. Default widths are applied after setModel, since the columns only
     * exist once the model is set.
     */
    public WebFeedTable(WebFeedTableModel tableModel, WebFeedProperties webFeedProperties) {
        this.tableModel = tableModel;
        this.webFeedProperties = webFeedProperties;
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setColumnSelectionAllowed(false);
        setTableHeader(new WebFeedTableHeader(getColumnModel()));
        addMouseListener(new MouseAdapter() {
            public final void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON3) {
                    // A click below the last row gives -1 here.
                    int row = rowAtPoint(new Point(e.getX(), e.getY()));
                    getSelectionModel().setSelectionInterval(row, row);
                    // The first click of a double click has already selected the row, so
                    // getSelectedWebFeedItem returns the clicked item.
                    if (e.getClickCount() == 2) {
                        WebFeedItem selectedItem = getSelectedWebFeedItem();
                        if (selectedItem != null) LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(selectedItem.getUrl());
                    }
                }
            }
        });
        cellRenderer = new WebFeedTableCellRenderer();
        setModel(tableModel);
        applyDefaultColumnWidths();
    }
    public final void columnMoved(TableColumnModelEvent tce) {
        int fromIndex, toIndex;
        // During a drag, events can come with equal from and to indices when the column has not
        // yet crossed a neighbour, and those are skipped. Swapping the model's columns keeps model
        // order equal to view order, which getValueAt relies on.
        if ((fromIndex = tce.getFromIndex()) != (toIndex = tce.getToIndex())) tableModel.swapColumns(fromIndex, toIndex);
        super.columnMoved(tce);
    }
    /**
     * The view column is passed straight to the model with no view-to-model conversion; this works
     * only because columnMoved keeps both orders the same.
     */
    public final Object getValueAt(int row, int column) {
        return tableModel.getValueAt(row, column);
    }
    /**
     * Sorting changes row indices, so the selected item is saved first and selected again
     * afterwards. Every FeedListSelectionListener is then called directly with the selection
     * model. The cast means the selection model must be a DefaultListSelectionModel.
     */
    protected final void applySortOrder(WebFeedTableModel.ColumnInfo columnInfo, boolean sortDescending) {
        WebFeedItem webFeedItem = getSelectedWebFeedItem();
        tableModel.setSortColumn(columnInfo, sortDescending);
        selectWebFeedItem(webFeedItem);
        ListSelectionListener[] listSelectionListeners = ((DefaultListSelectionModel)getSelectionModel()).getListSelectionListeners();
        for (int i = 0, length = listSelectionListeners.length; i < length; i++) {
            ListSelectionListener listSelectionListener;
            if ((listSelectionListener = listSelectionListeners[i]) instanceof FeedListSelectionListener) {
                ((FeedListSelectionListener)listSelectionListener).selectionChanged(getSelectionModel());
            }
        }
        if (getTableHeader() != null) getTableHeader().repaint();
    }
    /**
     * Null clears the selection. Otherwise the first row whose item is equal to the argument is
     * selected. If no item matches, the selection is left as it was.
     */
    public final void selectWebFeedItem(WebFeedItem webFeedItem) {
        if (webFeedItem == null) getSelectionModel().clearSelection();
        else {
            for (int row=0; row<tableModel.getRowCount(); row++) {
                if (tableModel.getWebFeedItem(row).equals(webFeedItem)) {
                    getSelectionModel().setSelectionInterval(row, row);
                    final int rowIndex = row;
                    // Scrolling is deferred to a later event so that it runs after the current
                    // event has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public final void run() {
                            WebFeedTable.this.scrollRectToVisible(getCellRect(rowIndex, 0, false));
                        }
                    });
                    break;
                }
            }
        }
    }
    public final WebFeedItem getSelectedWebFeedItem() {
        int row;
        // The selected view row is used directly as a model row, and null is returned when no row
        // is selected.
        return (row = getSelectedRow()) != -1 ? tableModel.getWebFeedItem(row) : null;
    }
    public final TableCellRenderer getCellRenderer(int row, int column) {
        return cellRenderer;
    }
    public final void applyProperties() {
        setShowHorizontalLines(webFeedProperties.showHorizontalGrid);
        setShowVerticalLines(webFeedProperties.showVerticalGrid);
        setGridColor(webFeedProperties.gridColor);
        // fitToWidth lets later columns absorb resizing. Otherwise the columns keep their widths
        // and the table can grow wider than its viewport.
        setAutoResizeMode(webFeedProperties.fitToWidth ? AUTO_RESIZE_SUBSEQUENT_COLUMNS : AUTO_RESIZE_OFF);
        setBackground(webFeedProperties.background);
        setForeground(webFeedProperties.foreground);
        setSelectionBackground(webFeedProperties.selectionBackground);
        setSelectionForeground(webFeedProperties.selectionForeground);
        // The header background comes from the global LCProperties, not from the feed properties.
        getTableHeader().setBackground(LCProperties.getInstance().getColor("TABLE_HEADER_BACKGROUND"));
        updateRowHeight();
    }
    protected final void updateRowHeight() {
        // Example: a bold font height of 14 gives 16, which becomes 32 in single-column mode when
        // there are 3 current columns.
        int rh = GuiUtil.getFontHeight(webFeedProperties.bodyFontBold) + 2;
        // single-column layout draws the remaining values on a second line
        if (!webFeedProperties.multiColumn && tableModel.getCurrentColumns().size() > 1) rh *= 2;
        setRowHeight(rh);
    }
    /**
     * Builds a string such as "120,80,200" in view order, which setColumnWidths reads back. At
     * least one column must exist, because column 0 is read without a check.
     */
    public final String getColumnWidths() {
        StringBuffer sb = new StringBuffer();
        TableColumnModel tableColumnModel = getColumnModel();
        sb.append(tableColumnModel.getColumn(0).getWidth());
        for (int i=1, n=tableColumnModel.getColumnCount(); i<n; i++) sb.append(',').append(tableColumnModel.getColumn(i).getWidth());
        return sb.toString();
    }
    /**
     * Extra values are ignored and missing ones leave their columns unchanged. A value that is not
     * numeric throws NumberFormatException. Only preferred widths are set, and the auto-resize
     * mode decides the final widths.
     */
    public final void setColumnWidths(String widths) {
        String[] values = widths.split(",");
        TableColumnModel tableColumnModel;
        int n = (tableColumnModel = getColumnModel()).getColumnCount();
        for (int i = 0; i < values.length && i != n; i++)
            tableColumnModel.getColumn(i).setPreferredWidth(Integer.parseInt(values[i]));
    }
    public final void applyDefaultColumnWidths() {
        TableColumnModel tableColumnModel = getColumnModel();
        // The view index i also picks the model's default width, which matches because model and
        // view order are kept equal.
        for (int i=0, n=tableColumnModel.getColumnCount(); i<n; i++) tableColumnModel.getColumn(i).setPreferredWidth(tableModel.getDefaultWidth(i));
    }

    /**
     * The shared instance stores the current cell's value list in cellValues, which paintComponent
     * uses after this cell has been prepared.
     */
    final class WebFeedTableCellRenderer extends DefaultTableCellRenderer {
        private List cellValues;
        private WebFeedTable owner = WebFeedTable.this;

        public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // hasFocus is forced to false so that cells never draw a focus border.
            super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            boolean print;
            boolean printFriendly = (print = ((PrinterFriendlyTable)table).isPrinting()) && ((PrinterFriendlyTable)table).isUsePrintFriendlyColors();
            // Print-friendly printing uses white on black, plain printing uses the property colors
            // and ignores selection, and on screen selected rows use the selection colors. Unread
            // items are shown in the bold font.
            Color bgColor = print ? (printFriendly ? PrintUtils.white : owner.webFeedProperties.background) : (isSelected ? owner.webFeedProperties.selectionBackground : owner.webFeedProperties.background);
            Color fgColor = print ? (printFriendly ? PrintUtils.black : owner.webFeedProperties.foreground) : (isSelected ? owner.webFeedProperties.selectionForeground : owner.webFeedProperties.foreground);
            WebFeedItem webFeedItem = owner.tableModel.getWebFeedItem(row);
            setFont(webFeedItem.isRead() ? owner.webFeedProperties.bodyFontPlain : owner.webFeedProperties.bodyFontBold);
            setToolTipText(webFeedItem.getTitle());
            setVerticalAlignment(owner.webFeedProperties.multiColumn ? CENTER : TOP);
            setBackground(bgColor);
            setForeground(fgColor);
            // Reset for every cell so that a list left over from an earlier row is never drawn
            // under this one.
            cellValues = null;
            if (!owner.webFeedProperties.multiColumn) {
                if (value instanceof List) {
                    cellValues = (List)value;
                    // An empty list is passed on as the list itself, which stringOrDefault then
                    // turns into text.
                    if (cellValues.size() > 0) value = cellValues.get(0);
                }
                setText(CommonUtils.stringOrDefault(value, ""));
            }
            return this;
        }
        protected final void paintComponent(Graphics g) {
            super.paintComponent(g);
            // draws the values after the first one as a second line in a smaller, dimmed font
            if (owner.webFeedProperties.multiColumn == false && cellValues != null && cellValues.size() > 1) {
                // Example: values [Title, Source, Time] give "Title" as the main text and "Source
                // - Time" drawn below it.
                int N = cellValues.size();
                StringBuilder sb = new StringBuilder();
                for (int i=1; i<N; i++) {
                    sb.append(" - ").append(CommonUtils.stringOrDefault(cellValues.get(i), ""));
                }
                // The builder gets a leading " - " for every value, so a length above 3 means at
                // least one value was added, and substring(3) removes the first separator.
                if (sb.length() > 3) {
                    float sz = owner.webFeedProperties.bodyFontBold.getSize();
                    // The font shrinks by one point only above 9, so 12 becomes 11 and 9 stays at
                    // 9.
                    if (sz > 9) --sz;
                    g.setFont(owner.webFeedProperties.bodyFontBold.deriveFont(Font.PLAIN, sz));
                    if (owner.isPrinting() && owner.isUsePrintFriendlyColors()) g.setColor(PrintUtils.black);
                    else {
                        Color fg, bg;
                        boolean fgIsDark;
                        // A dark foreground is brightened by 80 and a light one darkened by 80. If
                        // the result comes within 50 of the background, it is moved 30 back toward
                        // the foreground.
                        Color c = (fgIsDark = GuiUtil.isDarkColor(fg = getForeground())) ? GuiUtil.brighten(fg, 80) : GuiUtil.darken(fg, 80);
                        if (GuiUtil.isCloseTo(bg = getBackground(), c, 50)) c = fgIsDark ? GuiUtil.darken(c, 30) : GuiUtil.brighten(c, 30);
                        g.setColor(c);
                    }
                    // The y position is near the bottom of the cell, which falls in the lower half
                    // of a double-height row.
                    g.drawString(sb.substring(3), 2, getHeight()-4);
                }
            }
        }
    }
    final class WebFeedTableHeader extends LCTableHeader {
        private WebFeedTableHeader(TableColumnModel gtcm) {
            super(gtcm);
            setReorderingAllowed(true);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
            setDefaultRenderer(new TableHeaderRenderer() {
                protected final boolean isColumnAscending(int index) {
                    // Only the model's sort column shows an arrow, and its direction follows
                    // isSortDescending.
                    if (index == WebFeedTable.this.tableModel.getSortColumnIndex() && !WebFeedTable.this.tableModel.isSortDescending()) return true;
                    return false;
                }
                protected final boolean isColumnDescending(int index) {
                    if (index == WebFeedTable.this.tableModel.getSortColumnIndex() && WebFeedTable.this.tableModel.isSortDescending()) return true;
                    return false;
                }
            });
            addMouseListener(new MouseAdapter() {
                public final void mouseClicked(MouseEvent mouseEvent) {
                    TableColumn tableColumn;
                    // A single plain left click that getInsertionColumn does not match sorts by
                    // the clicked column. Clicking the current sort column reverses the direction,
                    // and clicking another column keeps the current direction. ColumnInfo objects
                    // are compared by identity.
                    if ((tableColumn = getInsertionColumn(mouseEvent.getPoint())) == null && mouseEvent.getButton() == MouseEvent.BUTTON1 && mouseEvent.getClickCount() == 1 &&
                        !mouseEvent.isAltDown() && !mouseEvent.isControlDown()) {
                        WebFeedTableModel.ColumnInfo viewColumnInfo = WebFeedTable.this.tableModel.getSortColumnInfo();
                        WebFeedTableModel.ColumnInfo clickedColumnInfo = WebFeedTable.this.tableModel.getColumnInfo(columnAtPoint(mouseEvent.getPoint()));
                        boolean sortDescending = WebFeedTable.this.tableModel.isSortDescending();
                        sortDescending = clickedColumnInfo == viewColumnInfo ? !sortDescending : sortDescending;
                        WebFeedTable.this.applySortOrder(clickedColumnInfo, sortDescending);
                    }
                    else if (tableColumn != null && mouseEvent.getButton() == MouseEvent.BUTTON1 && mouseEvent.getClickCount() >= 2) {
                        // double click on a column border fits the column to its content
                        int columnIndex = indexOfColumn(tableColumn);
                        TableColumn column = WebFeedTable.this.columnModel.getColumn(columnIndex);
                        int headerWidth = 0;
                        if (WebFeedTable.this.webFeedProperties.multiColumn) {
                            TableCellRenderer headerRenderer = column.getHeaderRenderer();
                            if (headerRenderer == null) headerRenderer = WebFeedTable.this.getTableHeader().getDefaultRenderer();
                            Component component = headerRenderer.getTableCellRendererComponent(WebFeedTable.this, column.getHeaderValue(), false, false, 0, columnIndex);
                            headerWidth = component.getPreferredSize().width;
                        }
                        int maxWidth = headerWidth;
                        // Each row is prepared through the shared cell renderer so that the
                        // measured width matches the font and text the cells are drawn with. The
                        // result is then widened by 2 pixels.
                        for (int rowIndex = 0; rowIndex < WebFeedTable.this.getRowCount(); rowIndex++) {
                            Object value = getValueAt(rowIndex, columnIndex);
                            int width = WebFeedTable.this.cellRenderer.getTableCellRendererComponent(WebFeedTable.this, value, false, false, rowIndex, columnIndex).getPreferredSize().width;
                            maxWidth = Math.max(maxWidth, width);
                        }
                        maxWidth += 2;
                        // Marking the column as the one being resized lets the table's layout
                        // apply the new width to this column.
                        setResizingColumn(tableColumn);
                        tableColumn.setWidth(maxWidth);
                        tableColumn.setPreferredWidth(maxWidth);
                    }
                }
            });
        }
        public final Dimension getPreferredSize() {
            Dimension preferredSize;
            // A zero height hides the header in single-column mode while keeping its width for the
            // scroll pane.
            if (!WebFeedTable.this.webFeedProperties.multiColumn) preferredSize = new Dimension((preferredSize = super.getPreferredSize()).width, 0);
            else preferredSize = super.getPreferredSize();
            return preferredSize;
        }
        public final Dimension getSize() {
            Dimension size;
            // getSize gives the same zero height, so layout and painting agree with
            // getPreferredSize.
            if (!WebFeedTable.this.webFeedProperties.multiColumn) size = new Dimension((size = super.getSize()).width, 0);
            else size = super.getSize();
            return size;
        }
    }
}
