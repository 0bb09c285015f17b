/*
 * Holds the paging state for table printables that lay out one page per call. findNextClip moves
 * the clip rectangle across the table: first a band of rows, then a group of columns within that
 * band. Subclasses supply getColumn, set totalColumnWidth and the header and footer heights, and
 * call findNextClip once for each new page. Together, row, col and clip record where the next page
 * starts; they only ever move forward.
 */
package com.lanvofen.livecharts.print.table;

import java.awt.Rectangle;
import java.awt.print.Printable;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * Base of the table printables: splits the table into page clips, row band by row band and,
 * unless the mode is FIT_WIDTH, column group by column group inside each band. Pages must be
 * asked for in increasing order.
 */
public abstract class AbstractTablePrintable implements Printable {

    protected final JTable table;

    protected final JTable.PrintMode printMode;

    /**
     * Width of all columns, in table units.
     */
    protected int totalColumnWidth;

    /**
     * Heights of the header and footer drawn on every page; 0 when there are none.
     */
    protected final Rectangle headerClip = new Rectangle(0, 0, 0, 0);

    protected final Rectangle footerClip = new Rectangle(0, 0, 0, 0);

    /**
     * The imageable area of the page being printed.
     */
    protected final Rectangle pageRect = new Rectangle(0, 0, 0, 0);

    /**
     * The part of the table on the page being printed.
     */
    protected final Rectangle clip = new Rectangle(0, 0, 0, 0);

    /**
     * Last page laid out; -1 before the first.
     */
    protected int lastPage = -1;

    /**
     * First row and column of the next clip.
     */
    protected int row = 0;

    protected int col = 0;

    /**
     * 1-based number of the row band of the current clip; 0 before the first.
     */
    private int rowSet = 0;

    protected AbstractTablePrintable(JTable table, JTable.PrintMode printMode) {
        this.table = table;
        this.printMode = printMode;
    }

    protected abstract TableColumn getColumn(int i);

    /**
     * Row band of the page laid out last: 1 for the pages holding the first rows.
     */
    public int getRowSet() {
        return rowSet;
    }

    /**
     * Moves the clip to the next page: a new band of rows that fits the height when the previous
     * band's columns are done, then the columns that fit the width (all columns with FIT_WIDTH).
     * A row or column larger than the page still gets a page of its own.
     */
    protected void findNextClip(int pageWidth, int pageHeight) {
        // col goes back to 0 only once the last column group of a band has been taken, so a new
        // row band starts exactly then; the very first call also lands here.
        if (col == 0) {
            clip.x = 0;
            // The new band starts right under the previous one; on the first call clip.height is
            // 0, so y stays 0.
            clip.y += clip.height;
            clip.width = 0;
            clip.height = 0;
            rowSet++;
            int rowCount = table.getRowCount();
            if (row < rowCount) {
                int rowHeight = table.getRowHeight(row);
                // The do loop always takes at least one row, so a row taller than pageHeight still
                // moves paging forward. Example: rows 20 high with pageHeight 50 take rows 0 and 1
                // (40); adding row 2 would make 60, so the band stops there.
                do {
                    clip.height += rowHeight;
                    if (++row >= rowCount)
                        break;
                    rowHeight = table.getRowHeight(row);
                } while (clip.height + rowHeight <= pageHeight);
            }
        }
        if (printMode == JTable.PrintMode.FIT_WIDTH) {
            clip.x = 0;
            clip.width = totalColumnWidth;
            return;
        }
        clip.x += clip.width;
        clip.width = 0;
        int colCount = table.getColumnCount();
        // With no columns the width stays 0 and col stays 0, so every call starts a new row band.
        if (colCount == 0)
            return;
        int colWidth = getColumn(col).getWidth();
        // Like the row loop, this takes at least one column. Example: widths 100, 100, 100 on
        // pageWidth 250 take two columns (200) and leave col at 2 for the next page.
        do {
            clip.width += colWidth;
            if (++col >= colCount)
                break;
            colWidth = getColumn(col).getWidth();
        } while (clip.width + colWidth <= pageWidth);
        // Wrapping col to 0 marks the band as finished, both for the next call and for the
        // caller's end-of-table test.
        if (col >= colCount)
            col = 0;
    }
}
