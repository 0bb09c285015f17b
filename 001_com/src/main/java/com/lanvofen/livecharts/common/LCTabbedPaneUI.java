/*
 * Paints tabs with colours from the LCProperties theme instead of the look-and-feel.
 * installDefaults maps theme keys onto the Basic delegate's highlight, shadow and focus colours.
 * paint compares the dialog background with the last one seen and reinstalls those defaults when
 * the theme changed. paintContentBorder fills the content area and draws its edges, leaving the
 * top edge open under the selected tab. The tab background and border methods draw each tab, with
 * a gradient when tabs sit on top.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

class LCTabbedPaneUI extends BasicTabbedPaneUI
{
    /**
     * Last dialog background seen; paint compares against it to detect a theme switch.
     */
    private Color dialogBackground = LCProperties.getInstance().getColor("UI_DIALOG_BG");
    /**
     * Selected-tab colour and last fallback for the content fill; null until installDefaults runs.
     */
    private Color selectedBackground;
    /**
     * When true, paintContentBorder extends the content rectangle back over the tab area insets.
     */
    private boolean tabsOverlapBorder;
    private boolean contentOpaque = true;

    /**
     * Runs when the UI is installed and again from paint after a theme change, so every colour is
     * re-read each time; dark shadow and focus use the dialog background so they blend into it.
     */
    protected void installDefaults()
    {
        super.installDefaults();

        dialogBackground = LCProperties.getInstance().getColor("UI_DIALOG_BG");
        tabPane.setBackground(dialogBackground);
        tabPane.setForeground(LCProperties.getInstance().getColor("UI_FG"));
        highlight = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        lightHighlight = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        shadow = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        darkShadow = LCProperties.getInstance().getColor("UI_DIALOG_BG");
        focus = LCProperties.getInstance().getColor("UI_DIALOG_BG");
        selectedBackground = LCProperties.getInstance().getColor("UI_DIALOG_BG");

        // Determine whether the border overlaps the tabs
        tabsOverlapBorder = UIManager.getBoolean("TabbedPane.tabsOverlapBorder");

        // Determine whether tab content area should be opaque
        contentOpaque = UIManager.getBoolean("TabbedPane.contentOpaque");
    }

    /**
     * A runtime theme change shows on the next repaint without replacing the UI, because a changed
     * UI_DIALOG_BG triggers installDefaults first.
     */
    public void paint(Graphics g, JComponent c)
    {
        Color newDialogBackground = LCProperties.getInstance().getColor("UI_DIALOG_BG");
        if (!newDialogBackground.equals(dialogBackground))
            installDefaults();
        dialogBackground = newDialogBackground;

        super.paint(g, c);
    }

    /**
     * Removes the tab area from the pane's inner bounds on the side the tabs occupy, then fills
     * and outlines what remains.
     */
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex)
    {
        int width = tabPane.getWidth();
        int height = tabPane.getHeight();
        Insets insets = tabPane.getInsets();
        Insets tabAreaInsets = getTabAreaInsets(tabPlacement);

        int x = insets.left;
        int y = insets.top;
        int w = width - insets.right - insets.left;
        int h = height - insets.top - insets.bottom;
        // Example for TOP with zero insets, a 200-pixel pane and a 24-pixel tab area: y becomes 24
        // and h 176; with overlapping tabs and a tab-area bottom inset of 2, y is 22 and h 178.
        switch(tabPlacement)
        {
        case LEFT:
            x += calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
            if (tabsOverlapBorder)
                x -= tabAreaInsets.right;
            w -= (x - insets.left);
            break;
        case RIGHT:
            w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
            if (tabsOverlapBorder)
                w += tabAreaInsets.left;
            break;
        case BOTTOM:
            h -= calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
            if (tabsOverlapBorder)
                h += tabAreaInsets.top;
            break;
        case TOP:
        default:
            y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
            if (tabsOverlapBorder)
                y -= tabAreaInsets.bottom;
            h -= (y - insets.top);
        }

        // Fill prefers the theme dialog background, then the pane background if selectedBackground
        // is null, otherwise selectedBackground.
        if (contentOpaque || tabPane.isOpaque())
        {
            Color color = LCProperties.getInstance().getColor("UI_DIALOG_BG");
            if (color != null)
                g.setColor(color);
            else if (selectedBackground == null)
                g.setColor(tabPane.getBackground());
            else
                g.setColor(selectedBackground);

            g.fillRect(x, y, w, h);
        }
        // Only the top edge is overridden below; the other edges come from BasicTabbedPaneUI with
        // the colours set in installDefaults.
        paintContentBorderTopEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        paintContentBorderLeftEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        paintContentBorderBottomEdge(g, tabPlacement, selectedIndex, x, y, w, h);
        paintContentBorderRightEdge(g, tabPlacement, selectedIndex, x, y, w, h);
    }

    /**
     * Any direction besides the four compass constants raises IllegalArgumentException.
     */
    protected JButton createScrollButton(int direction)
    {
        if (direction != SOUTH && direction != NORTH &&
                direction != EAST && direction != WEST)
        {
            throw new IllegalArgumentException("Direction must be one of: "
                    + "SOUTH, NORTH, EAST or WEST");
        }

        return new ScrollableTabButton(direction);
    }

    /**
     * Side and bottom placements fill a flat rectangle inset to stay inside the border lines; top
     * placement ignores the colour set here and paints a theme gradient.
     */
    protected void paintTabBackground(Graphics g, int tabPlacement,
            int tabIndex, int x, int y, int w, int h, boolean isSelected)
    {
        g.setColor(isSelected &&
                selectedBackground != null ? selectedBackground :
                tabPane.getBackgroundAt(tabIndex));
        switch(tabPlacement)
        {
        case LEFT:
            g.fillRect(x + 1, y + 1, w - 1, h - 3);
            break;
        case RIGHT:
            g.fillRect(x, y + 1, w - 2, h - 3);
            break;
        case BOTTOM:
            g.fillRect(x + 1, y, w - 3, h - 1);
            break;
        case TOP:
        default:
        {
            LCProperties properties = LCProperties.getInstance();
            Color dialogBackground = properties.getColor("UI_DIALOG_BG");
            // Selected tabs start from the background darkened by 15, weights 0.5 and 0.5;
            // unselected tabs use the background brightened by 12, ending in the plain background
            // over the last 0.25.
            if (isSelected)
            {
                GuiUtil.fillMultiGradient((Graphics2D) g, x + 1, y + 1, w - 3, h - 1,
                        new GuiUtil.MultiGradientInfo(GuiUtil.darken(dialogBackground, 15), dialogBackground, 0.5f),
                        new GuiUtil.MultiGradientInfo(dialogBackground, dialogBackground, 0.5f));
            }
            else
            {
                Color lightBackground = GuiUtil.brighten(dialogBackground, 12);
                GuiUtil.fillMultiGradient((Graphics2D) g, x + 1, y + 1, w - 3, h - 1,
                        new GuiUtil.MultiGradientInfo(lightBackground, lightBackground, 0.75f),
                        new GuiUtil.MultiGradientInfo(lightBackground, dialogBackground, 0.25f));
            }
        }
        }
    }

    /**
     * Selected tabs are outlined in the border colour, others in the dialog background darkened by
     * 40; side and bottom placements switch to shadow and darkShadow for lower and outer lines.
     */
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
            int x, int y, int w, int h, boolean isSelected)
    {
        LCProperties properties = LCProperties.getInstance();
        g.setColor(isSelected ? properties.getColor("CONTROLS_BORDER_COLOR") : GuiUtil.darken(properties.getColor("UI_DIALOG_BG"), 40));
        switch(tabPlacement)
        {
        case LEFT:
            // Left
            g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
            g.drawLine(x, y + 2, x, y + h - 3);
            g.drawLine(x + 1, y + 1, x + 1, y + 1);
            // Top
            g.drawLine(x + 2, y, x + w - 1, y);
            // Bottom
            g.setColor(shadow);
            g.drawLine(x + 2, y + h - 2, x + w - 1, y + h - 2);
            g.setColor(darkShadow);
            g.drawLine(x + 2, y + h - 1, x + w - 1, y + h - 1);
            break;
        case BOTTOM:
            // Left
            g.drawLine(x, y, x, y + h - 3);
            g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
            // Bottom
            g.setColor(shadow);
            g.drawLine(x + 2, y + h - 2, x + w - 3, y + h - 2);
            // Inner shadow
            g.drawLine(x + w - 2, y, x + w - 2, y + h - 3);
            // Bottom
            g.setColor(darkShadow);
            g.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
            g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
            // Outer shadow
            g.drawLine(x + w - 1, y, x + w - 1, y + h - 3);
            break;
        case RIGHT:
            // Top
            g.drawLine(x, y, x + w - 3, y);
            // Bottom
            g.setColor(shadow);
            g.drawLine(x, y + h - 2, x + w - 3, y + h - 2);
            // Inner shadow
            g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 3);
            // Corners
            g.setColor(darkShadow);
            g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
            g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
            // Outer shadow
            g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
            g.drawLine(x, y + h - 1, x + w - 3, y + h - 1);
            break;
        // No bottom line is drawn, so the top tab joins the content area; the left line runs two
        // pixels below the tab's bottom row.
        case TOP:
        default:
            // Left
            g.drawLine(x, y, x, y + h + 1);
            // Top
            g.drawLine(x + 1, y, x + w - 3, y);
            // Right
            g.drawLine(x + w - 2, y, x + w - 2, y + h);
        }
    }

    /**
     * getTabBounds writes into the shared calcRect, so selRect holds only until the next call that
     * reuses it.
     */
    protected void paintContentBorderTopEdge(Graphics g, int tabPlacement,
            int selectedIndex, int x, int y, int w, int h)
    {
        Rectangle selRect = (selectedIndex < 0) ? null : getTabBounds(selectedIndex, calcRect);
        // Draw unbroken line if tabs are not on TOP, OR
        // selected tab is not in run adjacent to content, OR
        // selected tab is not visible (SCROLL_TAB_LAYOUT)
        g.setColor(lightHighlight);
        // The line stays whole when tabs are not on top, nothing is selected, the selected tab
        // ends more than a pixel above the content, or its left edge lies outside the content
        // width. With content y 24, a tab at y 0 of height 24 gives 25, so the gap is drawn;
        // height 22 gives 23 and the line stays whole.
        if (tabPlacement != TOP || selectedIndex < 0 || (selRect.y + selRect.height + 1 < y) || (selRect.x < x) || (selRect.x > x + w))
            g.drawLine(x, y, x + w - 2, y);
        else
        {
            g.drawLine(x, y, selRect.x, y);
            // If the tab ends before the right corner the line resumes two pixels inside its right
            // edge; otherwise only the corner pixel is drawn, in shadow.
            if (selRect.x + selRect.width < x + w - 2)
                g.drawLine(selRect.x + selRect.width - 2, y, x + w - 2, y);
            else
            {
                g.setColor(shadow);
                g.drawLine(x + w - 2, y, x + w - 2, y);
            }
        }
    }

    /**
     * Scroll arrow with the dialog colour as background and the edit border colour for its other
     * three colours; UIResource marks it as installed by the UI delegate.
     */
    final class ScrollableTabButton extends BasicArrowButton implements SwingConstants, UIResource
    {
        public ScrollableTabButton(int direction)
        {
            super(direction, LCProperties.getInstance().getColor("UI_DIALOG_BG"), LCProperties.getInstance().getColor("UI_EDITBORDER"),
                    LCProperties.getInstance().getColor("UI_EDITBORDER"), LCProperties.getInstance().getColor("UI_EDITBORDER"));
        }
    }

}
