/*
 * Table whose cells can span several columns, as reported by an optional SpanCellInfoProvider.
 * getCellRect widens a cell's rectangle across its span, and columnAtPoint maps any point inside a
 * span back to its start column. Without a provider, both behave as in the superclass. The table
 * also installs its own UI and tooltip, offers selection helpers, and keeps per-column preferred
 * header widths padded with zeros.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.newquotes.CellColorProvider;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JToolTip;
import javax.swing.table.TableColumnModel;

public class SpanCellTable extends PrinterFriendlyTable {
    private SpanCellInfoProvider spanInfoProvider;
    protected boolean summaryMode = false;
    private List preferredHeaderWidths = new ArrayList();
    private CellColorProvider cellColorProvider = null;

    public SpanCellTable() {
        super();
        setUI(new SpanCellTableUI());
    }

    public JToolTip createToolTip() {
        return new LCToolTip();
    }

    /**
     * Starts from the span's first column and trims the height by getHorizontalGridHeight minus 1,
     * which is no change at the default of 1. It then adds the widths of the following span
     * columns that exist. Example: start column 2 with span 3 and widths 50, 40 and 30 gives 120.
     * Columns past the model's count are skipped.
     */
    public Rectangle getCellRect(int rowIndex, int columnIndex, boolean includeSpacing) {
        if (spanInfoProvider == null) {
            return super.getCellRect(rowIndex, columnIndex, includeSpacing);
        }
        int col = spanInfoProvider.getSpanStartColumn(rowIndex, columnIndex);
        Rectangle r = super.getCellRect(rowIndex, col, includeSpacing);
        r.height -= getHorizontalGridHeight(rowIndex) - 1;
        TableColumnModel cm = getColumnModel();
        int cc = cm.getColumnCount();
        int span = spanInfoProvider.getColumnSpan(rowIndex, col);
        if (span != 1) {
            for (int i = 1; i < span; i++) {
                if (col + i < cc) {
                    r.width += cm.getColumn(col + i).getWidth();
                }
            }
        }
        return r;
    }

    public int columnAtPoint(Point point) {
        // A negative column means the point lies outside all columns and is returned unchanged.
        int col = super.columnAtPoint(point);
        if (spanInfoProvider != null && col >= 0) {
            int row = super.rowAtPoint(point);
            col = spanInfoProvider.getSpanStartColumn(row, col);
        }
        return col;
    }

    /**
     * Hooks for subclasses. The defaults paint nothing extra, use the table's grid color for every
     * row, and use a one-pixel horizontal grid.
     */
    protected void paintSpanCell(Graphics g, Rectangle r, int row) {
    }

    protected Color getGridColor(int row) {
        return getGridColor();
    }

    protected int getHorizontalGridHeight(int row) {
        return 1;
    }

    public SpanCellInfoProvider getSpanCellInfoProvider() {
        return spanInfoProvider;
    }

    public void setSpanCellInfoProvider(SpanCellInfoProvider v) {
        spanInfoProvider = v;
    }

    public boolean isSummaryMode() {
        return summaryMode;
    }

    public void setSummaryMode(boolean b) {
        summaryMode = b;
    }

    /**
     * With scroll true, the selection is replaced and the cell is scrolled into view. With false,
     * the row and column are added to the existing selection. An out-of-range row or column is
     * skipped for that axis.
     */
    public void selectAndScrollTo(int row, int col, boolean scroll) {
        if (scroll)
            clearSelection();
        if (row >= 0 && row < getRowCount())
            addRowSelectionInterval(row, row);
        if (col >= 0 && col < getColumnCount())
            addColumnSelectionInterval(col, col);
        if (scroll)
            scrollRectToVisible(getCellRect(row, col, true));
    }

    public final void selectRow(int row) {
        clearSelection();
        addRowSelectionInterval(row, row);
    }

    public final void selectColumn(int column) {
        clearSelection();
        addColumnSelectionInterval(column, column);
    }

    public boolean isSingleCellSelected() {
        if (getSelectedRowCount() == 1 && getSelectedColumnCount() == 1)
            return true;
        else
            return false;
    }

    /**
     * With no rows the loop never runs, so an empty table reports the column as fully selected.
     */
    public boolean isWholeColumnSelected(int col) {
        int count = getRowCount();
        for (int row = 0; row < count; row++) {
            if (!isCellSelected(row, col))
                return false;
        }
        return true;
    }

    /**
     * Indexes outside the current columns are ignored. The list is first padded with zeros up to
     * the column count, so unset widths read back as 0.
     */
    public void setPreferedHeaderWidth(int index, int width) {
        int count = getColumnCount();
        if (index < 0 || index >= count)
            return;
        int s;
        if ((s = preferredHeaderWidths.size()) < count) {
            for (int i = 0; i < count - s; i++)
                preferredHeaderWidths.add(Integer.valueOf(0));
        }
        preferredHeaderWidths.set(index, Integer.valueOf(width));
    }

    /**
     * Returns 0 for any index beyond the list, including when nothing has been set.
     */
    public int getPreferedHeaderWidth(int index) {
        int count = preferredHeaderWidths.size();
        if (index < 0 || index >= count)
            return 0;
        return ((Integer) preferredHeaderWidths.get(index)).intValue();
    }

    public CellColorProvider getCellColorProvider() {
        return cellColorProvider;
    }

    public void setCellColorProvider(CellColorProvider cellColorProvider) {
        this.cellColorProvider = cellColorProvider;
    }
}
