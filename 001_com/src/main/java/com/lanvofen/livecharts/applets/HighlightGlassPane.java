/*
 * Draws drag-and-drop feedback over the applet in one of three modes: a translucent region over
 * part of a target panel chosen by side, a small triangular tab-insertion marker at tabMovePoint,
 * or a freehand gesture polyline. setSide and setPanel clear the tab point, and setTabMovePoint
 * clears the panel and side, so the first two modes never hold at once. The polyline is drawn only
 * when neither of them applies. paintComponent resizes the component itself to fit what it draws,
 * and getBounds reports the same rectangle.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class HighlightGlassPane extends JComponent {

    /**
     * -1 means no side is set. paintComponent treats -1 and 5 as no region and draws 0 to 4 as a
     * top, right, bottom or left strip or the whole panel.
     */
    private int side = -1;
    private JPanel panel = null;
    private String description;
    private java.awt.Point tabMovePoint = null;
    /**
     * 15% opacity is used for the region tint, and 80% behind the description label.
     */
    private Composite faintComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.15f);
    private Composite strongComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);
    /**
     * A raw collection that must hold java.awt.Point elements in drawing order, or the cast in
     * paintComponent fails.
     */
    private Collection gesturePolyLine = null;

    public final int getSide() {
        return side;
    }

    public final void setSide(int side) {
        this.side = side;
        this.tabMovePoint = null;
    }

    public final JPanel getPanel() {
        return panel;
    }

    public final void setPanel(JPanel panel) {
        this.panel = panel;
        this.tabMovePoint = null;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    public final String getDescription() {
        return description;
    }

    public final java.awt.Point getTabMovePoint() {
        return tabMovePoint;
    }

    public final Collection getGesturePolyLine() {
        return gesturePolyLine;
    }

    public final void setGesturePolyLine(Collection gesturePolyLine) {
        this.gesturePolyLine = gesturePolyLine;
    }

    /**
     * The Point passed in is itself modified: a y below 7 is raised to 7, which keeps the 5-pixel
     * marker strip at y - 6 on row 1 or lower. Setting a point also drops any panel highlight. A
     * repaint is requested only for a non-null point that differs from the previous one, so null
     * just clears the marker.
     */
    public final void setTabMovePoint(java.awt.Point p) {
        java.awt.Point old = this.tabMovePoint;
        this.tabMovePoint = p;

        if (p != null && p.y < 7) {
            p.y = 7;
        }

        this.panel = null;
        this.side = -1;

        if (p != null && !p.equals(old)) {
            repaint();
        }
    }

    public final void setVisible(boolean flag) {
        super.setVisible(flag);
    }

    /**
     * Ignores the passed rectangle and returns a new one: the panel's area in applet coordinates,
     * else the full-width 5-pixel marker strip, else the current bounds.
     */
    public final java.awt.Rectangle getBounds(java.awt.Rectangle r) {
        if (panel != null) {
            java.awt.Point p = GuiUtil.getOffsetToApplet(panel);
            int y = p.y;
            int x = p.x;
            int w = panel.getWidth();
            int h = panel.getHeight();
            return new java.awt.Rectangle(x, y, w, h);
        } else if (tabMovePoint != null) {
            return new java.awt.Rectangle(0, tabMovePoint.y - 6, getWidth(), 5);
        } else {
            return super.getBounds();
        }
    }

    public final void paintComponent(java.awt.Graphics g) {
        LCProperties p = LCProperties.getInstance();

        // Panel mode needs both a panel and a side other than -1 or 5. Otherwise the tab marker
        // takes precedence over the gesture line.
        if (panel == null || side == -1 || side == 5) {
            if (tabMovePoint != null) {
                // Moving the component during paint keeps it a 5-pixel strip ending one row above
                // the point. For example, y = 40 gives bounds y = 35 with height 5.
                setBounds(0, tabMovePoint.y - 6, getWidth(), 5);

                g.setColor(p.getColor("TITLEBAR_DROP_HIGHLIGHT_COLOR"));

                // Five rows that widen by one pixel on each side, from 1 pixel at row 4 to 9
                // pixels at row 0, form a downward triangle centred on x.
                g.drawLine(tabMovePoint.x, 4, tabMovePoint.x, 4);
                g.drawLine(tabMovePoint.x - 1, 3, tabMovePoint.x + 1, 3);
                g.drawLine(tabMovePoint.x - 2, 2, tabMovePoint.x + 2, 2);
                g.drawLine(tabMovePoint.x - 3, 1, tabMovePoint.x + 3, 1);
                g.drawLine(tabMovePoint.x - 4, 0, tabMovePoint.x + 4, 0);
            } else if (gesturePolyLine != null) {// draw gesture pointer
                g.setColor(p.getColor("TITLEBAR_DROP_HIGHLIGHT_COLOR"));
                Graphics2D g2d = (Graphics2D) g;
                Object oldAntialiasing2 = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Stroke stroke = g2d.getStroke();
                g2d.setStroke(new BasicStroke(3f));
                java.awt.Point lastPoint = null;
                // Joins consecutive points with 3-pixel antialiased segments, so fewer than two
                // points draw nothing. The old stroke and hint are restored afterwards.
                for (java.awt.Point currentPoint : (Collection<java.awt.Point>) gesturePolyLine) {
                    if (lastPoint != null) {
                        g.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y);
                    }
                    lastPoint = currentPoint;
                }
                g2d.setStroke(stroke);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing2);
            }
        } else {
            java.awt.Point p1 = GuiUtil.getOffsetToApplet(panel);
            int y = p1.y;
            int x = p1.x;
            int w = panel.getWidth();
            int h = panel.getHeight();
            this.setBounds(x, y, w, h);

            Graphics2D g2d = (Graphics2D) g;

            int startx = -1;
            int starty = -1;
            int ww = 0;
            int hh = 0;

            // Partial regions are half the panel less 2 pixels for an LCPad, and a third less 3
            // for any other panel. For example, w = 300 gives hw = 148 or 97, and side 1 then
            // starts at x = 150 or 201.
            int hw = w / 2 - 2;
            int hh2 = h / 2 - 2;

            if (!(panel instanceof LCPad)) {
                hw = w / 3 - 3;
                hh2 = h / 3 - 3;
            }

            switch (side) {
                case 0:
                    startx = 1;
                    starty = 1;
                    ww = w - 3;
                    hh = hh2;
                    break;
                case 1:
                    startx = w - 2 - hw;
                    starty = 1;
                    ww = hw;
                    hh = h - 2;
                    break;
                case 2:
                    startx = 1;
                    starty = h - 1 - hh2;
                    ww = w - 3;
                    hh = hh2;
                    break;
                case 3:
                    startx = 1;
                    starty = 1;
                    ww = hw;
                    hh = h - 2;
                    break;
                case 4:
                    startx = 1;
                    starty = 1;
                    ww = w - 3;
                    hh = h - 3;
                    break;
            }

            Composite oldComposite3 = g2d.getComposite();
            g2d.setComposite(faintComposite);
            Color background = p.getColor("DEFAULT_BGCOLOR");
            // The tint is white when the background is within 50 of black by GuiUtil.isCloseTo,
            // and black otherwise.
            g2d.setColor(GuiUtil.isCloseTo(background, Color.black, 50) ? Color.white : Color.black);
            g2d.fillRect(startx, starty, ww, hh);
            g2d.setComposite(oldComposite3);

            if (!CommonUtils.isEmpty(description)) {
                Object oldTextRendering = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                Object oldAntialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

                GuiUtil.setActiveTextAntialiasing(g2d);
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                Font oldFont = g2d.getFont();
                g2d.setFont(p.getFont("DEFAULT_FONT").deriveFont(Font.ITALIC));
                FontMetrics fm = g2d.getFontMetrics();
                int ddw = SwingUtilities.computeStringWidth(fm, description);
                int ddh = fm.getAscent() - fm.getDescent();

                g2d.setColor(p.getColor("DEFAULT_BGCOLOR"));
                g2d.setComposite(strongComposite);
                // The box is padded 8 pixels left and right and 5 above and below, centred in the
                // region. For example, hh = 100 and ddh = 8 put its top at starty + 41 with height
                // 18, and the text baseline at starty + 54.
                g2d.fillRoundRect(startx + (ww - ddw) / 2 - 8, starty + (hh - ddh) / 2 - 5, ddw + 16, ddh + 10, 6, 6);

                // Restoring the saved composite draws the outline and text fully opaque.
                g2d.setComposite(oldComposite3);
                g2d.setColor(p.getColor("DEFAULT_COLOR"));
                g2d.drawRoundRect(startx + (ww - ddw) / 2 - 8, starty + (hh - ddh) / 2 - 5, ddw + 16, ddh + 10, 6, 6);

                g2d.setColor(p.getColor("DEFAULT_COLOR"));
                g2d.drawString(description, startx + (ww - ddw) / 2, starty + (hh + ddh) / 2);

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasing);
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldTextRendering);
                g2d.setFont(oldFont);
            }

            Stroke s2 = g2d.getStroke();
            g2d.setStroke(new BasicStroke(3));
            g2d.setColor(p.getColor("TITLEBAR_DROP_HIGHLIGHT_COLOR"));
            g2d.drawRect(startx, starty, ww, hh);
            g2d.setStroke(s2);
        }
    }
}
