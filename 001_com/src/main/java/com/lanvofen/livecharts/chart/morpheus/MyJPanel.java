/*
 * Paints a ChameleonPanel inside Swing and hands layout, size and printing calls back to that
 * panel. In buffered mode, paintComponent keeps an offscreen image the size of the component,
 * repaints the panel into it only when dirty, copies the needed region to the screen, and then
 * lets an optional Painter draw on top. repaint sets dirty, redraw makes the next repaint skip
 * that once, and setPainter repaints without touching the flag, so overlay changes reuse the
 * cached image. paint2, refresh and the methods ending in Impl reach JPanel's own behavior that
 * the overrides replace.
 */
package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;
import com.lanvofen.util.awt.Offscreenable;
import com.lanvofen.util.awt.Painter;
import com.lanvofen.util.awt.PanelImpl;
import com.lanvofen.util.awt.Transparentable;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Swing underlay that draws its ChameleonPanel, by default through an offscreen image reused until
 * marked dirty.
 */
public final class MyJPanel extends JPanel implements PrinterFriendlyComponent,
        ChameleonPanelUnderlay, Offscreenable, PanelImpl, Transparentable {
    private Graphics bufferGraphics;
    private Dimension bufferSize;
    private Image buffer;
    /**
     * Used as the alpha in paint. A value from 0 up to but not including 1 blends, and anything
     * else paints opaque.
     */
    private float transparency;
    private ChameleonPanel panel;
    private boolean printerFriendly;
    private boolean buffered;
    /**
     * A one-shot flag: redraw sets it, and the next repaint clears it instead of setting dirty.
     */
    private boolean suppressRepaint;
    private Painter painter;
    /**
     * When true, the offscreen image must be repainted from the panel before it is shown.
     */
    private boolean dirty;

    {
        // Instance initializers run before the constructor bodies, so the constructors below
        // override these defaults.
        transparency = 1.0F;
        buffered = true;
        suppressRepaint = false;
        painter = null;
        dirty = false;
    }

    public MyJPanel(ChameleonPanel panel) {
        this(panel, 1.0F);
        // The two-argument constructor switches buffering off, so it is switched back on after
        // delegating.
        this.buffered = true;
    }

    public MyJPanel(ChameleonPanel panel, float transparency) {
        // JPanel(null, false) gives no layout manager and turns off Swing's own double buffering,
        // since this class keeps its own buffer.
        super(null, false);
        this.panel = panel;
        // Transparency is clamped to 0..1; at 1 no alpha composite is applied.
        if (transparency < 0.0F)
            transparency = 0.0F;
        else if (transparency > 1.0F)
            transparency = 1.0F;
        this.transparency = transparency;
        setOpaque(false);
        setBorder(null);
        setFont(null);
        setBackground(null);
        setForeground(null);

        this.buffered = false;
        this.printerFriendly = false;
    }

    public MyJPanel(ChameleonPanel panel, boolean printerFriendly) {
        this(panel);
        // This constructor goes through the one-argument constructor, so buffering is on here too.
        this.printerFriendly = printerFriendly;
    }

    // A repaint marks the buffer dirty unless redraw() asked to skip it once.
    @Override
    public final void repaint(long tm, int x, int y, int width, int height) {
        if (!this.suppressRepaint) {
            this.dirty = true;
        } else {
            this.suppressRepaint = false;
        }
        super.repaint(tm, x, y, width, height);
    }

    @Override
    public final void paintComponent(Graphics graphics) {
        Dimension sizeOfThis;
        // A zero or negative size returns before any image is created.
        if (((sizeOfThis = getSize()).width <= 0) || (sizeOfThis.height <= 0))
            return;
        if (this.buffered) {
            // A missing or wrongly sized buffer is replaced: the old image is flushed and its
            // graphics disposed first, and the new one starts dirty so the panel paints into it.
            if (isRendered()) {
                if (this.buffer != null) {
                    this.buffer.flush();
                }
                if (this.bufferGraphics != null) {
                    this.bufferGraphics.dispose();
                }
                // The image takes the component's current size, and bufferSize records it so
                // isRendered can detect a later resize.
                this.buffer = createImage(sizeOfThis.width, sizeOfThis.height);
                this.bufferSize = sizeOfThis;
                this.bufferGraphics = this.buffer.getGraphics();

                // The component's font is copied to the buffer's graphics; setFont keeps the two
                // in step afterwards.
                this.bufferGraphics.setFont(getFont());

                this.dirty = true;
            }
            if (this.dirty) {
                // The panel paints into the buffer, not onto the screen graphics.
                this.panel.paint(this.bufferGraphics);
                this.dirty = false;
            }
            Rectangle clip;
            // A clip inside the buffer copies just that region, e.g. clip (10,20,50,30) on a
            // 200x100 buffer draws that 50x30 subimage at (10,20); otherwise the whole image is
            // drawn.
            if (((clip = graphics.getClipBounds()) != null) && (clip.x >= 0)
                    && (clip.y >= 0) && (clip.width <= this.bufferSize.width)
                    && (clip.height <= this.bufferSize.height) && ((this.buffer instanceof BufferedImage))) {
                graphics.drawImage(
                        ((BufferedImage) this.buffer).getSubimage(clip.x, clip.y, clip.width,
                                clip.height), clip.x, clip.y, null);
            } else
                graphics.drawImage(this.buffer, 0, 0, null);
            // The painter draws over the buffered image on every paint without dirtying it, and
            // only in buffered mode.
            if (this.painter != null)
                this.painter.paint(graphics);
            return;
        }
        // In unbuffered mode the panel paints straight onto the screen every time, and the painter
        // is not used.
        this.panel.paint(graphics);
    }

    @Override
    public final void paint(Graphics graphics) {
        // A negative or full value paints opaque.
        if ((this.transparency >= 0.0F) && (this.transparency < 1.0F))
            ((Graphics2D) graphics)
                    .setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.transparency));
        super.paint(graphics);
    }

    /**
     * Reaches JPanel's own paintComponent, which the buffered override replaces.
     */
    public final void paint2(Graphics graphics) {
        super.paintComponent(graphics);
    }

    @Override
    public final Dimension getPreferredSize() {
        return this.panel.getPreferredSize();
    }

    /**
     * JPanel's own preferred size, since getPreferredSize delegates to the panel.
     */
    public final Dimension getPreferredSizeImpl() {
        return super.getPreferredSize();
    }

    @Override
    public final Dimension getMinimumSize() {
        return this.panel.getMinimumSize();
    }

    public final Dimension getMinimumSizeImpl() {
        return super.getMinimumSize();
    }

    /**
     * After this, the next buffered paint rebuilds the image because isRendered sees a null
     * buffer.
     */
    public final void dispose() {
        if (this.buffer != null) {
            this.buffer.flush();
            this.buffer = null;
        }
        if (this.bufferGraphics != null) {
            this.bufferGraphics.dispose();
            this.bufferGraphics = null;
        }
    }

    @Override
    public final void doLayout() {
        // Layout is handed to the ChameleonPanel; refresh gives it a way back to JPanel's own
        // doLayout.
        this.panel.refresh();
    }

    public final void refresh() {
        super.doLayout();
    }

    public final ChameleonPanel getChameleonPanel() {
        return this.panel;
    }

    @Override
    public final void setFont(Font font) {
        super.setFont(font);
        // The buffer's graphics get the same font, so text painted into the image matches the
        // component.
        if (this.bufferGraphics != null)
            this.bufferGraphics.setFont(font);
    }

    public final float getTransparency() {
        return this.transparency;
    }

    public final void setTransparency(float transparency) {
        // Not clamped here, unlike the constructor.
        this.transparency = transparency;
        // This repaint marks the buffer dirty, so the panel is painted into the image again with
        // the new value.
        repaint();
    }

    public final void redraw() {
        // The next repaint() will not mark the buffer dirty, so the cached image is shown as is.
        this.suppressRepaint = true;
    }

    public final void setPainter(Painter painter) {
        this.painter = painter;
        // Calls the superclass repaint directly so the buffer stays clean and only the painter
        // overlay changes.
        super.repaint(0L, 0, 0, getWidth(), getHeight());
    }

    public final void setDirty(boolean dirty) {
        // Setting this to true forces the panel to be painted into the image on the next buffered
        // paint.
        this.dirty = dirty;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    // True when buffering is on and the offscreen image is missing or no longer matches the size.
    public final boolean isRendered() {
        // For example, after a resize from 200x100 to 300x100 this returns true, and
        // paintComponent then builds a new 300x100 image. It always returns false when buffering
        // is off.
        if ((this.buffered)
                && ((null == this.buffer) || (getWidth() != this.bufferSize.width) || (getHeight() != this.bufferSize.height)))
            return true;
        return false;
    }

    /**
     * printAll draws nothing for this component.
     */
    @Override
    public final void printAll(Graphics graphics) {
    }

    @Override
    public final void print(Graphics graphics) {
        // When printing, only the panel's background is drawn, and only if printerFriendly was set
        // through the constructor.
        if (this.printerFriendly)
            this.panel.paintBackground(graphics);
    }

    public final void setPrinterFriendly(boolean printerFriendly) {
        // Forwards to the panel; the flag used by print() is unchanged.
        if ((this.panel instanceof PrinterFriendlyComponent))
            ((PrinterFriendlyComponent) this.panel).setPrinterFriendly(printerFriendly);
    }

    public final boolean isPrinterFriendly() {
        if ((this.panel instanceof PrinterFriendlyComponent))
            return ((PrinterFriendlyComponent) this.panel).isPrinterFriendly();
        return false;
    }
}
