/*
 * Positions a three-part split from a stored fraction, the left side's share of the space left
 * after the bar's preferred thickness. The fraction comes from the weights on the first layout,
 * and from the bar's position whenever that differs from where the previous layout put it.
 * Otherwise it stays the same, so a resize of the parent scales both sides. activeSplitter is
 * static and so one value is seen by every instance.
 */
package com.lanvofen.livecharts.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out a container of [left, SplitterBar, right] side by side (HORIZONTAL) or one above the
 * other (VERTICAL). The first layout shares the space by the weights the sides were added with
 * (the constraint is the weight as a string, as SplitterBar.layoutComponents adds them); after
 * that the bar's own position decides, and on a resize the sides keep their proportion. A hidden
 * side gets no space. A container with one component gives it all the space.
 */
public class SplitterLayout implements LayoutManager2 {

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    /**
     * The bar being dragged; while set, other bars ignore drags and hover changes.
     */
    public static SplitterBar activeSplitter = null;

    private final int orientation;

    /**
     * Weights keyed by side component; a side with no entry counts as 1.
     */
    private final Map weights = new HashMap();

    /**
     * Share of the left side in the space of both sides, once laid out; -1 before.
     */
    private double fraction = -1;

    /**
     * Bar position (along the split axis, inside the insets) the last layout set.
     */
    private int lastBarPos = Integer.MIN_VALUE;

    public SplitterLayout(int orientation) {
        // Any value other than HORIZONTAL becomes VERTICAL.
        this.orientation = orientation == HORIZONTAL ? HORIZONTAL : VERTICAL;
    }

    public int getOrientation() {
        return orientation;
    }

    private boolean isHorizontal() {
        return orientation == HORIZONTAL;
    }

    public void addLayoutComponent(String name, Component comp) {
        // The bar takes this layout's orientation at once; only other components get weights.
        if (comp instanceof SplitterBar) {
            ((SplitterBar) comp).setOrientation(orientation);
        } else if (name != null) {
            try {
                // Weights below 1 become 1, so "0" and "-3" both give 1 and the weight sum in
                // layoutContainer is never zero.
                weights.put(comp, Integer.valueOf(Math.max(1, Integer.parseInt(name.trim()))));
            } catch (NumberFormatException e) {
                // not a weight: the side keeps weight 1
            }
        }
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        // A constraint that is not a String counts as no weight.
        addLayoutComponent(constraints instanceof String ? (String) constraints : null, comp);
    }

    public void removeLayoutComponent(Component comp) {
        weights.remove(comp);
    }

    private int weightOf(Component comp) {
        Integer w = (Integer) weights.get(comp);
        return w == null ? 1 : w.intValue();
    }

    private int along(Dimension d) {
        return isHorizontal() ? d.width : d.height;
    }

    private int across(Dimension d) {
        return isHorizontal() ? d.height : d.width;
    }

    private Dimension size(int along, int across, Insets in) {
        return isHorizontal() ? new Dimension(along + in.left + in.right, across + in.top + in.bottom)
            : new Dimension(across + in.left + in.right, along + in.top + in.bottom);
    }

    /**
     * Sizes add up along the split axis and take the maximum across it: horizontal sides 200 and
     * 300 wide with a bar 5 wide give 505 plus the insets.
     */
    private Dimension sum(Container parent, boolean preferred) {
        int along = 0, across = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            if (!c.isVisible())
                continue;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            along += along(d);
            across = Math.max(across, across(d));
        }
        return size(along, across, parent.getInsets());
    }

    public Dimension preferredLayoutSize(Container parent) {
        return sum(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return sum(parent, false);
    }

    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }

    private void place(Component c, Insets in, int pos, int length, int across) {
        if (isHorizontal())
            c.setBounds(in.left + pos, in.top, length, across);
        else
            c.setBounds(in.left, in.top + pos, across, length);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int total = isHorizontal() ? parent.getWidth() - in.left - in.right : parent.getHeight() - in.top - in.bottom;
        int across = isHorizontal() ? parent.getHeight() - in.top - in.bottom : parent.getWidth() - in.left - in.right;
        int count = parent.getComponentCount();
        // Anything but [side, SplitterBar, side] is stacked: each component gets the whole area,
        // so a single component fills it.
        if (count != 3 || !(parent.getComponent(1) instanceof SplitterBar)) {
            for (int i = 0; i < count; i++)
                place(parent.getComponent(i), in, 0, Math.max(0, total), Math.max(0, across));
            return;
        }
        Component left = parent.getComponent(0);
        SplitterBar bar = (SplitterBar) parent.getComponent(1);
        Component right = parent.getComponent(2);
        bar.setOrientation(orientation);

        // The bar keeps its preferred thickness unless the area is smaller; the sides share what
        // remains.
        int barSize = Math.min(Math.max(0, total), along(bar.getPreferredSize()));
        int space = Math.max(0, total - barSize);
        int leftSize;
        if (!left.isVisible()) {
            leftSize = 0;
        } else if (!right.isVisible()) {
            leftSize = space;
        } else {
            // Bar position relative to the insets, to compare with where the last layout put it.
            int barPos = isHorizontal() ? bar.getX() - in.left : bar.getY() - in.top;
            if (fraction < 0) {
                int lw = weightOf(left), rw = weightOf(right);
                // First layout with both sides visible: weights 2 and 1 give a fraction of 2/3.
                fraction = (double) lw / (lw + rw);
            } else if (barPos != lastBarPos && space > 0) {
                // The bar was moved (dragged or set by the splitter itself).
                fraction = Math.max(0.0, Math.min(1.0, (double) barPos / space));
            }
            // A fraction of 0.4 and a space of 495 give the left side 198 and the right side 297.
            leftSize = (int) Math.round(fraction * space);
        }
        place(left, in, 0, leftSize, Math.max(0, across));
        place(bar, in, leftSize, barSize, Math.max(0, across));
        place(right, in, leftSize + barSize, space - leftSize, Math.max(0, across));
        // Lets the next layout detect a bar moved by something else; with a hidden side this
        // records 0 or space and leaves fraction untouched.
        lastBarPos = leftSize;
    }
}
