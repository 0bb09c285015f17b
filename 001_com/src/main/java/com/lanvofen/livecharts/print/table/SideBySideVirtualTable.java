/*
 * Presents several JTables that share their rows as one printable table, left to right. Row count
 * and row height come from the first part. Column count, column lookup and total width add the
 * parts up in order. Header, footer and table painting draw each part and then shift right by that
 * part's width, on a copy of the Graphics. The footer of each part comes from the abstract
 * getFooterOf, and both printable factories hand this object to VirtualTablePrintable.
 */
package com.lanvofen.livecharts.print.table;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * A virtual table printing several tables that share their rows next to each other as one
 * (the locked and scrolled parts of a table, the call, strike and put tables of an option
 * chain). Columns are numbered across the parts from left to right; rows are the first part's.
 */
abstract class SideBySideVirtualTable extends VirtualPrinterFriendlyTable {

    /**
     * The order of the array is the left-to-right order in every count, lookup and paint below.
     */
    private final JTable[] parts;

    SideBySideVirtualTable(JTable[] parts) {
        this.parts = parts;
    }

    /**
     * The footer printed under a part, or null.
     */
    protected abstract JTableHeader getFooterOf(JTable part);

    public int getRowCount() {
        // A null or empty array means no rows; other methods index parts without that check.
        return parts == null || parts.length == 0 ? 0 : parts[0].getRowCount();
    }

    public int getRowHeight(int row) {
        // Only the first part's heights are used, so the parts must keep their rows equally tall.
        return parts[0].getRowHeight(row);
    }

    public int getColumnCount() {
        int count = 0;
        if (parts != null)
            for (int i = 0; i < parts.length; i++)
                count += parts[i].getColumnCount();
        return count;
    }

    /**
     * The index is reduced by each earlier part's column count: with parts of 3 and 4 columns,
     * index 5 becomes column 2 of the second part.
     */
    public TableColumn getColumn(int index) {
        for (int i = 0; i < parts.length; i++) {
            int n = parts[i].getColumnCount();
            if (index < n)
                return parts[i].getColumnModel().getColumn(index);
            index -= n;
        }
        // The message shows what is left after subtracting every part: index 9 of parts with 3 and
        // 4 columns reports column 2.
        throw new IndexOutOfBoundsException("column " + index);
    }

    public int getTotalColumnWidth() {
        int width = 0;
        for (int i = 0; i < parts.length; i++)
            width += parts[i].getColumnModel().getTotalColumnWidth();
        return width;
    }

    public boolean hasHeader() {
        for (int i = 0; i < parts.length; i++)
            if (parts[i].getTableHeader() != null)
                return true;
        return false;
    }

    /**
     * The tallest header sets the band, so a part without a header adds nothing.
     */
    public int getHeaderHeight() {
        int height = 0;
        for (int i = 0; i < parts.length; i++)
            if (parts[i].getTableHeader() != null)
                height = Math.max(height, parts[i].getTableHeader().getPreferredSize().height);
        return height;
    }

    public boolean hasFooter() {
        for (int i = 0; i < parts.length; i++)
            if (getFooterOf(parts[i]) != null)
                return true;
        return false;
    }

    public int getFooterHeight() {
        int height = 0;
        for (int i = 0; i < parts.length; i++)
            if (getFooterOf(parts[i]) != null)
                height = Math.max(height, getFooterOf(parts[i]).getPreferredSize().height);
        return height;
    }

    /**
     * Works on a copy so the shifts stay off the caller's Graphics. The shift after each part
     * happens even when that part has no header, keeping later headers over their own columns.
     */
    public void paintHeader(Graphics2D g2) {
        Graphics2D g = (Graphics2D) g2.create();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].getTableHeader() != null)
                parts[i].getTableHeader().print(g);
            g.translate(parts[i].getColumnModel().getTotalColumnWidth(), 0);
        }
        g.dispose();
    }

    public void paintFooter(Graphics2D g2) {
        Graphics2D g = (Graphics2D) g2.create();
        for (int i = 0; i < parts.length; i++) {
            JTableHeader footer = getFooterOf(parts[i]);
            if (footer != null)
                footer.print(g);
            g.translate(parts[i].getColumnModel().getTotalColumnWidth(), 0);
        }
        g.dispose();
    }

    /**
     * Prints the parts one after the other, left to right.
     */
    protected void printTable(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        for (int i = 0; i < parts.length; i++) {
            parts[i].print(g2);
            // Same shift as in paintHeader and paintFooter, so the rows line up under the header
            // and footer pieces.
            g2.translate(parts[i].getColumnModel().getTotalColumnWidth(), 0);
        }
        g2.dispose();
    }

    protected Printable createPrintable(PrintMode printMode, MessageFormat footerFormat) {
        // No header text is passed here; only createPrintableWithHeaderFooter prints one.
        return new VirtualTablePrintable(this, printMode, null, footerFormat);
    }

    protected Printable createPrintableWithHeaderFooter(PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {
        return new VirtualTablePrintable(this, printMode, headerFormat, footerFormat);
    }
}
