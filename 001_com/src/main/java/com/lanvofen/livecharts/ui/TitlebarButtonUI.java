/*
 * Swing button look used in title bars that paints its own flat background, its edge lines, its
 * text and an optional drop-down arrow. installUI stores the component, registers this object as
 * its mouse listener, removes the standard border and turns off opaque filling. Mouse enter and
 * exit set the hover flag and repaint. paint picks colours from LCProperties, or plain print
 * colours during printer-friendly printing. It then sets the foreground and hands off to
 * BasicButtonUI, which calls paintText. When the arrow is shown, paintText cuts the label down
 * with an ellipsis.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.print.component.PrinterFriendlyActiveComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class TitlebarButtonUI extends BasicButtonUI implements MouseListener {

    /**
     * Set by installUI; the mouse handlers and paint use it, so they depend on installUI having
     * run first.
     */
    private Component component = null;
    private boolean showDownArrow = false;
    private boolean showDownArrowSeparator = false;
    /**
     * Only changes while the component is enabled; paint uses it to pick the hover background when
     * not printing.
     */
    private boolean hovered = false;

    /**
     * The four edge flags choose which border lines paint draws. All start on, and their setters
     * take effect at the next paint without asking for a repaint.
     */
    private boolean drawLeftBorderLine = true;
    private boolean drawRightBorderLine = true;
    private boolean drawTopBorderLine = true;
    private boolean drawBottomBorderLine = true;

    /**
     * When non-null it replaces the themed background, including the hover colour, except during
     * printer-friendly printing.
     */
    private Color forcedBackground = null;

    /**
     * A new instance per component, because the instance keeps per-component state such as the
     * hover flag and the stored component.
     */
    public static ComponentUI createUI(JComponent c) {
        return new TitlebarButtonUI();
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mousePressed(MouseEvent e) {

    }

    public void mouseReleased(MouseEvent e) {

    }

    /**
     * Repaints so the hover background appears at once; disabled components are left unchanged.
     */
    public void mouseEntered(MouseEvent e) {
        if (component.isEnabled()) {
            this.hovered = true;
            component.repaint();
        }
    }

    public void mouseExited(MouseEvent e) {
        if (component.isEnabled()) {
            this.hovered = false;
            component.repaint();
        }
    }

    /**
     * The component is stored before super.installUI so the field is ready before any painting or
     * mouse event.
     */
    public void installUI(JComponent c) {
        component = c;
        super.installUI(c);

        c.addMouseListener(this);
        // The empty border leaves zero insets, and paint draws its own edge lines. With opaque
        // off, update does not clear the background, so the fillRect in paint is the only
        // background.
        c.setBorder(new EmptyBorder(0, 0, 0, 0));
        c.setOpaque(false);
    }

    /**
     * Removes the listener added in installUI.
     */
    public void uninstallUI(JComponent c) {
        super.uninstallUI(c);
        c.removeMouseListener(this);
    }

    public void paint(Graphics g, JComponent c) {
        Color bgColor;
        Color brdColor;
        Color textColor;

        int componentWidth = c.getWidth();
        int componentHeight = c.getHeight();

        Graphics2D g2D = (Graphics2D) g;

        LCProperties lcProps = LCProperties.getInstance();

        boolean printing = false;
        boolean printerFriendly = false;

        // Only a PrinterFriendlyActiveComponent can report printing. Any other component is always
        // painted with screen colours.
        if (c instanceof PrinterFriendlyActiveComponent) {
            PrinterFriendlyActiveComponent printerFriendlyActiveComponent = (PrinterFriendlyActiveComponent) c;
            printing = printerFriendlyActiveComponent.isPrinting();
            printerFriendly = printerFriendlyActiveComponent.isPrinterFriendly();
        }

        // Printing without printer-friendly mode still uses themed colours, but with no hover
        // background and no focus highlight.
        if (printing && printerFriendly) {
            bgColor = PrintUtils.white;
            brdColor = PrintUtils.black;
            textColor = PrintUtils.black;
        } else {
            if (forcedBackground != null) {
                bgColor = forcedBackground;
            } else {
                bgColor = lcProps.getColor(!printing && hovered ? "UI_EDITOVER_BG" : "UI_EDIT_BG");
            }
            if (!printing && GuiUtil.hasHighlightedFocus(c)) {
                brdColor = GuiUtil.getHighlightBorderColor();
            } else {
                brdColor = lcProps.getColor("UI_EDITBORDER");
            }

            textColor = lcProps.getColor("UI_FG");
        }

        g2D.setColor(bgColor);
        g2D.fillRect(0, 0, componentWidth, componentHeight);

        // Lines go at width-1 and height-1 so they stay inside the component. For a 40x20 button
        // the right edge is x=39 and the bottom edge is y=19.
        g.setColor(brdColor);
        if (drawTopBorderLine) {
            g.drawLine(0, 0, componentWidth - 1, 0);
        }
        if (drawBottomBorderLine) {
            g.drawLine(0, componentHeight - 1, componentWidth - 1, componentHeight - 1);
        }
        if (drawLeftBorderLine) {
            g.drawLine(0, 0, 0, componentHeight - 1);
        }
        if (drawRightBorderLine) {
            g.drawLine(componentWidth - 1, 0, componentWidth - 1, componentHeight - 1);
        }

        // paintText reads the text colour back through getForeground, so it must be set before
        // super.paint.
        component.setForeground(textColor);

        super.paint(g, c);
    }

    /**
     * Called by BasicButtonUI.paint with a text rectangle already laid out. It draws the text,
     * then the arrow and the separator over the reserved right-hand strip.
     */
    protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
        AbstractButton b = (AbstractButton) c;

        ButtonModel model = b.getModel();
        FontMetrics fm = b.getFontMetrics(b.getFont());

        int textX;
        // Baseline is the top of the text box plus the font ascent. getTextShiftOffset adds the
        // pressed-state offset to both x and y.
        int textY = textRect.y + fm.getAscent();
        int shift = getTextShiftOffset();


        boolean printing = false;

        if (c instanceof PrinterFriendlyActiveComponent) {
            PrinterFriendlyActiveComponent printerFriendlyActiveComponent = (PrinterFriendlyActiveComponent) c;
            // Here printing means printer-friendly printing; that alone selects the print colours
            // below.
            printing = printerFriendlyActiveComponent.isPrinting() && printerFriendlyActiveComponent.isPrinterFriendly();
        }

        Color downArrowColor;
        Color downArrowPressedColor;

        LCProperties lcProps = LCProperties.getInstance();
        if (printing) {
            downArrowColor = PrintUtils.black;
            downArrowPressedColor = PrintUtils.gray;
        } else {
            downArrowColor = lcProps.getColor("UI_FG");
            downArrowPressedColor = lcProps.getColor("UI_DIS_FG");
        }
        // A disabled button uses the same colour as a disabled arrow: UI_DIS_FG on screen, gray
        // when printing.
        Color textColor = model.isEnabled() ? (printing ? PrintUtils.black : b.getForeground()) : downArrowPressedColor;

        // Each pass strips a trailing "...", drops one more character and appends "..." again,
        // until the width fits. "Prices" becomes "Price...", then "Pric...", and so on. If nothing
        // is left, the text becomes "..." and the loop stops.
        if (showDownArrow) {
            // shorten the text with an ellipsis until it fits beside the arrow
            boolean breakTend = false;
            do {
                // The text must fit in the component width, minus 12 pixels (with the separator)
                // or 7 (without), minus the text's x position and shift.
                if (SwingUtilities.computeStringWidth(fm, text) >= (component.getWidth() - (
                        (showDownArrowSeparator) ? 12 : 7
                ) - textRect.x - shift)) {
                    if (text != null && text.endsWith("...")) {
                        text = text.substring(0, text.length() - 3);
                    }
                    String x;
                    if (text != null && text.length() > 0) {
                        x = text.substring(0, text.length() - 1);
                    } else {
                        breakTend = true;
                        x = "...";
                    }
                    text = x + "...";
                } else {
                    breakTend = true;
                }
            }
            while (!breakTend);
        }

        g.setColor(textColor);

        textX = textRect.x + shift;

        if (showDownArrow) {
            // Moves the text left by 4 pixels (with the separator) or 2 (without), to give the
            // arrow more room.
            textX = textX - ((showDownArrowSeparator) ? 4 : 2);
        }

        // Keeps the text at least 2 pixels from the left edge after that move.
        textX = (textX <= 2) ? 2 : textX;
        GuiUtil.setActiveTextAntialiasing((Graphics2D) g);
        g.drawString(text, textX, textY + shift);

        int width = c.getWidth();
        int height = c.getHeight();

        // The arrow is three rows centred vertically: 5 pixels wide, then 3, then 1. Its tip sits
        // at x = width-6.
        if (showDownArrow) {
            Color clr = component.isEnabled() ? downArrowColor : downArrowPressedColor;
            g.setColor(clr);
            int y = height / 2;
            g.drawLine(width - 8, y - 1, width - 4, y - 1);
            g.drawLine(width - 7, y, width - 5, y);
            g.drawLine(width - 6, y + 1, width - 6, y + 1);

            // The separator is a darker line at width-11 with lighter lines on either side, at
            // width-12 and width-10.
            if (showDownArrowSeparator) {
                g.setColor(new Color(85, 83, 79));
                g.drawLine(width - 11, 0, width - 11, height);
                g.setColor(new Color(220, 220, 200));
                g.drawLine(width - 10, 0, width - 10, height);
                g.drawLine(width - 12, 0, width - 12, height);

            }

        }
    }

    public boolean isShowDownArrow() {
        return showDownArrow;
    }

    public void setShowDownArrow(boolean showDownArrow) {
        this.showDownArrow = showDownArrow;
    }

    public boolean isShowDownArrowSeparator() {
        return showDownArrowSeparator;
    }

    public void setShowDownArrowSeparator(boolean showDownArrowSeparator) {
        this.showDownArrowSeparator = showDownArrowSeparator;
    }

    public boolean isDrawLeftBorderLine() {
        return drawLeftBorderLine;
    }

    public void setDrawLeftBorderLine(boolean drawLeftBorderLine) {
        this.drawLeftBorderLine = drawLeftBorderLine;
    }

    public boolean isDrawRightBorderLine() {
        return drawRightBorderLine;
    }

    public void setDrawRightBorderLine(boolean drawRightBorderLine) {
        this.drawRightBorderLine = drawRightBorderLine;
    }

    public boolean isDrawTopBorderLine() {
        return drawTopBorderLine;
    }

    public void setDrawTopBorderLine(boolean drawTopBorderLine) {
        this.drawTopBorderLine = drawTopBorderLine;
    }

    public boolean isDrawBottomBorderLine() {
        return drawBottomBorderLine;
    }

    public void setDrawBottomBorderLine(boolean drawBottomBorderLine) {
        this.drawBottomBorderLine = drawBottomBorderLine;
    }

    public Color getForcedBackground() {
        return forcedBackground;
    }

    public void setForcedBackground(Color forcedBackground) {
        this.forcedBackground = forcedBackground;
    }
}
