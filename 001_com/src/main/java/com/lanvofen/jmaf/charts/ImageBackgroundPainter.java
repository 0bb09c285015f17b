/*
 * Base for background painters that draw one image at a constant opacity. Subclasses choose the
 * placement: drawScaled stretches the image into a rectangle, and drawAt draws it at its natural
 * size. Both apply an SRC_OVER alpha composite built from the alpha field, and fill transparent
 * image pixels with white when printing printer-friendly, otherwise with the component's
 * background. They then restore the previous composite. The Graphics passed in must be a
 * Graphics2D.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

public abstract class ImageBackgroundPainter implements BackgroundPainter {
    protected Image image;
    /**
     * This value must lie in [0, 1]; AlphaComposite.getInstance throws at draw time otherwise.
     */
    protected double alpha = 0.5;

    public ImageBackgroundPainter(Image image) {
        super();
        // The check runs whether or not asserts are enabled; setImage performs no such check.
        Debug.requireTrue(image != null);
        this.image = image;
    }

    public ImageBackgroundPainter(Image image, double a) {
        super();
        Debug.requireTrue(image != null);
        this.image = image;
        this.alpha = a;
    }

    protected final void drawScaled(Graphics g, Component comp, int x, int y, int w, int h, RenderingContext rc) {
        Color bg = rc.isPrinting() && rc.isPrinterFriendly() ? PrintUtils.white : comp.getBackground();
        Graphics2D g2d = (Graphics2D) g;
        Composite originalComposite = g2d.getComposite();
        Composite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(this.alpha));
        g2d.setComposite(alpha);
        g2d.drawImage(image, x, y, w, h, bg, comp);
        // Restoring the composite keeps later painting on the same Graphics from being
        // translucent.
        g2d.setComposite(originalComposite);
    }

    protected final void drawAt(Graphics g, Component comp, int x, int y, RenderingContext rc) {
        Color bg = rc.isPrinting() && rc.isPrinterFriendly() ? PrintUtils.white : comp.getBackground();
        Graphics2D g2d = (Graphics2D) g;
        Composite originalComposite = g2d.getComposite();
        Composite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(this.alpha));
        g2d.setComposite(alpha);
        g2d.drawImage(image, x, y, bg, comp);
        g2d.setComposite(originalComposite);
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }
}
