package com.lanvofen.jmaf.charts;

import com.lanvofen.util.awt.ChameleonPanel;

import java.awt.FontMetrics;
import java.awt.event.MouseMotionListener;
import java.awt.Graphics;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;

import javax.swing.JComponent;

/**
 *
 * Component with following responsibilities:
 * -  return priority for the layout logic
 * -  return widths and height for the layout
 */
public abstract class HeaderCell extends ChameleonPanel implements DragGestureListener {
    private int priority = 1;
    private boolean selected = false;

    protected HeaderCell() {
        super();
    }

    public abstract LayerObject getLayerObject();

    public void refresh2() {
    }

    /**
     * HeaderControl uses the needed width for on-screen bounds and the compact width to decide
     * which cells fit. It uses the full width when rendering and in computeSize.
     */
    public abstract int getNeededWidth();

    public abstract int getNeededHeight();

    public abstract int getCompactWidth(FontMetrics fm);

    public abstract int getHeight(FontMetrics fm);

    public abstract int getActualWidth();

    public abstract int getFullWidth(FontMetrics fm);

    /**
     * Returns null if the cell has no layer object, layer or layer group.
     */
    public ChartSpace getChartSpace() {
        LayerObject lo = getLayerObject();
        if (lo == null) {
            return null;
        }
        Layer layer = lo.getLayer();
        if (layer == null) {
            return null;
        }
        LayerGroup layerGroup = layer.getLayerGroup();
        if (layerGroup == null) {
            return null;
        }
        return layerGroup.getChartSpace();
    }

    public Layer getLayer() {
        LayerObject layerObject = getLayerObject();
        if (layerObject == null) {
            return null;
        }
        return layerObject.getLayer();
    }

    public void render(RenderingContext rc) {
    }

    /**
     * Paints what every cell has on screen, its background; subclasses paint their content over
     * it.
     */
    public void paintCell(Graphics g) {
        paintBackground(g);
    }

    @Override
    public void paint(Graphics g) {
        paintCell(g);
    }

    /**
     * Mouse movement over the cell itself (the cell is a component of its own).
     */
    public final void addCellMouseMotionListener(MouseMotionListener listener) {
        addMouseMotionListener(listener);
    }

    /**
     * Will repaint2 if automatic repainting is not disabled in ChartSpace
     */
    @Override
    public final void repaint2() {
        // A detached cell has no chart space and so is never repainted here.
        ChartSpace cs = getChartSpace();
        if (cs == null) {
            return;
        }
        if (cs.getAutoRepaint() == true) {
            super.repaint2();
        }
        // If automatic repainting is turned off, do nothing
    }

    /**
     * Is this label important? Cells with higher priority stay visible when space is short.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Is this label important? Cells with higher priority stay visible when space is short.
     */
    public void setPriority(int priority) {
        this.priority = priority;
        // Refresh the layout
        if (getParent() != null) {
            // Revalidating the parent lays the cells out again with the new priority.
            getParent().validate();
        }
    }

    public void setToolTipText(String toolTipText) {
        // The tooltip is dropped when the real panel is not a JComponent.
        if (getRealPanel() instanceof JComponent) {
            JComponent jc = (JComponent) getRealPanel();
            jc.setToolTipText(toolTipText);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public final void select() {
        // Repaints only on an actual change of state.
        if (selected == false) {
            selected = true;
            repaint2();
        }
    }

    public final void deselect() {
        if (selected == true) {
            selected = false;
            repaint2();
        }
    }

    public void dragGestureRecognized(DragGestureEvent dge) {
    }
}
