/*
 * Wraps another Printable with a header, a page-number footer and a smaller content area between
 * them. Each print call measures the header from BorderPrintInfo and gives the wrapped printable a
 * PageFormat whose imageable area sits between the header and the footer. It then draws the header
 * and footer over the result. headerAreaHeight keeps a value from one call to the next, so a page
 * with a header should be printed before the pages that reuse its height.
 */
package com.lanvofen.livecharts.print.border;

import com.lanvofen.livecharts.print.table.AbstractTablePrintable;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Iterator;

public final class BorderAroundPrintable implements Printable {
    private Printable wrappedPrintable;
    private BorderPrintInfo printInfo;
    /**
     * When true (the default), the header is drawn on page 0 only; when false it is drawn on every
     * page.
     */
    private boolean firstPageOnly = true;
    /**
     * Header height measured on the last page that drew a header. It is reused as blank space on
     * pages without a header when the wrapped table printable reports getRowSet() == 1.
     */
    private int headerAreaHeight;

    public BorderAroundPrintable(Printable wrappedPrintable, BorderPrintInfo printInfo) {
        this.wrappedPrintable = wrappedPrintable;
        this.printInfo = printInfo;
    }

    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        try {
            // The flag stays raised while everything below draws, and the finally block lowers it
            // even on early returns or exceptions.
            PrintUtils.setPrinting(true);

            boolean includeHeader = !(firstPageOnly && pageIndex != 0);

            // Without print info, the wrapped printable gets the page unchanged: no header, no
            // footer and no content offset.
            if (printInfo == null) {
                return wrappedPrintable.print(g, pageFormat, pageIndex);
            }

            Graphics2D g2 = (Graphics2D) g;

            int pageX = (int) pageFormat.getImageableX();
            int pageY = (int) pageFormat.getImageableY();
            int pageWidth = (int) pageFormat.getImageableWidth();
            int pageHeight = (int) pageFormat.getImageableHeight();

            int headerHeight = 0;

            Text headerTitle = printInfo.getHeaderTitle();
            int headerTitleHeight = 0;
            int headerTitleWidth = 0;
            if (headerTitle != null && includeHeader) {
                headerTitleHeight = g2.getFontMetrics(headerTitle.getFont()).getHeight();
                headerTitleWidth = g2.getFontMetrics(headerTitle.getFont()).stringWidth(headerTitle.getValue());
            }

            if (includeHeader) {
                // Title height, plus the title gap (zero when there is no title), plus the body
                // rows' height wrapped at the page width.
                headerHeight = headerTitleHeight + printInfo.getHeaderTitleBodySpace() + printInfo.measureHeight(g2, pageWidth);
                headerAreaHeight = headerHeight;
            } else if (wrappedPrintable instanceof AbstractTablePrintable) {
                AbstractTablePrintable tablePrintable = (AbstractTablePrintable) wrappedPrintable;
                if (tablePrintable.getRowSet() == 1) {
                    headerHeight = headerAreaHeight;
                }
            }

            final int contentPageX = pageX;
            // Content starts 10 units below the header and loses another 10 at the bottom for the
            // footer band. For example, pageY 72, pageHeight 648 and a 40-unit header give
            // contentY 122 and height 648 - 50 - 10 = 588.
            final int contentPageHeight = pageHeight - (headerHeight + 10) - 10;
            final int contentPageWidth = pageWidth;
            final int contentPageY = pageY + headerHeight + 10;
            PageFormat decoratedPageFormat = new PageFormat() {
                public double getImageableX() {
                    return contentPageX;
                }

                public double getImageableY() {
                    return contentPageY;
                }

                public double getImageableWidth() {
                    return contentPageWidth;
                }

                public double getImageableHeight() {
                    return contentPageHeight;
                }
            };

            // The wrapped printable draws on a copy, so any transform or clip it sets does not
            // carry over into the header and footer drawing below.
            Graphics wrapped = g.create();
            int result = wrappedPrintable.print(wrapped, decoratedPageFormat, pageIndex);
            if (result == Printable.NO_SUCH_PAGE) {
                return result;
            }
            wrapped.dispose();

            if (includeHeader) {
                int y = pageY;
                if (headerTitle != null) {
                    g2.setFont(headerTitle.getFont());
                    g2.setPaint(headerTitle.getColor());
                    // drawString takes a baseline, so y is moved down by the line height before
                    // each line is drawn.
                    y += headerTitleHeight;
                    g2.drawString(headerTitle.getValue(), pageX + pageWidth / 2 - headerTitleWidth / 2, y);
                    y += printInfo.getHeaderTitleBodySpace();
                }

                for (Iterator ri = printInfo.getHeaderBodyRows().iterator(); ri.hasNext();) {
                    TextRow nextRow = (TextRow) ri.next();
                    int rowHeight = nextRow.measureHeight(g2);
                    y += rowHeight + printInfo.getHeaderRowsSpace();
                    int x = pageX;
                    for (Iterator ti = nextRow.getTexts().iterator(); ti.hasNext();) {
                        Text nextText = (Text) ti.next();
                        int textWidth = g2.getFontMetrics(nextText.getFont()).stringWidth(nextText.getValue());
                        // Uses the same wrapping rule as BorderPrintInfo.measureHeight, which
                        // reserved the space: a text that would pass the right edge starts a new
                        // line at the left.
                        if (x + textWidth > pageX + pageWidth) {
                            x = pageX;
                            y += rowHeight + printInfo.getHeaderRowsSpace();
                        }
                        g2.setFont(nextText.getFont());
                        g2.setPaint(nextText.getColor());
                        g2.drawString(nextText.getValue(), x, y);
                        x += textWidth;
                    }
                }
            }

            g.setColor(BorderPrintInfo.footerBackground);
            // A 10-unit band at the bottom of the imageable area is filled with the footer
            // background. The page number, for example "- 3 -" for pageIndex 2, is centred with
            // its baseline on the bottom edge.
            g.fillRect(pageX - 2, pageY + pageHeight - 10, pageWidth + 4, 10);
            String text = "- " + (pageIndex + 1) + " -";
            Font font = BorderPrintInfo.bodyFont;
            g2.setFont(font);
            g2.setPaint(BorderPrintInfo.textColor);
            g2.drawString(text, pageX + pageWidth / 2 - g2.getFontMetrics(font).stringWidth(text) / 2, pageY + pageHeight);

        } finally {
            PrintUtils.setPrinting(false);
        }

        return PAGE_EXISTS;
    }

    public final boolean isFirstPageOnly() {
        return firstPageOnly;
    }

    public final void setFirstPageOnly(boolean firstPageOnly) {
        this.firstPageOnly = firstPageOnly;
    }
}
