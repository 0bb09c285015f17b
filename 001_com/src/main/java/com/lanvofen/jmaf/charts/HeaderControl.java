/*
 * Lays out and draws a single row of header cells, dropping low-priority cells when the row does
 * not fit. refresh places the cells on screen within the parent's width. render draws them again
 * through a rendering context within that context's width. Both use findPriorityThreshold, which
 * raises the minimum priority until the summed compact widths fit. The row is framed by a 1-pixel
 * border, with a 1-pixel divider after each cell.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for HeaderCell(s).
 * Properly handles layout according to priority set on each HeaderCell
 *
 * HeaderCells are placed inside ChameleonPanelUnderlay
 *
 * IMPORTANT: Components that are not HeaderCells are ignored by rendering and layout
 */
public final class HeaderControl extends ChameleonPanel {
    /**
     * When it is null, mouse moves forward no cursor updates; otherwise getLayer() is called on it
     * directly.
     */
    LayerObject layerObject;

    public HeaderControl(LayerObject layerObject) {
        this();
        this.layerObject = layerObject;
    }

    public HeaderControl() {
        super();
        Cursor c = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        setCursor(c);
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public final void mouseMoved(MouseEvent e) {
                if (layerObject != null) {
                    LayerGroup layerGroup = layerObject.getLayer().getLayerGroup();
                    if (layerGroup != null) {
                        Rectangle r = getBounds();
                        // Event coordinates are relative to this control; adding the bounds origin
                        // turns them into parent coordinates for the layer group.
                        layerGroup.updateCursor(r.x + e.getX(), r.y + e.getY());
                    }
                }
            }
        });
    }

    @Override
    public final void paint(Graphics g) {
        // The whole area is filled with the foreground colour, so the border and the 1-pixel gaps
        // that refresh leaves between cells show as lines around cells that paint their own
        // background.
        g.setColor(getForeground());
        Dimension sz = getSize();
        g.fillRect(0, 0, sz.width, sz.height);
    }

    public final void render(RenderingContext rc) {
        Graphics g = rc.getGraphics();
        int papw = rc.getSize().width;
        FontMetrics fm = g.getFontMetrics();
        boolean printing = rc.isPrinting();
        boolean printFriendly = printing && rc.isPrinterFriendly();

        Dimension sz = computeSize(fm);
        int minPriority = Integer.MIN_VALUE;
        // The threshold applies even when the width exactly equals the target width. The width is
        // then recomputed from compact widths, so the frame matches the narrower row.
        if (sz.width >= papw) {
            // Render only labels with high enough priority
            minPriority = findPriorityThreshold(papw, fm);
            sz.width = computeSizeForPriority(minPriority, fm).width;
        }

        Color bgColor = printFriendly ? PrintUtils.white : getBackground();
        Color borderColor = printFriendly ? PrintUtils.black : getForeground();
        // Draw background rectangle
        g.setColor(bgColor);
        g.fillRect(0, 0, sz.width, sz.height);
        g.setColor(borderColor);
        // drawRect covers width + 1 by height + 1 pixels, one more than the fillRect above.
        g.drawRect(0, 0, sz.width, sz.height);

        // Now render each cell, selecting only labels with priority
        List<HeaderCell> list = new ArrayList<HeaderCell>();
        // last is the cell of the final component regardless of priority, or null if that
        // component is not a cell. The closing divider is therefore skipped only when that final
        // cell is itself rendered.
        HeaderCell last = null;
        for(int i = 0; i < getComponentCount(); i++) {
            HeaderCell hcell = getHeaderCell(i);
            last = hcell;
            if (hcell != null && hcell.getPriority() >= minPriority) {
                list.add(hcell);
            }
        }

        // x starts at 1 for the left border and advances by the cell width plus 1 for each
        // divider.
        int x = 1;
        for(HeaderCell hcell: list) {
            // y comes from the screen bounds that refresh set, normally 1.
            int y = hcell.getBounds().y;
            int w = hcell.getFullWidth(fm);
            int h = hcell.getHeight(fm);
            // The translation gives each cell its own origin; undoing it afterwards keeps later
            // cells from being offset cumulatively.
            g.translate(x, y);
            // Each cell gets a context sized to itself, so its getSize() is w by h rather than the
            // whole header.
            hcell.render(new BaseRenderingContext(rc.getGraphics(), new Dimension(w, h), rc.isPrinting(), rc.isPrinterFriendly()));
            // Draw the end of the ribbon
            if (last != hcell) {
                g.setColor(borderColor);
                g.drawLine(w, 0, w, h);
            }
            g.translate(-x, -y);
            x = x + w + 1;
        }
    }

    public final Dimension getNeededSize() {
        FontMetrics fm = getFontMetrics2(getFont());
        return computeSize(fm);
    }

    /**
     * Gives the full, unfiltered size. Example: two cells with full widths 40 and 60 and heights
     * 12 and 14 give a width of 1 + 41 + 61 = 103 and a height of 14 + 2 = 16.
     */
    public final Dimension computeSize(FontMetrics fm) {
        // Calculate the width
        int w = 1, h = 0;
        int ncomps = getComponentCount();
        for(int i = 0; i < ncomps; i++) {
            HeaderCell hcell = getHeaderCell(i);
            if (hcell != null) {
                w = w + hcell.getFullWidth(fm) + 1;
                // Calculate height
                h = Math.max(h, hcell.getHeight(fm));
            }
        }
        // With no cells, or with every cell reporting height 0, a 14-pixel row is assumed, making
        // the size 1 by 16.
        if (h == 0) {
            h = 14;
        }
        return new Dimension(w, h + 2);
    }

    @Override
    public final void refresh() {
        super.refresh();

        // Without a parent there is no width to fit into, so only the base refresh runs.
        if (getParent() == null) {
            return;
        }
        int ncomps = getComponentCount();
        int pw = getParent().getSize().width;
        FontMetrics fm = getFontMetrics2(getFont());
        int minPriority = findPriorityThreshold(pw, fm);
        // Now layout (variable)
        Dimension sz = computeSizeForPriority(minPriority, fm);

        int x = 1;
        for(int i = 0; i < ncomps; i++) {
            HeaderCell hcell = getHeaderCell(i);
            if (hcell != null) {
                int priority = hcell.getPriority();
                if (priority >= minPriority) {
                    int nw = hcell.getNeededWidth();
                    // Visible cells sit at y = 1 with the row's height and their needed width,
                    // while the row's own width is summed from compact widths.
                    hcell.setBounds2(x, 1, nw, sz.height);
                    x = x + nw + 1;
                    hcell.setVisible(true);
                } else {
                    hcell.setVisible(false);
                }
            }
        }
        // The two extra pixels are the top and bottom border. When no cell passes the threshold,
        // the height is 0 and the control becomes 2 pixels tall.
        setSize(sz.width, sz.height + 2);
    }

    /**
     * Starts at the lowest priority and raises it by one until the compact width is strictly less
     * than papw. If even max does not fit, max is returned anyway. Example: priorities 1, 2 and 3
     * with a compact width of 50 each give 154 at priority 1; with papw 120 that does not fit,
     * while priority 2 gives 103 and is returned. With no cells, min stays Integer.MAX_VALUE, the
     * loop does not run, and that value is returned. The loop makes max - min passes over the
     * children.
     */
    private int findPriorityThreshold(int papw, FontMetrics fm) {
        int ncomps = getComponentCount();

        // Find the min/max priority, and select range of priorities
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for(int i = 0; i < ncomps; i++) {
            HeaderCell hcell = getHeaderCell(i);
            if (hcell != null) {
                int priority = hcell.getPriority();
                min = Math.min(min, priority);
                max = Math.max(max, priority);
            }
        }
        if (Debug.assertsEnabled) {
            Debug.assertTrue(ncomps == 0 || (min <= max));
        }
        // Now find a boundary: range [ minPriority, max ]
        int minPriority = min;
        while (minPriority < max) {
            Dimension sz = computeSizeForPriority(minPriority, fm);
            int w = sz.width;
            if (w < papw) {
                break;
            }
            minPriority++;
        }
        return minPriority;
    }

    /**
     * Sums 1 plus each passing cell's compact width plus 1, and keeps the tallest height. Unlike
     * computeSize, it leaves the height at 0 when no cell passes.
     */
    private Dimension computeSizeForPriority(int minPriority, FontMetrics fm) {
        int ncomps = getComponentCount();
        Dimension sz = new Dimension(1, 0);

        for(int i = 0; i < ncomps; i++) {
            HeaderCell hcell = getHeaderCell(i);
            if (hcell != null) {
                int priority = hcell.getPriority();
                if (priority >= minPriority) {
                    sz.width += hcell.getCompactWidth(fm) + 1;
                    // Calculate height
                    int h = hcell.getHeight(fm);
                    if (h > sz.height) {
                        sz.height = h;
                    }
                }
            }
        }
        return sz;
    }


    @Override
    public final void setBounds2(int x, int y, int width, int height) {
        super.setBounds2(x, y, width, height);
    }

    @Override
    public final void setLocation(int x, int y) {
        super.setLocation(x, y);
    }

    // Ensure every component inside has same foreground
    public final void setHeaderComponentsForegroundColor(Color bgColor) {
        // Applies to every child component, not only header cells.
        for(int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setForeground(bgColor);
        }
    }

    public final void setHeaderComponentsFont(Font font) {
        for(int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setFont(font);
        }
    }

    /**
     * Adds a cell and lays the cells out again.
     */
    public final void addCell(HeaderCell cell) {
        // Refreshing straight away includes the new cell in the priority layout and resizes the
        // control.
        addPanel(cell);
        refresh();
    }

    /**
     * Removes a cell and lays the remaining cells out again.
     */
    public final void removeCell(HeaderCell cell) {
        removePanel(cell);
        refresh();
    }

    /**
     * Repaints every cell, after their colours or fonts changed.
     */
    public final void repaintHeaderComponents() {
        for(int i = 0; i < getComponentCount(); i++) {
            // Each child is repainted directly, and then this control is repainted through
            // repaint2.
            getComponent(i).repaint();
        }
        repaint2();
    }

    public final void refreshCells() {
        for(int i = 0; i < getComponentCount(); i++) {
            HeaderCell hcell = getHeaderCell(i);
            if (hcell != null) {
                hcell.refresh2();
            }
        }
    }

    public final void setLayerObject(LayerObject layerObject) {
        this.layerObject = layerObject;
    }

    public final LayerObject getLayerObject() {
        return layerObject;
    }

    /**
     * Children are underlays that wrap the panels. Null marks a child that is not a header cell,
     * and every caller skips it.
     */
    private HeaderCell getHeaderCell(int i) {
        Component comp = getComponent(i);
        if (!(comp instanceof ChameleonPanelUnderlay)) {
            return null;
        }
        ChameleonPanelUnderlay cpu = (ChameleonPanelUnderlay) comp;
        ChameleonPanel cp = cpu.getChameleonPanel();
        if (!(cp instanceof HeaderCell)) {
            return null;
        }
        return (HeaderCell) cp;
    }
}
