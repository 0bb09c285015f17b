/*
 * Paints the frame around an LCPad in one of three styles: rounded, detached or plain rectangular.
 * Colours come from LCProperties and depend on whether the pad is printing, printer-friendly, or
 * the container's focused pad. After the frame, a drop highlight is laid along the edges named by
 * highlightSide, using the same side numbers as HighlightGlassPane. getBorderInsets reserves the
 * frame's space and widens the left and right insets while a highlight shows.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public final class LCPadBorder implements javax.swing.border.Border {
    private LCPad pad;
    /**
     * Read at both paint and layout time. -1 means none, 0 top, 1 right, 2 bottom, 3 left and 4
     * all edges; for 0 to 3, half of each adjoining edge is drawn too.
     */
    public int highlightSide = -1;
    /**
     * Starts from the pad state's isRounded and can be changed later with setRounded.
     */
    private boolean rounded = false;

    public LCPadBorder(LCPad pad) {
        this.pad = pad;
        this.rounded = pad.getState().getProperties().isRounded();
    }

    public final void paintBorder(java.awt.Component c, java.awt.Graphics g, int x, int y, int w, int h) {
        LCProperties p = LCProperties.getInstance();
        // Focus is an identity comparison with the container's focused pad, which selects the
        // focused titlebar and border colours.
        LCPad focusedPad = LiveChartState.getInstance().getLcPadContainer().getFocusedPad();

        java.awt.Color windowColor1 =
                pad.printing && pad.printerFriendly
                        ? PrintUtils.white :
                        p.getColor("APPLET_BACKGROUND");
        // While printing, printer-friendly output uses a fixed gray, and normal printing uses the
        // plain titlebar colour whatever the focus.
        java.awt.Color gradient1 =
                pad.printing
                        ? (pad.printerFriendly ? PrintUtils.gray168Alt : p.getColor("TITLEBAR_BACKGROUND")) :
                        p.getColor(focusedPad == pad ? "TITLEBAR_FOCUSED_BACKGROUND" : "TITLEBAR_BACKGROUND");
        java.awt.Color borderColor1 =
                pad.printing
                        ? (pad.printerFriendly ? PrintUtils.gray168Alt : p.getColor("BORDER_COLOR")) :
                        p.getColor(focusedPad == pad ? "BORDER_FOCUSED_COLOR" : "BORDER_COLOR");
        boolean fillBottom = p.getBoolean("FILL_BORDER_BOTTOM");

        Graphics2D g2d = (Graphics2D) g.create();

        java.awt.Color windowColor = windowColor1;
        java.awt.Color gradient = gradient1;
        java.awt.Color borderColor = borderColor1;

        // A missing border colour makes edges 2 pixels thick instead of 1, and the highlight below
        // uses the same thickness.
        int inset = borderColor == null ? 2 : 1;
        if (rounded) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2d.setColor(windowColor);
            // The top and bottom 4-pixel bands are first cleared to the window colour, so the area
            // outside the corner arcs shows it.
            g2d.fillRect(0, h - 4, w, 4);
            g2d.fillRect(0, 0, w, 4);

            g2d.setColor(gradient);
            g2d.fillRect(5, 0, w - 11, 4);

            // Quarter circles of diameter 12 round the top corners, joined by the 4-pixel titlebar
            // band that starts at x = 5 and is w - 11 wide.
            g2d.fillArc(-1, 0, 12, 12, 90, 90);
            g2d.fillArc(w - 12, 0, 12, 12, 0, 90);

            g2d.fillRect(0, 4, 2, h - 7);
            g2d.fillRect(w - 2, 4, 2, h - 7);

            g2d.fillRect(5, h - inset, w - 10, inset);

            if (borderColor != null) {
                g2d.setColor(borderColor);

                g2d.drawArc(-1, 0, 12, 12, 90, 90);
                g2d.drawArc(w - 12, 0, 12, 12, 0, 90);

                g2d.fillRect(5, 0, w - 11, 1);

                g2d.fillRect(0, 4, inset, h - 7);
                g2d.fillRect(w - inset, 4, inset, h - 7);

            }

            g2d.setColor(gradient);
            g2d.setStroke(new BasicStroke(borderColor != null ? 1 : 2));

            // With FILL_BORDER_BOTTOM the bottom corners are filled in titlebar colour. Otherwise
            // they are filled with the default background, and only a thin titlebar-coloured arc
            // and a 2-pixel line are drawn.
            if (fillBottom) {
                g2d.fillRect(6, h - 6, w - 12, 6);

                g2d.fillArc(0, h - 12, 12, 12, 180, 90);
                g2d.fillArc(w - 12, h - 12, 12, 12, 270, 90);
            } else {
                g2d.setColor(p.getColor("DEFAULT_BGCOLOR"));
                g2d.fillRect(6, h - 6, w - 12, 6);

                g2d.fillArc(0, h - 12, 12, 12, 180, 90);
                g2d.fillArc(w - 12, h - 12, 12, 12, 270, 90);

                g2d.setColor(gradient);

                g2d.drawArc(1, h - 8, 6, 6, 180, 90);
                g2d.drawArc(w - 8, h - 8, 6, 6, 270, 90);

                g2d.fillRect(5, h - 2, w - 10, 2);
            }

            if (borderColor != null) {
                g2d.setColor(borderColor);

                g2d.drawArc(0, h - 12, 12, 12, 180, 90);
                g2d.drawArc(w - 13, h - 12, 12, 12, 270, 90);

                g2d.fillRect(4, h - inset, w - 8, inset);
            } else {
                // Without a border colour, the side strips and top band are filled again in
                // titlebar colour after the bottom corners are drawn.
                g2d.setColor(gradient);

                g2d.fillRect(0, 4, 2, h - 7);
                g2d.fillRect(w - 2, 4, 2, h - 7);

                g2d.fillRect(6, 0, w - 12, 4);
            }
        } else if (pad.isDetached()) {
            TitlebarPanel panel = pad.getTitlebarPanel();

            g2d.setColor(p.getColor(pad == focusedPad ? "TITLEBAR_FOCUSED_BACKGROUND2" : "TITLEBAR_BACKGROUND2"));

            g2d.fillRect(0, 0, 2, h);
            g2d.fillRect(w - 2, 0, 2, h);
            g2d.fillRect(0, h - 2, w, 2);

            if (panel != null && panel.isVisible()) {
                java.awt.Color color1;
                java.awt.Color color2;

                if (pad == focusedPad) {
                    color1 = p.getColor("TITLEBAR_FOCUSED_BACKGROUND");
                    color2 = p.getColor("TITLEBAR_FOCUSED_BACKGROUND2");
                } else {
                    color1 = p.getColor("TITLEBAR_BACKGROUND");
                    color2 = p.getColor("TITLEBAR_BACKGROUND2");
                }

                int panelHeight = panel.getHeight();

                // Blends the two titlebar colours down the left and right edges beside a visible
                // titlebar, over its height plus 4 pixels.
                GuiUtil.fillGradient(g2d, color1, color2, 0, 10, 0, 0, 1, panelHeight + 4);
                GuiUtil.fillGradient(g2d, color1, color2, 0, 10, w - 1, 0, 1, panelHeight + 4);
            }

            g2d.setColor(gradient);
            g2d.fillRect(0, 0, w, 4);
        } else {
            g2d.setColor(gradient);
            g2d.fillRect(0, 0, w, 4);

            g2d.fillRect(0, 0, 2, h);
            g2d.fillRect(w - 2, 0, 2, h);
            g2d.fillRect(0, h - 2, w, 2);
        }

        if (highlightSide >= 0) {
            // Turns off antialiasing that the rounded style may have switched on, so the highlight
            // fills have hard edges.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            g2d.setColor(pad.getState().getProperties().getColor("TITLEBAR_DROP_HIGHLIGHT_COLOR"));

            switch (highlightSide) {
                case 2:
                    // Each partial side colours its own edge in full plus half of each adjoining
                    // edge. For example, side 2 with h = 80 colours rows 40 to 79 on the left and
                    // right.
                    g2d.fillRect(0, h - inset, w, inset);
                    g2d.fillRect(0, h / 2, inset, h / 2);
                    g2d.fillRect(w - inset, h / 2, inset, h / 2);

                    break;
                case 3:
                    g2d.fillRect(0, 0, inset, h);
                    g2d.fillRect(0, 0, w / 2, inset);
                    g2d.fillRect(0, h - inset, w / 2, inset);

                    break;
                case 4:
                    g2d.fillRect(0, 0, w, inset);
                    g2d.fillRect(0, 0, inset, h);
                    g2d.fillRect(w - inset, 0, inset, h);
                    g2d.fillRect(0, h - inset, w, inset);
                    break;
                case 1:
                    g2d.fillRect(w - inset, 0, inset, h);
                    g2d.fillRect(w / 2, 0, w / 2, inset);
                    g2d.fillRect(w / 2, h - inset, w / 2, inset);

                    break;
                case 0:
                    g2d.fillRect(0, 0, w, inset);
                    g2d.fillRect(0, 0, inset, h / 2);
                    g2d.fillRect(w - inset, 0, inset, h / 2);

                    break;
            }
        }
    }

    public final java.awt.Insets getBorderInsets(java.awt.Component c) {
        LCProperties p = pad.getState().getProperties();
        java.awt.Color borderColor = p.getColor("BORDER_COLOR");

        // The sides get 2 pixels when there is no border colour or a highlight shows, and 1
        // otherwise. For example, a set BORDER_COLOR and no highlight give (4, 1, 4, 1) when
        // rounded and (4, 1, 2, 1) otherwise.
        int inset = borderColor == null || highlightSide >= 0 ? 2 : 1;

        if (rounded) {
            return new java.awt.Insets(4, inset, 4, inset);
        } else {
            return new java.awt.Insets(4, inset, 2, inset);
        }
    }

    public final boolean isBorderOpaque() {
        return false;
    }

    public final boolean isRounded() {
        return rounded;
    }

    public final void setRounded(boolean b) {
        this.rounded = b;
    }

}
