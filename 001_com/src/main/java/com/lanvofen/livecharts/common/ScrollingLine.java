/*
 * Wraps one component in a horizontal strip that shows only what fits and lets the rest be
 * scrolled sideways, by mouse wheel or by two small arrow buttons at the east edge. The content
 * sits in a JViewport, and each viewport change event calls updateScrollButtons. That method shows
 * the arrows only while the content is wider than the visible area, and enables each arrow only
 * while there is room to move that way. The wheel handler and scrollContent both clamp the new x
 * offset to the content. The arrows paint their own triangles in a color picked to contrast with
 * the inherited background.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ScrollingLine extends JPanel {
    /**
     * The wrapped component. Its current width, compared with the view width, decides whether any
     * scrolling happens and where offsets are clamped.
     */
    protected JComponent content;
    private JViewport viewport;
    private JButton scrollLeftButton;
    private JButton scrollRightButton;
    private JPanel scrollButtonPanel;
    public ScrollingLine(JComponent content) {
        this.content = content;
        setLayout(new BorderLayout());
        setOpaque(false);
        viewport = new JViewport();
        viewport.setOpaque(false);
        viewport.addMouseWheelListener(new MouseWheelListener() {
            @Override()
            public final void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel unit moves five pixels, so a notch reporting 3 units shifts the view
                // by 15, the same step as one arrow click. Negative units scroll left.
                int cmdl = 5 * e.getUnitsToScroll();
                int cw = ScrollingLine.this.content.getWidth();
                Rectangle r = viewport.getViewRect();
                // Scrolls only when the content overflows the view, and the y offset is reset to 0
                // each time.
                if (cw > r.width) {
                    int pos;
                    if ((pos = r.x + cmdl) < 0)
                        pos = 0;
                    else if (pos + r.width >= cw)
                        pos = cw - r.width;
                    viewport.setViewPosition(new Point(pos, 0));
                }
                e.consume();
            }
        });
        // JViewport fires this on changes of view position, view size or extent, so resizes as
        // well as scrolls refresh the arrows.
        viewport.addChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                updateScrollButtons();
            }
        });
        viewport.add(content);
        // Fixed preferred size of 16 by 18 for the east strip holding both arrows. BorderLayout
        // gives it that width only while the strip is visible.
        scrollButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0)) {
            @Override
            public final Dimension getPreferredSize() {
                return new Dimension(16, 18);
            }
        };
        scrollButtonPanel.setOpaque(false);
        LanguageManager lm = LanguageManager.getInstance();
        // add buttons
        scrollLeftButton = new JButton() {
            @Override
            public final Dimension getPreferredSize() {
                // The arrow's height follows the current content height, so the strip lines up
                // with the content row.
                return new Dimension(6, content.getHeight());
            }

            // Draws a left-pointing triangle five pixels wide, centred on half the button height.
            // It has a one-pixel tip at x 1 and widens by two pixels per column to a nine-pixel
            // base at x 5. When enabled it is white on a background GuiUtil.isCloseTo (argument
            // 60) judges close to black, otherwise black. When disabled it is a lighter gray on a
            // gray-like background, otherwise plain gray.
            @Override()
            public final void paint(Graphics g) {
                int h = getHeight() / 2;
                Color c;
                if (isEnabled()) {
                    Color bg = GuiUtil.getInheritedBackground(ScrollingLine.this);
                    if (bg != null && GuiUtil.isCloseTo(Color.black, bg, 60))
                        c = Color.white;
                    else
                        c = Color.black;
                } else {
                    Color bg = GuiUtil.getInheritedBackground(ScrollingLine.this);
                    if (bg != null && GuiUtil.isCloseTo(Color.gray, bg, 60))
                        c = new Color(150, 150, 150);
                    else
                        c = Color.gray;
                }
                g.setColor(c);
                g.drawLine(1, h, 1, h);
                g.drawLine(2, h - 1, 2, h + 1);
                g.drawLine(3, h - 2, 3, h + 2);
                g.drawLine(4, h - 3, 4, h + 3);
                g.drawLine(5, h - 4, 5, h + 4);
            }
        };
        scrollLeftButton.setBorder(null);
        scrollLeftButton.setOpaque(false);
        scrollLeftButton.setFocusable(false);
        scrollLeftButton.setToolTipText(lm.getText("common.tooltip.scrollleft"));
        scrollLeftButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Each click moves the view 15 pixels left, clamped at offset 0.
                ScrollingLine.this.scrollContent(-15);
            }
        });
        scrollRightButton = new JButton() {
            @Override
            public final Dimension getPreferredSize() {
                return new Dimension(6, content.getHeight());
            }

            // Mirror of the left arrow: the tip is at x 5 and the nine-pixel base at x 1, so it
            // points right. The color choice is the same.
            @Override()
            public final void paint(Graphics g) {
                int h = getHeight() / 2;
                Color c;
                if (isEnabled()) {
                    Color bg = GuiUtil.getInheritedBackground(ScrollingLine.this);
                    if (bg != null && GuiUtil.isCloseTo(Color.black, bg, 60))
                        c = Color.white;
                    else
                        c = Color.black;
                } else {
                    Color bg = GuiUtil.getInheritedBackground(ScrollingLine.this);
                    if (bg != null && GuiUtil.isCloseTo(Color.gray, bg, 60))
                        c = new Color(150, 150, 150);
                    else
                        c = Color.gray;
                }
                g.setColor(c);
                g.drawLine(5, h, 5, h);
                g.drawLine(4, h - 1, 4, h + 1);
                g.drawLine(3, h - 2, 3, h + 2);
                g.drawLine(2, h - 3, 2, h + 3);
                g.drawLine(1, h - 4, 1, h + 4);
            }
        };
        scrollRightButton.setBorder(null);
        scrollRightButton.setOpaque(false);
        scrollRightButton.setFocusable(false);
        scrollRightButton.setToolTipText(lm.getText("common.tooltip.scrollright"));
        scrollRightButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                // Moves 15 pixels right, clamped so the view's right edge stops at the content's
                // right edge.
                scrollContent(15);
            }
        });
        scrollButtonPanel.add(scrollLeftButton);
        scrollButtonPanel.add(scrollRightButton);
        // The content takes the centre and the arrows the east edge, so the viewport gets whatever
        // width remains.
        add(viewport, BorderLayout.CENTER);
        add(scrollButtonPanel, BorderLayout.EAST);
    }

    // Shifts the visible part horizontally, keeping it within the content bounds.
    private void scrollContent(int commandLength) {
        int cw = content.getWidth();
        Rectangle r = viewport.getViewRect();
        // Example: content 300 wide, view 100 wide at x 190, step 15 gives 205. Since 205 + 100
        // reaches 300, the offset stops at 200.
        if (cw > r.width) {
            int pos;
            if ((pos = r.x + commandLength) < 0)
                pos = 0;
            else if (pos + r.width >= cw)
                pos = cw - r.width;
            viewport.setViewPosition(new Point(pos, 0));
        }
    }

    /**
     * The arrows appear only while the content is wider than the view. Left is enabled once the
     * view has moved past x 0, and right while the view's right edge is short of the content
     * width. Example: content 300 and view 100 at x 0 give left disabled and right enabled.
     */
    public final void updateScrollButtons() {
        int cw = content.getWidth();
        Rectangle r = viewport.getViewRect();
        boolean visible = cw > r.width;
        boolean wasVisible = scrollButtonPanel.isVisible();
        scrollLeftButton.setVisible(visible);
        scrollRightButton.setVisible(visible);
        if (visible) {
            scrollLeftButton.setEnabled(r.x > 0);
            scrollRightButton.setEnabled(r.x + r.width < cw);
        }
        // Layout is redone only when the strip's visibility actually flips, so the viewport gains
        // or gives up the arrow width without a relayout on every scroll step.
        if (wasVisible != visible) {
            scrollButtonPanel.setVisible(visible);
            validate();
        }
    }

    /**
     * Re-reads both tooltip texts from the language manager, so they can be refreshed after
     * construction.
     */
    public final void updateToolTips() {
        LanguageManager lm = LanguageManager.getInstance();
        if (scrollLeftButton != null)
            scrollLeftButton.setToolTipText(lm.getText("common.tooltip.scrollleft"));
        if (scrollRightButton != null)
            scrollRightButton.setToolTipText(lm.getText("common.tooltip.scrollright"));
    }
}
