/*
 * Swing toolbar button that paints its own gradient background, rounded outline and text, and
 * switches to highlighted colours while the mouse is over it. A mouse listener flips the
 * highlighted flag and repaints. The UI installed by setupComponents paints the background through
 * paintButtonBackground, which also sets the foreground that the text painter later reads, and the
 * inner border class draws the outline. Colours are read from LCProperties at paint time, so
 * changed settings show on the next repaint.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class MonsoonToolbarButton extends JButton {
    /**
     * Set by the hover listener; the background honours it only while the button is enabled, but
     * the border honours it regardless.
     */
    protected boolean highlighted = false;
    protected MonsoonApplet applet;


    protected void paintButtonBackground(Graphics g, JComponent c) {
        if (c instanceof MonsoonToolbarButton) {
            LCProperties settings = LCProperties.getInstance();
            MonsoonToolbarButton b = (MonsoonToolbarButton) c;
            boolean highlightButton = b.highlighted && b.isEnabled();
            Color color1 = settings.getColor(highlightButton ? "BUTTON_HIGHLIGHTED_GRAD_1" : "BUTTON_GRAD_1");
            Color color2 = settings.getColor(highlightButton ? "BUTTON_HIGHLIGHTED_GRAD_2" : "BUTTON_GRAD_2");
            Graphics2D g2 = (Graphics2D) g;
            GuiUtil.fillGradient(g2, b, color1, color2, 32, 0);
            // Sets this button's foreground during painting, before super.paint reaches paintText,
            // which reads getForeground for the text colour.
            setForeground(settings.getColor(highlightButton ? "BUTTON_HIGHLIGHTED_FG" : "BUTTON_FG"));
        }
    }

   final class MonsoonToolbarButtonBorder implements Border {
        private MonsoonToolbarButton button;

        private MonsoonToolbarButtonBorder() {
            this.button = MonsoonToolbarButton.this;
        }

        public final boolean isBorderOpaque() {
            return true;
        }

        public final Insets getBorderInsets(Component c) {
            return new Insets(3, 4, 3, 4);
        }

        public final void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            LCProperties settings = LCProperties.getInstance();
            g.setColor(settings.getColor("APPLET_BACKGROUND"));
            // Covers 2x2 squares at each corner with the applet background so the square gradient
            // does not show outside the rounded outline.
            g.fillRect(0, 0, 2, 2);
            g.fillRect(0, h - 2, 2, 2);
            g.fillRect(w - 2, 0, 2, 2);
            g.fillRect(w - 2, h - 2, 2, 2);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The outline is drawn while hovered, or always when DRAW_BUTTON_BORDER is set; it
            // ignores x and y and draws from the origin with an arc of 8.
            if (button.highlighted || settings.getBoolean("DRAW_BUTTON_BORDER")) {
                g2.setColor(button.highlighted ? settings.getColor("BUTTON_HIGHLIGHTED_BORDER") : settings.getColor("BUTTON_BORDER"));
                g2.drawRoundRect(0, 0, w - 1, h - 1, 8, 8);
            }

        }
    }

    {
        // Tracks hover state for highlighting
        this.addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent e) {
                highlighted = true;
                repaint();
            }

            public final void mouseExited(MouseEvent e) {
                highlighted = false;
                repaint();
            }
        });
    }

    public MonsoonToolbarButton(MonsoonApplet applet) {
        super();
        this.applet = applet;
        setupComponents();
    }

    public MonsoonToolbarButton(MonsoonApplet applet, String text) {
        super(text);
        this.applet = applet;
        setupComponents();
    }

    public MonsoonToolbarButton(MonsoonApplet applet,  String text, Icon icon) {
        super(text, icon);
        this.applet = applet;
        setupComponents();
    }

    /**
     * Called by each constructor. The installed UI paints the background first so the text and
     * icon land on top of it. Calling it again replaces the UI and the border.
     */
    public final void setupComponents() {
        setUI(new BasicButtonUI() {
            public void paint(Graphics g, JComponent c) {
                paintButtonBackground(g, c);
                super.paint(g, c);
            }

            protected void paintText(Graphics g,  JComponent c, Rectangle textRect, String text) {
                AbstractButton b = (AbstractButton) c;
                FontMetrics textMetrics = b.getFontMetrics(b.getFont());
                g.setColor(b.getForeground());
                int textShiftOffset = this.getTextShiftOffset();

                GuiUtil.setActiveTextAntialiasing((Graphics2D) g);

                // The baseline is the text rectangle's top plus the font ascent, and both
                // coordinates move by the UI's text shift offset, which BasicButtonUI applies
                // while pressed.
                g.drawString(text, textRect.x + textShiftOffset, textRect.y + textMetrics.getAscent() + textShiftOffset);
            }
        });
        this.setBorder(new MonsoonToolbarButtonBorder());
        this.setHorizontalAlignment(LEFT);
        this.setFont(GuiUtil.getControlFont());
    }
}
