/*
 * Draws a tab-like button whose colors follow three states (selected, mouse-over and plain),
 * reading every color from LCProperties keys on each paint. Each constructor ends in initialize,
 * which installs the inner UI delegate and border, plus a mouse listener that toggles mouseOver
 * and repaints. The UI fills a gradient and sets the foreground before the standard button
 * painting. The border then masks the corners and strokes a rounded outline. Both choose their
 * shape and gradient direction from getTabOrientation, and both give selected precedence over
 * mouse-over. setSelected only stores the flag, so callers must repaint for the change to show.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicButtonUI;

public class MonsoonTabButton extends JButton {
    /**
     * Package-visible so the inner border and UI read it directly; the mouse listener and
     * setMouseOver are its only writers.
     */
    boolean mouseOver = false;
    /**
     * Kept apart from the button model's selection; isSelected and setSelected here read and write
     * only this field.
     */
    boolean selected = false;
    /**
     * The optional owner is consulted only for its orientation.
     */
    private AdvancedTabbedPane tabbedPane = null;

    public MonsoonTabButton(String text) {
        super(text);
        initialize();
    }

    public MonsoonTabButton(String text, Icon icon) {
        super(text, icon);
        initialize();
    }

    public MonsoonTabButton(String text, AdvancedTabbedPane tabbedPane) {
        super(text);
        this.tabbedPane = tabbedPane;
        initialize();
    }

    public MonsoonTabButton(String text, Icon icon, AdvancedTabbedPane tabbedPane) {
        super(text, icon);
        this.tabbedPane = tabbedPane;
        initialize();
    }

    /**
     * Replaces the look-and-feel delegate and border with the inner classes, so the background and
     * outline come from LCProperties colors rather than the installed look and feel.
     */
    private void initialize() {
        setUI(new MonsoonTabButtonUI());
        setBorder(new MonsoonTabButtonBorder());
        setFont(GuiUtil.getControlFont());
        addMouseListener(new MouseAdapter() {
            public final void mouseEntered(MouseEvent event) {
                MonsoonTabButton.this.mouseOver = true;
                MonsoonTabButton.this.repaint();
            }

            public final void mouseExited(MouseEvent event) {
                MonsoonTabButton.this.mouseOver = false;
                MonsoonTabButton.this.repaint();
            }
        });
    }

    /**
     * Without an owning tabbed pane, the orientation is vertical.
     */
    int getTabOrientation() {
        if (tabbedPane != null) {
            return tabbedPane.getOrientation();
        } else
            return SwingConstants.VERTICAL;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMouseOver() {
        return mouseOver;
    }

    public void setMouseOver(boolean mouseOver) {
        this.mouseOver = mouseOver;
    }

    /**
     * A border with fixed insets of 3 at the top, 4 at each side and 1 at the bottom, which reads
     * the button's state through the captured outer instance.
     */
    final class MonsoonTabButtonBorder implements Border {
        private MonsoonTabButton button;

        private MonsoonTabButtonBorder() {
            this.button = MonsoonTabButton.this;
        }

        public final Insets getBorderInsets(Component component) {
            return new Insets(3, 4, 1, 4);
        }

        public final boolean isBorderOpaque() {
            return true;
        }

        public final void paintBorder(Component component, Graphics graphics,
                int x, int y, int width, int height) {
            // TAB_BACKGROUND falls back to APPLET_BACKGROUND when unset, so the corner masking
            // always has a color to paint with when either key is defined.
            LCProperties props = LCProperties.getInstance();
            Color fgColor = props.getColor("TAB_BACKGROUND");
            if (fgColor == null) {
                fgColor = props.getColor("APPLET_BACKGROUND");
            }

            Graphics2D g2d = (Graphics2D) graphics;
            MonsoonTabButton button = this.button;
            int tabOrientation = button.getTabOrientation();

            g2d.setColor(fgColor);
            // Swing paints the border after the component, so these 1x2 pixel blocks in the
            // background color cover the corners of the square gradient fill and let the outline
            // below read as rounded.
            g2d.fillRect(0, 0, 1, 2);
            g2d.fillRect(0, height - 2, 1, 2);
            g2d.fillRect(width - 1, 0, 1, 2);
            g2d.fillRect(width - 1, height - 2, 1, 2);

            // For horizontal orientation, one extra pixel next to each top corner is also painted.
            if (tabOrientation == SwingConstants.HORIZONTAL) {
                g2d.drawLine(1, 0, 1, 0);
                g2d.drawLine(width - 2, 0, width - 2, 0);
            }
            // Antialiasing is switched on only after the corner blocks, so those blocks stay
            // sharp-edged and only the outline is smoothed.
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            // The selected state wins over mouse-over, matching the order used by the UI delegate.
            if (this.button.selected) {
                g2d.setColor(props.getColor("WRKSPC_TAB_SEL_BORDER"));
            } else if (this.button.mouseOver) {
                g2d.setColor(props.getColor("WRKSPC_TAB_MO_BORDER"));
            } else {
                g2d.setColor(props.getColor("WRKSPC_TAB_BORDER"));
            }

            // The rectangle is taller than the component, so one end is clipped away. With height
            // 24 and vertical orientation it spans y -12..23, so only the bottom corners show. Otherwise
            // it spans y 0..35, so only the top corners show.
            g2d.drawRoundRect(0,
                    tabOrientation == SwingConstants.VERTICAL ? -12
                            : 0, width - 1, height + 11, 6, 6);
        }
    }

    /**
     * Fills the gradient only for MonsoonTabButton components; any other component goes straight
     * to BasicButtonUI painting.
     */
    class MonsoonTabButtonUI extends BasicButtonUI {
        private MonsoonTabButton button;

        private MonsoonTabButtonUI() {
            this.button = MonsoonTabButton.this;
        }

        /**
         * Worked example with height 24: vertically, BG1 is at y 0 and BG2 at y 23; otherwise the
         * gradient runs from BG2 at y 1 to BG1 at y 24, so rows 0 and 1 are both pure BG2 and the
         * last row (23) stops just short of BG1.
         */
        public void paint(Graphics graphics, JComponent component) {
            if (component instanceof MonsoonTabButton) {
                LCProperties props = LCProperties.getInstance();

                int width = component.getWidth();
                int height = component.getHeight();
                GradientPaint gp = null;
                MonsoonTabButton button = this.button;

                int tabOrientation = button.getTabOrientation();
                Graphics2D g2d = (Graphics2D) graphics;

                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
                // For vertical orientation the gradient runs from BG1 at the top to BG2 at the bottom.
                // Other orientations reverse it.
                if (this.button.selected) {
                    if (tabOrientation == SwingConstants.VERTICAL) {
                        gp = new GradientPaint(0, 0, props
                                .getColor("WRKSPC_TAB_SEL_BG1"), 0, height - 1,
                                props.getColor("WRKSPC_TAB_SEL_BG2"), false);
                    } else {
                        gp = new GradientPaint(0, 1, props
                                .getColor("WRKSPC_TAB_SEL_BG2"), 0, height,
                                props.getColor("WRKSPC_TAB_SEL_BG1"), false);
                    }

                    // The foreground is set during paint so that the text drawn by super.paint
                    // uses the state's color; JComponent.setForeground fires a repaint only when
                    // the color actually changes.
                    this.button.setForeground(props
                            .getColor("WRKSPC_TAB_SEL_FG"));
                } else if (this.button.mouseOver) {
                    if (tabOrientation == SwingConstants.VERTICAL) {
                        gp = new GradientPaint(0, 0, props
                                .getColor("WRKSPC_TAB_MO_BG1"), 0, height - 1,
                                props.getColor("WRKSPC_TAB_MO_BG2"), false);
                    } else {
                        gp = new GradientPaint(0, 1, props
                                .getColor("WRKSPC_TAB_MO_BG2"), 0, height,
                                props.getColor("WRKSPC_TAB_MO_BG1"), false);
                    }

                    this.button
                            .setForeground(props.getColor("WRKSPC_TAB_MO_FG"));
                } else {
                    if (tabOrientation == SwingConstants.VERTICAL) {
                        gp = new GradientPaint(0, 0, props
                                .getColor("WRKSPC_TAB_BG1"), 0, height - 1,
                                props.getColor("WRKSPC_TAB_BG2"), false);
                    } else {
                        gp = new GradientPaint(0, 1, props
                                .getColor("WRKSPC_TAB_BG2"), 0, height,
                                props.getColor("WRKSPC_TAB_BG1"), false);
                    }

                    this.button
                            .setForeground(props.getColor("WRKSPC_TAB_FG"));
                }

                g2d.setPaint(gp);
                g2d.fillRect(0, 0, width, height);
                // Antialiasing is turned off again because the same Graphics is passed to
                // super.paint for the text and icon.
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_OFF);
            }

            // Runs for every component, so the text and icon are drawn over the gradient.
            super.paint(graphics, component);
        }

    }

}
