package com.lanvofen.livecharts.print.startegy;

import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import javax.swing.JComponent;

/**
 * <p>This strategy prints Component to the page in 1:1 scale and cuts the
 * overall component image into set of horizontal strips and print every
 * strip on a separate page. This way we have WYSIWYG printing: Strip on
 * any page is part of the component image and the set of strips make
 * the whole component image. Using this strategy we can print on multiple
 * pages but all must be connected to each other.
 *
 */
public final class WYSIWYGPrintStrategy extends PrintStrategy {

    //--------------------------------------------------------------------------
    //  Constructor(s)
    //--------------------------------------------------------------------------

    public WYSIWYGPrintStrategy(PrintableComponent component) {
        super(component);
    }

    //--------------------------------------------------------------------------
    //  Overrides
    //--------------------------------------------------------------------------

    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        JComponent jComponent = component.getComponent();
        Graphics2D g2 = (Graphics2D) g;
        Dimension dim = jComponent.getSize();

        double componentWidth = dim.width;
        double componentHeight = dim.height;

        double pageHeight = pageFormat.getImageableHeight();
        double pageWidth = pageFormat.getImageableWidth();
        // Fits the component's width to the page but never enlarges it; a narrower component keeps
        // scale 1.
        double scale = pageWidth / componentWidth;
        if (scale > 1.0) {
            scale = 1.0;
        }

        // Number of pages needed for the scaled height. E.g. a 1000x3000 component on a 500x700
        // page gives scale 0.5, and 1500 / 700 rounds up to 3 pages.
        int totalNumPages = (int) Math.ceil(scale * componentHeight / pageHeight);
        // Make sure not print empty pages
        if (pageIndex >= totalNumPages) {
            return Printable.NO_SUCH_PAGE;
        }

        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        // Shifts up one page height per index so each page shows the next strip. The shift is
        // applied before scaling, so it is in page units.
        g2.translate(0, -pageIndex * pageHeight);
        if (scale < 1.0) {
            g2.scale(scale, scale);
        }
        // The whole component is painted on every page, and only the strip inside the page area
        // appears. The context carries the component's own size.
        printWithoutDoubleBuffering(g2, new PrintingContext(new Dimension(dim)));
        return Printable.PAGE_EXISTS;
    }

}
