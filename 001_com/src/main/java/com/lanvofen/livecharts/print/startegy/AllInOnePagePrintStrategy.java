/*
 * Prints the component a single time, unscaled, with its origin at the top-left corner of the
 * page's imageable area.
 */
package com.lanvofen.livecharts.print.startegy;

import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * This strategy prints component to the page on a 1:1 scale (as component
 * is displayed on screen), so component may not fit page.
 *
 */
public final class AllInOnePagePrintStrategy extends PrintStrategy {
    //--------------------------------------------------------------------------
    //  Constructor(s)
    //--------------------------------------------------------------------------

    public AllInOnePagePrintStrategy(PrintableComponent component) {
        super(component);
    }

    //--------------------------------------------------------------------------
    //  Overrides
    //--------------------------------------------------------------------------

    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Only page 0 exists, so the print job always has exactly one page.
        if (pageIndex > 0) return Printable.NO_SUCH_PAGE;

        Graphics2D g2 = (Graphics2D) g;
        double pageHeight = pageFormat.getImageableHeight();
        double pageWidth = pageFormat.getImageableWidth();

        // Moving the origin lets the component draw from (0,0) in its own coordinates.
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        // The context carries the imageable size cut to whole units, so 467.5 by 720.9 becomes 467
        // by 720. No scaling is applied to the drawing itself.
        printWithoutDoubleBuffering(g2, new PrintingContext(new Dimension((int) pageWidth, (int) pageHeight)));
        return Printable.PAGE_EXISTS;
    }
}
