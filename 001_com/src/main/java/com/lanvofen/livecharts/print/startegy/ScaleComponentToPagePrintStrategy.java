/*
 * Renders the component into an offscreen image at its print size. It then draws that image on a
 * single page, scaled by one uniform factor so it fits the imageable area without distortion.
 */
package com.lanvofen.livecharts.print.startegy;

import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * <p> This strategy scales down component to make it fit page.
 *
 */
public final class ScaleComponentToPagePrintStrategy extends PrintStrategy {

    //--------------------------------------------------------------------------
    //  Constructor(s)
    //--------------------------------------------------------------------------

    public ScaleComponentToPagePrintStrategy(PrintableComponent component) {
        super(component);
    }

    //--------------------------------------------------------------------------
    //  Overrides
    //--------------------------------------------------------------------------

    public final int print(Graphics g, PageFormat pageFormat, int pageIndex) {
        // Only page 0 exists.
        if (pageIndex > 0) return Printable.NO_SUCH_PAGE;

        // The print size sets both the image size and the context size. Width and height must be
        // positive, because BufferedImage rejects zero or negative sizes.
        Dimension componentPrintSize = component.getComponentPrintSize();
        int imageWidth = componentPrintSize.width;
        int imageHeight = componentPrintSize.height;
        PrintingContext printingContext = new PrintingContext(new Dimension(imageWidth, imageHeight));
        // Create image from the component
        BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        // The image is RGB with no alpha channel and starts all black, so any area the component
        // leaves unpainted prints black.
        Graphics gBi = bi.getGraphics();
        printWithoutDoubleBuffering(gBi, printingContext);
        gBi.dispose();

        // Create scaled image
        Graphics2D g2 = (Graphics2D) g;
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        double pageHeight = pageFormat.getImageableHeight();
        double pageWidth = pageFormat.getImageableWidth();
        double scaleX = pageWidth / imageWidth;
        double scaleY = pageHeight / imageHeight;
        // Taking the smaller ratio keeps the aspect ratio and fits both sides. For example, an 800
        // by 600 image on a 468 by 648 area gives ratios 0.585 and 1.08, so the scale is 0.585 and
        // the image is drawn at 468 by 351.
        double scale = Math.min(scaleX, scaleY);
        g2.scale(scale, scale);
        // The hint is set before drawImage so that it applies to the scaled drawing.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.drawImage(bi, 0, 0, null);
        return Printable.PAGE_EXISTS;
    }
}
