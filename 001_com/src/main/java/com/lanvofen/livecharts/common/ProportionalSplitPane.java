/*
 * Divider location calls made before the first paint are queued, and the last one is applied at
 * that paint, when the pane has its real size. The UI is replaced so the 5-pixel divider paints as
 * a flat fill with a light and a dark edge, in gray when printer-friendly. print temporarily swaps
 * the background to white in printer-friendly mode.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane that can save and restore its divider position as a proportion
 * of its size, and defers divider placement until it is first painted.
 */
public class ProportionalSplitPane extends JSplitPane implements PrinterFriendlyComponent{
    /**
     * Set to true at the first paint, and never reset. After that, divider calls go straight to
     * JSplitPane.
     */
    private boolean layoutApplied = false;
    /**
     * At most one pending flag is true at a time, so the most recent call, ratio or pixels, is the
     * one applied.
     */
    private boolean hasPendingRatio = false;
    private boolean hasPendingPixels = false;
    private double pendingRatio;
    private int pendingPixels;
    /**
     * -1 means no usable ratio has been saved, and restoreDividerRatio ignores any value that is
     * not positive.
     */
    private double dividerRatio = -1;
    /**
     * Package-private, and read by the divider's paint to choose its gray.
     */
    boolean printerFriendly = false;

    public ProportionalSplitPane(int orientation) {
        super(orientation);
        installUI();
    }

    public ProportionalSplitPane(int orientation, Component left, Component right) {
        super(orientation, left, right);
        installUI();
    }

    private void installUI() {
        setUI(new BasicSplitPaneUI() {
            @SuppressWarnings("serial")
            protected void installDefaults() {
                // The divider is assigned before super.installDefaults so the base UI keeps this
                // instance. Its size is set afterwards so that 5 is the value that stays.
                divider = new BasicSplitPaneDivider(this) {
                    public final void paint(Graphics g) {
                        final int w = getWidth(), h = getHeight();

                        Color c = printerFriendly ? PrintUtils.gray168 : LCProperties.getInstance().getColor("APPLET_BACKGROUND");
                        g.setColor(c);
                        g.fillRect(0, 0, getWidth(), getHeight());

                        // Brightening and darkening by 50 give a bevel: light on the top or left
                        // edge, dark on the bottom or right edge.
                        Color c1 = GuiUtil.brighten(c, 50);
                        Color c2 = GuiUtil.darken(c, 50);

                        // In a vertical split the divider is a horizontal bar, so its edges are
                        // the top and bottom lines.
                        if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                            g.setColor(c1);
                            g.drawLine(0, 0, w - 1, 0);
                            g.setColor(c2);
                            g.drawLine(0, h - 1, w - 1, h - 1);
                        }
                        else {
                            g.setColor(c1);
                            g.drawLine(0, 0, 0, h - 1);
                            g.setColor(c2);
                            g.drawLine(w - 1, 0, w - 1, h - 1);
                        }
                    }
                };

                divider.setBorder(null);
                super.installDefaults();
                divider.setDividerSize(5);
            }
        });
    }

    /**
     * A ratio such as 0.3 is stored and later handed to JSplitPane at the first paint. A value
     * outside 0 to 1 is therefore only rejected then.
     */
    public void setDividerLocation(double d) {
        if (!layoutApplied) {
            hasPendingRatio = true;
            hasPendingPixels = false;
            pendingRatio = d;
        }
        else {
            super.setDividerLocation(d);
        }
    }

    public void setDividerLocation(int l) {
        if (!layoutApplied) {
            hasPendingPixels = true;
            hasPendingRatio = false;
            pendingPixels = l;
        }
        else {
            super.setDividerLocation(l);
        }
    }

    /**
     * The queued location is applied before super.paint, so the first painted frame already shows
     * it. With nothing queued, this only marks layout as applied.
     */
    public void paint(Graphics g) {
        if (!layoutApplied) {
            layoutApplied = true;
            if (hasPendingRatio) {
                super.setDividerLocation(pendingRatio);
            }
            else if (hasPendingPixels) {
                super.setDividerLocation(pendingPixels);
            }
        }
        super.paint(g);
    }

    public final void saveDividerRatio() {
        if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
            int h = getHeight();
            // For example, a height of 400 with the divider at 100 saves 0.25. A zero size saves
            // -1, so a later restore does nothing.
            dividerRatio = h > 0 ? (double) getDividerLocation() / h : -1;
        }
        else {
            int w = getWidth();
            dividerRatio = w > 0 ? (double) getDividerLocation() / w : -1;
        }
    }

    public final void restoreDividerRatio() {
        if (dividerRatio > 0.0) {
            if (getOrientation() == JSplitPane.VERTICAL_SPLIT) {
                // Restoring 0.25 at a height of 600 gives 150, with the cast truncating. The call
                // goes through the overridden setter, so it is queued if the first paint has not
                // happened yet.
                setDividerLocation((int) (getHeight() * dividerRatio));
            }
            else {
                setDividerLocation((int) (getWidth() * dividerRatio));
            }

            validate();
        }
    }

    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    /**
     * The original background is restored in finally, so it comes back even if printing throws.
     */
    public void print(Graphics g) {
        Color bg = getBackground();
        if (printerFriendly)
            setBackground(PrintUtils.white);
        try {
            super.print(g);
        }
        finally {
            if (printerFriendly)
                setBackground(bg);
        }
    }


}
