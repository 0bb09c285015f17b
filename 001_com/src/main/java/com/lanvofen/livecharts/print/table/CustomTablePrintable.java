/*
 * Prints a PrinterFriendlyTable one page per call, laying pages out lazily. For a requested page
 * index, print first advances the superclass's position with findNextClip until the clip of that
 * page is known. It then draws the optional header and footer texts, the slice of the column
 * header above the clip's columns and the clip of the table, all under one scale. The lastPage,
 * row, col, clip and headerClip values carry over between calls, so pages are laid out in rising
 * order, and a repeated index prints the clip already found.
 */
package com.lanvofen.livecharts.print.table;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Printable of a PrinterFriendlyTable: on every page an optional header text, the table's column
 * header, the rows of the page and an optional footer text. The texts are MessageFormats whose
 * {0} is the page number (from 1).
 */
public final class CustomTablePrintable extends AbstractTablePrintable {

    /**
     * Pixels added under each text line's font height: with a font height of 17, a header or
     * footer line takes 25.
     */
    private static final int TEXT_SPACE = 8;

    private final MessageFormat headerFormat;

    private final MessageFormat footerFormat;

    /**
     * Set only after the first layout loop, so the end-of-table check in print cannot refuse the
     * first page asked for.
     */
    private boolean started = false;

    public CustomTablePrintable(PrinterFriendlyTable table, JTable.PrintMode printMode, MessageFormat headerFormat, MessageFormat footerFormat) {
        super(table, printMode);
        this.headerFormat = headerFormat;
        this.footerFormat = footerFormat;
        // The full column width decides in print whether FIT_WIDTH has to scale down.
        totalColumnWidth = table.getColumnModel().getTotalColumnWidth();
        JTableHeader header = table.getTableHeader();
        // Without a header the header clip height is left as it was, and print then skips drawing
        // a header when that height is 0.
        if (header != null)
            headerClip.height = header.getPreferredSize().height;
    }

    protected TableColumn getColumn(int i) {
        return table.getColumnModel().getColumn(i);
    }

    /**
     * A null format reserves no height, so a page without header or footer text gives all its
     * height to the table.
     */
    static int textHeight(Graphics g, MessageFormat format, Font font) {
        return format == null ? 0 : g.getFontMetrics(font).getHeight() + TEXT_SPACE;
    }

    /**
     * Centres the text horizontally and clamps x at 0 when the text is wider than the page: text
     * 200 wide in a width of 500 starts at 150.
     */
    static void drawText(Graphics2D g, String text, Font font, int width, int baseline) {
        g.setFont(font);
        Rectangle2D bounds = g.getFontMetrics().getStringBounds(text, g);
        g.drawString(text, (int) Math.max(0, (width - bounds.getWidth()) / 2), baseline);
    }

    public int print(Graphics g, PageFormat f, int pi) throws PrinterException {
        int imageableW = (int) f.getImageableWidth();
        int imageableH = (int) f.getImageableHeight();
        // The imageable size is truncated to whole pixels, and a non-positive width or height
        // fails before any layout.
        if (imageableW <= 0)
            throw new PrinterException("Width of printable area is too small.");
        if (imageableH <= 0)
            throw new PrinterException("Height of printable area is too small.");

        Font headerFont = table.getFont().deriveFont(Font.BOLD, 14f);
        Font footerFont = table.getFont().deriveFont(Font.PLAIN, 10f);
        int headerTextH = textHeight(g, headerFormat, headerFont);
        int footerTextH = textHeight(g, footerFormat, footerFont);
        // The table and its column header share what the two text lines leave, and nothing left is
        // an error.
        int availableH = imageableH - headerTextH - footerTextH;
        if (availableH <= 0)
            throw new PrinterException("Height of printable area is too small.");

        // Only FIT_WIDTH with a table wider than the page shrinks: 1000 pixels of columns on a 500
        // pixel page give 0.5, otherwise 1.
        double scale = (printMode == JTable.PrintMode.FIT_WIDTH && totalColumnWidth > imageableW) ? (double) imageableW / totalColumnWidth : 1d;
        // Each step lays out the next page. When print is called again with the same index,
        // lastPage already equals pi and the same clip is reused.
        while (lastPage < pi) {
            if (row >= table.getRowCount() && col == 0 && started)
                return Printable.NO_SUCH_PAGE;
            // Sizes go in unscaled table pixels: at scale 0.5 a 500 pixel page takes 1000 pixels
            // of columns, and the height is the available height divided by the scale minus the
            // column header height.
            findNextClip((int) (imageableW / scale), (int) ((availableH - headerClip.height * scale) / scale));
            lastPage++;
        }
        started = true;

        Graphics2D g2d = (Graphics2D) g;
        // From here 0,0 is the top left of the printable area, and nothing is drawn outside it.
        g2d.translate(f.getImageableX(), f.getImageableY());
        pageRect.setBounds(0, 0, imageableW, imageableH);
        g2d.clip(pageRect);
        g2d.setColor(Color.black);
        Object[] pageNumber = {Integer.valueOf(pi + 1)};
        // The header baseline sits at the font ascent so the text starts at the top, and the
        // footer baseline sits one descent above the bottom.
        if (headerFormat != null)
            drawText(g2d, headerFormat.format(pageNumber), headerFont, imageableW, g2d.getFontMetrics(headerFont).getAscent());
        if (footerFormat != null)
            drawText(g2d, footerFormat.format(pageNumber), footerFont, imageableW, imageableH - g2d.getFontMetrics(footerFont).getDescent());

        // The transform and clip are saved after this shift and restored at the end, so the scale
        // and the clip translations below do not outlive the call.
        g2d.translate(0, headerTextH);
        AffineTransform memTrans = g2d.getTransform();
        Shape memClip = g2d.getClip();
        // Without scaling, a page narrower than the printable width is centred horizontally.
        if (scale != 1d)
            g2d.scale(scale, scale);
        else
            g2d.translate((imageableW - clip.width) / 2, 0);
        AffineTransform pageTrans = g2d.getTransform();
        Shape pageClip = g2d.getClip();

        JTableHeader header = table.getTableHeader();
        if (header != null && headerClip.height > 0) {
            // The header clip takes the table clip's x and width, so the printed header columns
            // sit over the same table columns.
            headerClip.x = clip.x;
            headerClip.width = clip.width;
            g2d.translate(-headerClip.x, 0);
            g2d.clip(headerClip);
            header.print(g2d);
            g2d.setTransform(pageTrans);
            g2d.setClip(pageClip);
            g2d.translate(0, headerClip.height);
        }

        // Shifting by the clip origin puts the page's first row and column at 0,0, and the clip
        // hides the rest of the table.
        g2d.translate(-clip.x, -clip.y);
        g2d.clip(clip);
        table.print(g2d);
        g2d.setTransform(pageTrans);
        g2d.setClip(pageClip);
        g2d.setColor(Color.black);
        // The frame encloses the column header and the rows together.
        g2d.drawRect(0, 0, clip.width, headerClip.height + clip.height);

        g2d.setTransform(memTrans);
        g2d.setClip(memClip);
        return Printable.PAGE_EXISTS;
    }
}
