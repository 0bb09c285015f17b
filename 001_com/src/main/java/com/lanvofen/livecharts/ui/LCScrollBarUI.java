/*
 * Paints a Swing scroll bar with gradient-filled track, thumb and arrow buttons, and gives it a
 * preferred thickness of 14 pixels. Each painting step asks a family of color getters, which all
 * use the same order: white and gray when an attached printer-friendly component reports
 * printer-friendly mode, otherwise named colors from the shared LCProperties instance while
 * colorMode is positive, otherwise fixed RGB values. Arrow glyphs and thumb grab lines sit at
 * fixed pixel positions that assume the 14-pixel thickness and 14x14 buttons set here.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class LCScrollBarUI extends BasicScrollBarUI {

    /**
     * Chooses the color source for every getter: a positive value reads named colors from
     * LCProperties, zero or below uses the built-in RGB values. Nothing in this class changes it
     * from 1.
     */
    private int colorMode = 1;

    /**
     * Optional. It is set only through the one-argument constructor, and while it is null the
     * screen colors are always used.
     */
    private PrinterFriendlyComponent printerFriendlyComponent = null;

    public LCScrollBarUI() {
    }

    public LCScrollBarUI(PrinterFriendlyComponent printerFriendlyComponent) {
        this.printerFriendlyComponent = printerFriendlyComponent;
    }

    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        if (scrollbar != null) {
            // The length of 1 along the scroll axis leaves that size to the layout. The 14 across
            // the axis matches the arrow buttons, the minimum thumb and the fixed glyph
            // coordinates.
            scrollbar.setPreferredSize((scrollbar.getOrientation() == SwingConstants.HORIZONTAL) ? new Dimension(1, 14) : new Dimension(14, 1));
        }
    }

    /**
     * Returns the no-argument form, so a UI created through this factory has no printer-friendly
     * component and never switches to print colors.
     */
    public static ComponentUI createUI(JComponent c) {
        return new LCScrollBarUI();
    }

    /**
     * True only when a component was supplied and it currently reports printer-friendly mode. It
     * is checked on each color lookup, so a mode change shows on the next repaint.
     */
    private boolean isPrintFriendlyPaint() {
        if (printerFriendlyComponent != null && printerFriendlyComponent.isPrinterFriendly()) {
            return true;
        }
        return false;
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        // Uses the whole component size rather than trackBounds, so the fill covers the entire
        // bar.
        final int w = c.getWidth();
        final int h = c.getHeight();

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Color c1 = getTrackBg1();
        Color c2 = getTrackBg2();

        // The gradient runs across the bar, not along it. For a vertical bar 14 wide, c1 is at x=0
        // and c2 at x=13. It is non-cyclic, so colors clamp beyond the endpoints.
        g2d.setPaint((scrollbar.getOrientation() == SwingConstants.VERTICAL)
                ? new GradientPaint(0f, 0f, c1, (float) (w - 1), 0f, c2, false)
                : new GradientPaint(0f, 0f, c1, 0f, (float) (h - 1), c2, false));
        g2d.fillRect(0, 0, w, h);

        // Turns antialiasing off again because later painting in the same pass reuses this
        // Graphics.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        final int x = thumbBounds.x;
        final int y = thumbBounds.y;
        final int w = thumbBounds.width;
        final int h = thumbBounds.height;
        final boolean vertical = (scrollbar.getOrientation() == SwingConstants.VERTICAL);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color c1 = getThumbBg1();
        Color c2 = getThumbBg2();

        // The thumb is inset one pixel across the axis. For a vertical thumb at x=0 with w=14, the
        // fill covers columns 1..11 and the border drawn below covers columns 1..12, since
        // drawRect spans width+1 pixels.
        if (vertical) {
            // The gradient endpoints are not offset by the thumb position. The shading runs only
            // across the axis, so it looks the same wherever the thumb moves.
            g2d.setPaint(new GradientPaint(1f, 0f, c1, (float) (w - 2), 0f, c2, false));
            g2d.fillRect(x + 1, y, w - 3, h - 1);
        } else {
            g2d.setPaint(new GradientPaint(0f, 1f, c1, 0f, (float) (h - 2), c2, false));
            g2d.fillRect(x, y + 1, w - 1, h - 3);
        }

        // Antialiasing is off before the border and grab lines so they draw as single unblended
        // pixels.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setColor(getThumbBorderColor());

        if (vertical) {
            g2d.drawRect(x + 1, y, w - 3, h - 1);
        } else {
            g2d.drawRect(x, y + 1, w - 1, h - 3);
        }

        g2d.setColor(getThumbGrabLineColor());

        if (vertical) {
            int yyy = y + (thumbBounds.height / 2);
            g.drawLine(5, yyy, 9, yyy);
            g.drawLine(5, yyy + 2, 9, yyy + 2);
            g.drawLine(5, yyy - 2, 9, yyy - 2);
        } else {
            int xxx = x + (thumbBounds.width / 2);
            g.drawLine(xxx, 5, xxx, 9);
            g.drawLine(xxx + 2, 5, xxx + 2, 9);
            g.drawLine(xxx - 2, 5, xxx - 2, 9);
        }
    }

    /**
     * The overridden paint draws the whole button itself, with no border or model state, so
     * pressed and rollover look the same as idle. The up flag picks the glyph, and orientation is
     * read from scrollbar at paint time.
     */
    public JButton createArrowButton(final boolean up) {
        JButton arrowButton;

        arrowButton = new JButton() {
            @Override
            public final void paint(Graphics g) {
                final int w = getWidth();
                final int h = getHeight();

                Graphics2D g2d = (Graphics2D) g;
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Color c1 = getTrackBg1();
                Color c2 = getTrackBg2();

                // Unlike the track, this gradient is cyclic, so it repeats instead of clamping
                // past its endpoints.
                g2d.setPaint((scrollbar.getOrientation() == SwingConstants.VERTICAL)
                        ? new GradientPaint(1f, 0f, c1, (float) (w - 1), 0f, c2, true)
                        : new GradientPaint(0f, 1f, c1, 0f, (float) (h - 1), c2, true));
                g2d.fillRect(0, 0, w, h);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g.setColor(getButtonArrowColor());

                // Each glyph has four rows widening by one pixel per side, from a single-pixel tip
                // to a 7-pixel base spanning 4..10. For a vertical bar, up=true points up. For a
                // horizontal bar, up=true puts the tip at x=5, so it points left.
                if (scrollbar.getOrientation() == SwingConstants.VERTICAL) {
                    if (up) {
                        g.drawLine(7, 5, 7, 5);
                        g.drawLine(6, 6, 8, 6);
                        g.drawLine(5, 7, 9, 7);
                        g.drawLine(4, 8, 10, 8);
                    } else {
                        g.drawLine(7, 8, 7, 8);
                        g.drawLine(6, 7, 8, 7);
                        g.drawLine(5, 6, 9, 6);
                        g.drawLine(4, 5, 10, 5);
                    }
                } else {
                    if (up) {
                        g.drawLine(5, 7, 5, 7);
                        g.drawLine(6, 6, 6, 8);
                        g.drawLine(7, 5, 7, 9);
                        g.drawLine(8, 4, 8, 10);
                    } else {
                        g.drawLine(8, 7, 8, 7);
                        g.drawLine(7, 6, 7, 8);
                        g.drawLine(6, 5, 6, 9);
                        g.drawLine(5, 4, 5, 10);
                    }
                }
            }
        };

        // 14x14 fits the fixed glyph coordinates above.
        arrowButton.setPreferredSize(new Dimension(14, 14));

        return arrowButton;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
        // The orientation argument is ignored. Decrease gets the up/left arrow.
        return createArrowButton(true);
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
        return createArrowButton(false);
    }

    @Override
    protected Dimension getMinimumThumbSize() {
        // Keeps the thumb at least as long as the bar is thick, leaving room for the grab lines
        // drawn 2 pixels either side of its midpoint.
        return new Dimension(14, 14);
    }

    /**
     * Each of the color getters below follows this same precedence: print mode first, then the
     * LCProperties key when colorMode is positive, then the fixed fallback.
     */
    protected Color getTrackBg1() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.white;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_TRACK_BG1");
        } else {
            return new Color(215, 212, 207);
        }
    }

    protected Color getTrackBg2() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.white;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_TRACK_BG2");
        } else {
            return new Color(234, 232, 228);
        }
    }

    protected Color getThumbBg1() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.white;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_THUMB_BG1");
        } else {
            return new Color(212, 208, 200);
        }
    }

    protected Color getThumbBg2() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.white;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_THUMB_BG2");
        } else {
            return new Color(187, 182, 171);
        }
    }

    /**
     * The thumb border and grab lines share the same print and fallback colors.
     */
    protected Color getThumbBorderColor() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.gray2;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_THUMB_BORDER_COLOR");
        } else {
            return new Color(126, 124, 120);
        }
    }

    protected Color getThumbGrabLineColor() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.gray2;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_THUMB_GRABLINE_COLOR");
        } else {
            return new Color(126, 124, 120);
        }
    }

    /**
     * The arrow falls back to plain black rather than a mixed RGB value.
     */
    protected Color getButtonArrowColor() {
        if (isPrintFriendlyPaint()) {
            return PrintUtils.gray2;
        }
        if (colorMode > 0) {
            return LCProperties.getInstance().getColor("SCROLLBAR_ARROW_COLOR");
        } else {
            return Color.black;
        }
    }
}
