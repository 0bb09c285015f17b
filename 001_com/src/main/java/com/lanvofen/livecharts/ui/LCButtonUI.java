/*
 * Paints buttons with a vertical two-color gradient, a one-pixel border, and custom text and
 * drop-down arrow drawing. Default colors come from LCProperties when none are set on the UI.
 * While the button reports it is being printed, the gradient becomes a flat fill: the average of
 * the two colors, or white with black border and text in printer-friendly mode. installUI
 * registers the UI as its own mouse listener, so entering and leaving the button repaints it.
 * paint sets the foreground before super.paint calls paintText.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.print.component.PrinterFriendlyActiveComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class LCButtonUI extends BasicButtonUI implements MouseListener{

    /**
     * Set by installUI and read by paint and the mouse handlers, so each instance serves one
     * button. createUI returns a new instance per call.
     */
    public Component buttonComponent = null;
    /**
     * When null, paint falls back to the UI_BUTT_BG1 property, and likewise UI_BUTT_BG2 for the
     * second color.
     */
    public Color backgroundColor1 = null;
    public Color backgroundColor2 = null;
    public boolean defaultColor = true;
    private boolean showDownArrow = false;
    private boolean showDownArrowSeparator = false;
    /**
     * A positive value shifts both colors, brightening them if the first is dark and darkening
     * them otherwise. Zero or a negative value leaves them as given.
     */
    private int lightCorrection = 0;
    private Color customForeground = null;

    public static ComponentUI createUI(JComponent c){
        return new LCButtonUI();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        // highlight buttons (active ones only)
        if(buttonComponent.isEnabled()){
            buttonComponent.repaint();
        }
    }

    public void mouseExited(MouseEvent e) {
        // un-highlight buttons (active ones only)
        if(buttonComponent.isEnabled()){
            buttonComponent.repaint();
        }
    }

    public void installUI(JComponent c){
        buttonComponent = c;
        super.installUI(c);
        c.addMouseListener(this);
        // An empty border gives paint zero insets and enables its border drawing, which runs only
        // for EmptyBorder. paint reads the border's insets, so it expects a non-null border.
        c.setBorder(new EmptyBorder(0, 0, 0, 0));      //set new border (override default)
        // Non-opaque, so the standard update does not fill the background before paint draws its
        // own fill.
        c.setOpaque(false);
    }

    public void uninstallUI(JComponent c){
        super.uninstallUI(c);
        c.removeMouseListener(this);
    }

    public void paint(Graphics g, JComponent c){
        int w = c.getWidth();
        int h = c.getHeight();
        Graphics2D g2d = (Graphics2D)g;
        boolean isEnabled = buttonComponent.isEnabled();        //check if component is enabled
        boolean pressed = false;
        AbstractButton ab = (AbstractButton) c;
        ButtonModel model = ab.getModel();

        // Counts as pressed only while the button is also armed, i.e. the pointer is still over
        // it.
        if (model.isArmed() && model.isPressed()) {
            pressed = true;
        }

        //check for printing...
        boolean isPrinting = false,
                printerFriendly = false;
        if(c instanceof PrinterFriendlyActiveComponent){
            PrinterFriendlyActiveComponent pfc = (PrinterFriendlyActiveComponent)c;
            isPrinting = pfc.isPrinting();
            printerFriendly = pfc.isPrinterFriendly();
        }

        LCProperties properties = LCProperties.getInstance();

        if(!isPrinting){
            Color bColor1 = backgroundColor1 == null ? properties.getColor("UI_BUTT_BG1") : backgroundColor1;
            Color bColor2 = backgroundColor2 == null ? properties.getColor("UI_BUTT_BG2") : backgroundColor2;
            if (lightCorrection > 0) {
                if (GuiUtil.isDarkColor(bColor1)) {
                    bColor1 = GuiUtil.brighten(bColor1, lightCorrection);
                    bColor2 = GuiUtil.brighten(bColor2, lightCorrection);
                }
                else {
                    bColor1 = GuiUtil.darken(bColor1, lightCorrection);
                    bColor2 = GuiUtil.darken(bColor2, lightCorrection);
                }
            }
            // An enabled button that is pressed gets a reversed gradient, so it looks sunken.
            Color cc1 = ((pressed && isEnabled) ? bColor2 : bColor1);
            Color cc2 = ((pressed && isEnabled) ? bColor1 : bColor2);
            g2d.setPaint(new GradientPaint(0, 0 , cc1, 0, h - 1, cc2,false));

            //fill with gradient (removing border from calculation)
            Insets ins = c.getBorder().getBorderInsets(c);
            g2d.fillRect(0 + ins.left, 0 + ins.top, w - ins.left - ins.right, h - ins.top - ins.bottom);

            //draw border (on default border only)
            if(c.getBorder() instanceof EmptyBorder){
                // A highlighted focus switches the border to the highlight color.
                g.setColor(GuiUtil.hasHighlightedFocus(c) ? GuiUtil.getHighlightBorderColor() : properties.getColor("UI_BUTT_BORDER"));
                g.drawRect(0, 0 , w - 1 , h - 1);
            }

            // The foreground is reset on every paint, so setForeground calls on the button do not
            // last. customForeground is what changes the text color here.
            buttonComponent.setForeground(customForeground != null ? customForeground : properties.getColor("UI_FG"));    //set default color for button text
        }
        else{
            //draw simple fill without gradient
            if(!printerFriendly){
                Color bColor1 = backgroundColor1 == null ? properties.getColor("UI_BUTT_BG1") : backgroundColor1;
                Color bColor2 = backgroundColor2 == null ? properties.getColor("UI_BUTT_BG2") : backgroundColor2;
                if (lightCorrection > 0) {
                    if (GuiUtil.isDarkColor(bColor1)) {
                        bColor1 = GuiUtil.brighten(bColor1, lightCorrection);
                        bColor2 = GuiUtil.brighten(bColor2, lightCorrection);
                    }
                    else {
                        bColor1 = GuiUtil.darken(bColor1, lightCorrection);
                        bColor2 = GuiUtil.darken(bColor2, lightCorrection);
                    }
                }
                Color cc1 = bColor1;
                Color cc2 = bColor2;
                // Printing without printer-friendly mode uses a flat fill of the average of the
                // two gradient colors.
                g2d.setColor(GuiUtil.averageColor(cc1, cc2));
            }
            else{
                g2d.setColor(PrintUtils.white);
            }
            Insets ins = c.getBorder().getBorderInsets(c);
            g2d.fillRect(0 + ins.left, 0 + ins.top, w - ins.left - ins.right, h - ins.top - ins.bottom);

            //draw border (on default border only)
            if(c.getBorder() instanceof EmptyBorder){
                g.setColor(printerFriendly ? PrintUtils.black : properties.getColor("UI_BUTT_BORDER"));
                g.drawRect(0, 0 , w - 1 , h - 1);
            }

            buttonComponent.setForeground(printerFriendly ? PrintUtils.black : properties.getColor("UI_FG"));    //set default color for button text
        }

        // Comes last so the basic UI paints icon and text, through paintText, on top of the fill.
        super.paint(g, c);           //paint text
    }

    /**
     * Text is black when printing in printer-friendly mode, otherwise the button foreground, or
     * the disabled color when disabled. A pressed button shifts the text one pixel right and down.
     */
    protected void paintText(Graphics g, final JComponent c, Rectangle rect, String text)
    {
        boolean pressed = false;
        AbstractButton ab = (AbstractButton) c;
        ButtonModel model = ab.getModel();

        if (model.isArmed() && model.isPressed()) {
            pressed = true;
        }

        int pressedOffsetVal = pressed ? 1 : 0;

        FontMetrics fm = ab.getFontMetrics(ab.getFont());
        int shiftOffset = getTextShiftOffset();
        LCProperties p = LCProperties.getInstance();

        boolean isPrinting = false;
        if(c instanceof PrinterFriendlyActiveComponent){
            PrinterFriendlyActiveComponent afc = (PrinterFriendlyActiveComponent)c;
            isPrinting = afc.isPrinting() && afc.isPrinterFriendly();
        }

        Color fgColor = isPrinting ? PrintUtils.black : p.getColor("UI_FG");
        Color fgdisColor = isPrinting ? PrintUtils.gray : p.getColor("UI_DIS_FG");
        g.setColor(model.isEnabled() ?              // *** paint text
                (isPrinting ? PrintUtils.black : ab.getForeground()) :
                fgdisColor);

        // With a down arrow the text moves left by 4 pixels with a separator or 2 without, but
        // never left of x = 2. Example: rect.x 3, no shift offset and a separator give -1, which
        // is clamped to 2.
        int newX = rect.x + shiftOffset;
        if(showDownArrow){
            newX -= showDownArrowSeparator ? 4 : 2;
        }
        newX = newX <= 2 ? 2 : newX;

        Graphics2D g2d = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2d);
        g.drawString(text, newX + pressedOffsetVal,
                rect.y + fm.getAscent() + shiftOffset + pressedOffsetVal);

        int w = c.getWidth(), h = c.getHeight();

        //if our button shows down arrow...
        if(showDownArrow){
            g.setColor(buttonComponent.isEnabled() ? fgColor : fgdisColor);

            // The arrow is three lines, 5, 3 and 1 pixels wide, ending 4 pixels from the right
            // edge and centred on h / 2.
            int midPos = h / 2, xPos = w - 8;
            g.drawLine(xPos, midPos - 1, w - 4, midPos - 1);
            g.drawLine(xPos + 1, midPos, w - 5, midPos);
            g.drawLine(xPos + 2, midPos + 1, w - 6, midPos + 1);

            //if we should paint separator...
            if(showDownArrowSeparator){
                g.setColor(p.getColor("UI_BUTT_BORDER"));
                // The separator sits at w - 11, three pixels left of the arrow, and skips the top
                // and bottom rows where the border is drawn.
                g.drawLine(w - 11, 1, w - 11, h - 2);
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

    public boolean isDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(boolean defaultColor) {
        this.defaultColor = defaultColor;
    }

    public int getLightCorrection() {
        return lightCorrection;
    }

    /**
     * Applied to the colors on each paint, not stored in them.
     */
    public void setLightCorrection(int lightCorrection) {
        this.lightCorrection = lightCorrection;
    }

    public void setCustomForeground(Color customForeground) {
        this.customForeground = customForeground;
    }
}
