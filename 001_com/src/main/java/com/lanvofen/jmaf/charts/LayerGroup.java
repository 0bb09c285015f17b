package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.study.StudyLayerObject;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.BarWidthCalculator;
import com.lanvofen.livecharts.ui.LCLineStroke;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;
import com.lanvofen.util.awt.Offscreenable;
import com.lanvofen.util.awt.ThickLine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JComponent;

/**
 * A grouping of layers for display in a chart space.  The layer group is
 * the container for a set of layers, along with a set of styles and markings
 * that pertain to the interrelation between the layers in the group.
 */
public class LayerGroup extends ChameleonPanel
        implements Selectable, FocusListener, MouseListener,
                MouseMotionListener
{
    private static final Logger logger = Logger.getLogger(LayerGroup.class);

    // Set while the tracking cursor is being painted, so that the regular
    // content of the layer group is skipped.
    private boolean painting = false;
    private boolean trackingLineDRawn = false;
    private boolean trackingSuppressed = false;

    private MouseAdapter mouseAdapter;
    /**
     * Paint order: layers are drawn from first to last, so the last entry is the topmost layer. It
     * is also the layer whose scales drive the grid, the overlay and cursor tracking.
     */
    private FastVector layers = new FastVector();
    /**
     * Parallel to layers: entry i is the insertion index of the layer at position i of layers.
     * Because removeLayer renumbers, the values are always a permutation of 0..n-1. For example,
     * after adding A, B, C and moving A to the top, layers is [B, C, A] and layerOrder is [1, 2,
     * 0].
     */
    private FastVector layerOrder = new FastVector();
    private FastVector verticalScales = new FastVector();
    private FastVector listeners = new FastVector();
    private ChartSpace chartSpace;

    /** The style used to draw the grid lines for this layer group. */
    private LCLineStroke gridStroke = new LCLineStroke("1, 0");

    /** The color used to draw the grid lines for this layer group. */
    private Color gridColor = new Color(220, 220, 220);

    /** The color of the data bar displayed in the layer. */
    private Color dataBarColor = Color.lightGray;

    /** The color ordinarily used to highlight the layer group. */
    private Color highlightColor = Color.yellow;

    // The header panel holding the study cells of the layer group.
    private HeaderControl studyHeader;
    private boolean symbolHeadersDisplayed = true;
    private boolean studyHeadersDisplayed = true;
    private boolean horizontalGridDisplayed = true;
    private boolean verticalGridDisplayed = true;
    private FastVector symbolHeaders = new FastVector();
    private FastVector studyCells = new FastVector();

    /**
     * Default constructor.
     */
    public LayerGroup()
    {
        // The group registers itself for mouse and mouse-motion events, so that cursor tracking
        // follows the pointer.
        addMouseListener2((MouseListener) this);
        addMouseMotionListener((MouseMotionListener) this);
    }

    /**
     * Schedule a repaint for this object, with handling added to account
     * for the "autoRepaint" flag of the containing chart space.
     */
    @Override
    public final void repaint2()
    {
        // Nothing is scheduled without a chart space, or while its autoRepaint is off. Changes
        // made in that state show only on the next repaint from elsewhere.
        if (chartSpace != null && chartSpace.getAutoRepaint())
            super.repaint2();
    }

    /**
     * Add an event listener to the layer group.
     *
     * @param listener The layer group listener.
     */
    public final void addListener(LayerGroupListener listener)
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(listener != null);
        listeners.add(listener);
    }

    /**
     * Remove an event listener from the layer group.
     *
     * @param listener The layer group listener to remove.
     */
    public final void removeListener(LayerGroupListener listener)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(listener != null);
            Debug.assertTrue(listeners.contains(listener));
        }
        listeners.remove(listener);
    }

    /**
     * Sets the pane's background. The second colour is the far end of the chart's gradient, which
     * the chart space's background painter draws; the pane itself takes the first.
     */
    public final void setBackgroundColors(Color background, Color secondBackground)
    {
        setBackground(background);
        repaint2();
    }

    /**
     * Shows a changed selection in the headers and the panes.
     */
    public final void updateSelection()
    {
        repaintHeaders();
        repaint2();
    }

    /**
     * Add a layer.
     *
     * @param layer The layer to add.
     */
    public final void addLayer(Layer layer)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(layer.getLayerGroup() == null);
            Debug.assertTrue(!layers.contains(layer));
        }
        int index = layers.size();
        layers.add(layer);
        // The new layer goes on top, and its insertion index equals the current size, which is
        // unique because removeLayer keeps the order values dense.
        layerOrder.add(Integer.valueOf(index));
        layer.setLayerGroup(this);
        repaint2();
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(layer.getLayerGroup() == this);
            Debug.assertTrue(layers.contains(layer));
        }
    }

    /**
     * Set the indicated layer to be the topmost layer in the layer group.
     *
     * @param layer The layer to move to the top.
     */
    public final void moveLayerToTop(Layer layer)
    {
        // The layer must belong to this group; its order entry moves to the end together with it.
        int index = layers.indexOf(layer);
        int order = ((Integer) layerOrder.get(index)).intValue();
        layers.remove(layer);
        layers.add(layer);
        // Removes by value, not by position. This works because the order values are distinct, and
        // the entry moves to the end together with its layer.
        layerOrder.remove(Integer.valueOf(order));
        layerOrder.add(Integer.valueOf(order));
        repaint2();
    }

    /**
     * Determine whether the given layer is the topmost in the layer group.
     *
     * @param layer The layer to check for.
     */
    public final boolean isTopLayer(Layer layer)
    {
        if (layers.contains(layer))
        {
            if (layers.indexOf(layer) == layers.size() - 1)
                return true;
        }
        return false;
    }

    /**
     * Determine the permutation that defines the order of the layers
     * inside the layer group.  Permutations can be used to restore the
     * order after making changes for all of the layers in the layer group.
     *
     * @return An array of integers defining the current permutation.
     */
    public int [] getPermutation()
    {
        int [] permutation = new int[layerOrder.size()];
        for (int i = 0; i < layerOrder.size(); i++)
            permutation[i] = ((Integer) layerOrder.get(i)).intValue();
        return(permutation);
    }

    /**
     * Set the permutation that defines the layer order.  The permutation
     * must be one that was previously acquired using getPermutation.
     *
     * @param permutation The permutation to use.
     */
    public final void setPermutation(int [] permutation)
    {
        // Each entry of the array is an insertion index, which is looked up in the current
        // layerOrder list, and entry i picks the layer placed at position i. The result therefore
        // matches the order saved by getPermutation whatever the current order is.
        // Entries that are not found fail in the lookup. No repaint is scheduled here.
        FastVector tempOrigins = new FastVector();
        FastVector tempPermutation = new FastVector();
        for (int i = 0; i < permutation.length; i++)
        {
            // Move the 'origin' object of the current 'index' to the
            // permutation array
            tempOrigins.addElement(layers.get(layerOrder.indexOf(Integer.valueOf(permutation[i]))));
            tempPermutation.addElement(Integer.valueOf(permutation[i]));
        }
        // Replace previous permutation with the new one
        layers = tempOrigins;
        layerOrder = tempPermutation;
    }

    /**
     * Remove the indicated layer from the layer group.
     *
     * @param layer The layer to remove.
     */
    public final void removeLayer(Layer layer)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(layer.getLayerGroup() == this);
        }
        if (chartSpace != null)
        {
            // Clear the selection before the layer leaves the group, so the chart space never
            // keeps a selected object whose layer has no group.
            LayerObject currentSelectedObject = chartSpace.getSelectedLayerObject();
            if (currentSelectedObject != null)
            {
                if (currentSelectedObject.getLayer() == layer)
                    chartSpace.selectObject(null);
            }
        }
        int index = layers.indexOf(layer);
        int order = ((Integer) layerOrder.get(index)).intValue();
        boolean result = layers.remove(layer);
        layerOrder.removeElementAt(index);

        // Close the gap left by the removed insertion index so the values stay dense, and the next
        // addLayer index (the list size) cannot collide with a surviving one. For example, [1, 2,
        // 0] with the layer of order 1 removed becomes [2, 0], which is renumbered to [1, 0].
        FastVector newOrder = new FastVector();
        for (int i = 0; i < layerOrder.size(); i++)
        {
            int lay = ((Integer) layerOrder.get(i)).intValue();
            if (lay > order)
                newOrder.addElement(Integer.valueOf(lay - 1));
            else
                newOrder.addElement(Integer.valueOf(lay));
        }
        layerOrder = newOrder;
        layer.clearLayerGroup();

        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(result);
            Debug.assertTrue(layer.getLayerGroup() == null);
        }
        repaint2();
    }

    public ChartSpace getChartSpace()
    {
        return(chartSpace);
    }

    /**
     * Handle the AWT focus gained event.
     *
     * @param event The AWT focus gained event.
     */
    public void focusGained(FocusEvent event)
    {
    }

    /**
     * Handle the AWT focus lost event.
     *
     * @param event The AWT focus lost event.
     */
    public void focusLost(FocusEvent event)
    {
    }

    // Paint the layer group.
    @Override
    public final void paint(Graphics g)
    {
        long p1 = System.currentTimeMillis();
        if (chartSpace != null)
        {
            if (!painting)
            {
                Dimension size = getSize();
                try
                {
                    chartSpace.getBackgroundPainter().paint(g, getRealPanel(), chartSpace,
                            new BaseRenderingContext(g, size, false, false));
                }
                catch (Exception exception)
                {
                    if (Debug.assertsEnabled)
                        Debug.printException(exception);
                }

                // Draw a shadow behind each child component.
                Color background = getBackground();
                // The shadow is the background darkened to 93% per channel and offset 3 pixels.
                // For example, a gray of 200 becomes 186.
                g.setColor(new Color(background.getRed() * 93 / 100, background.getGreen() * 93 / 100,
                        background.getBlue() * 93 / 100));
                int componentCount = getComponentCount();
                for (int i = 0; i < componentCount; i++)
                {
                    Rectangle bounds = getComponent(i).getBounds();
                    g.fillRect(bounds.x + 3, bounds.y + 3, bounds.width, bounds.height);
                }

                int numLayers = layers.size();
                if (numLayers != 0)
                {
                    for (int i = 0; i < numLayers; i++)
                    {
                        Layer layer = (Layer) layers.get(i);
                        // Each layer and each step is painted inside its own try, so a failing
                        // layer does not stop the rest of the chart from painting. Exceptions are
                        // printed only when asserts are enabled.
                        try
                        {
                            layer.paintBelow(g, layer, layer.getVerticalScale(),
                                    layer.getTimeScale().getCurrentRenderingContext(),
                                    layer.getVerticalScale().getCurrentRenderingContext());
                        }
                        catch (Exception exception)
                        {
                            if (Debug.assertsEnabled)
                                Debug.printException(exception);
                        }
                    }

                    // The grid is drawn using the scales of the topmost layer.
                    if (horizontalGridDisplayed || verticalGridDisplayed)
                    {
                        try
                        {
                            Layer layer = (Layer) layers.elementAt(numLayers - 1);
                            TimeScaleControl timeScale = layer.getTimeScale();
                            VerticalScaleControl verticalScale = layer.getVerticalScale();
                            TimeScaleRenderingContext timeContext = layer.getTimeScale()
                                    .getCurrentRenderingContext();
                            VerticalScaleRenderingContext verticalContext = layer.getVerticalScale()
                                    .getCurrentRenderingContext();
                            layer.paintGrid(g, gridColor, horizontalGridDisplayed, verticalGridDisplayed,
                                    gridStroke, timeScale, verticalScale, timeContext, verticalContext);
                        }
                        catch (Exception exception)
                        {
                            if (Debug.assertsEnabled)
                                Debug.printException(exception);
                        }
                    }

                    Enumeration enumeration = layers.elements();
                    while (enumeration.hasMoreElements())
                    {
                        Layer layer = (Layer) enumeration.nextElement();
                        try
                        {
                            layer.paintAbove(g, layer, layer.getVerticalScale(),
                                    layer.getTimeScale().getCurrentRenderingContext(),
                                    layer.getVerticalScale().getCurrentRenderingContext());
                        }
                        catch (Exception exception)
                        {
                            if (Debug.assertsEnabled)
                                Debug.printException(exception);
                        }
                    }

                    try
                    {
                        // numLayers is not zero here, so getTopLayer() does not return null.
                        getTopLayer().paintSelectionHandles(g, getSize());
                    }
                    catch (Exception exception)
                    {
                        if (Debug.assertsEnabled)
                            Debug.printException(exception);
                    }
                }

                // Outline the layer group when it is selected.
                if (getChartSpace().getSelectedObject() == this)
                {
                    Color color = g.getColor();
                    g.setColor(getHighlightColor());
                    ThickLine.drawRect(g, 1, 1, size.width, size.height, 2);
                    g.setColor(color);
                }

                if (chartSpace != null && chartSpace.getChartTool() != null)
                {
                    try
                    {
                        chartSpace.getChartTool().paintLayerGroup(this, g);
                    }
                    catch (Exception exception)
                    {
                        if (Debug.assertsEnabled)
                            Debug.printException(exception);
                    }
                }
            }

            if (chartSpace != null && chartSpace.isCursorBeingTracked())
            {
                // The vertical line is skipped when it is already drawn by the column repaint in
                // paintTrackingCursor.
                if (!trackingLineDRawn)
                    paintCursorLine(g);
                Layer layer = chartSpace.getTrackedVerticalScale().getLayer();
                if (layer != null && layer.getLayerGroup() == this && !trackingSuppressed)
                {
                    // Only cursor tracking mode 2 adds the horizontal line, and only in the group
                    // that owns the tracked vertical scale. A NaN tracked value draws nothing.
                    if (chartSpace.getCursorTracking() == 2)
                    {
                        Dimension size = getSize();
                        VerticalScaleControl vertical = chartSpace.getTrackedVerticalScale();
                        if (Debug.assertsEnabled)
                            Debug.assertTrue(vertical.getLayer().getLayerGroup() == this);
                        double trackedValue = chartSpace.getTrackedValue();
                        if (!Double.isNaN(trackedValue))
                        {
                            int y = vertical.valueToY(trackedValue);
                            // XOR mode, so drawing the same line again restores the pixels
                            // underneath.
                            g.setXORMode(getBackground());
                            g.setColor(getDataBarColor());
                            g.drawLine(0, y, size.width, y);
                            g.setPaintMode();
                        }
                    }
                }
            }
        }
        long p2;
        // Paints taking longer than 300 ms are logged as a warning.
        if ((p2 = System.currentTimeMillis()) - p1 > 300)
            logger.warn("Painting of layer group took " + (p2 - p1) + " milliseconds.");
    }

    /**
     * Paint the layer group.
     *
     * @param renderContext The context in which to render the chart space.
     */
    public final void paintForPrint(RenderingContext renderContext)
    {
        Graphics graphics = renderContext.getGraphics();
        Dimension size = renderContext.getSize();
	Shape originalClip = graphics.getClip();
        // Confine drawing to the group's area; the caller's clip is restored at the end.
        graphics.setClip(0, 0, size.width, size.height);
        FontMetrics fontMetrics = graphics.getFontMetrics();
        // Printer-friendly colors apply only when actually printing.
        boolean printerFriendly = renderContext.isPrinting() && renderContext.isPrinterFriendly();
        graphics.setColor(printerFriendly ? PrintUtils.PRINT_BACKGROUND : getRealPanel().getBackground());
        graphics.fillRect(0, 0, size.width, size.height);

        int numLayers = layers.size();
        double minPrice = 0.0;
        double maxPrice = 0.0;
        if (numLayers != 0)
        {
            for (int i = 0; i < numLayers; i++)
            {
                Layer layer = (Layer) layers.get(i);
                VerticalScaleControl verticalScale = layer.getVerticalScale();
                try
                {
                    PrintingXCoordinateMapper xMapper = new PrintingXCoordinateMapper(layer, size);
                    PrintingYCoordinateMapper yMapper = new PrintingYCoordinateMapper(layer, size);
                    TimeScaleRenderingContext timeContext =
                        new TimeScaleRenderingContext(layer.getTimeScale(), renderContext);
                    VerticalScaleRenderingContext verticalContext =
                        new VerticalScaleRenderingContext(layer.getVerticalScale(), renderContext);
                    // Scale to the printed range, then restore the previous range.
                    if (verticalScale.getAutoScale())
                    {
                        minPrice = verticalScale.getMinPrice();
                        maxPrice = verticalScale.getMaxPrice();
                        verticalScale.autoScaleToVisible(timeContext, xMapper, false);
                    }
                    layer.paintBelow(graphics, xMapper, yMapper, timeContext, verticalContext);
                    if (verticalScale.getAutoScale())
                        verticalScale.setRangeRaw(minPrice, maxPrice, false);
                }
                catch (Exception exception)
                {
                    if (Debug.assertsEnabled)
                        Debug.printException(exception);
                }
            }

            if (horizontalGridDisplayed || verticalGridDisplayed)
            {
                try
                {
                    Layer layer = (Layer) layers.elementAt(numLayers - 1);
                    VerticalScaleControl verticalScale = layer.getVerticalScale();
                    PrintingXCoordinateMapper xMapper = new PrintingXCoordinateMapper(layer, size);
                    PrintingYCoordinateMapper yMapper = new PrintingYCoordinateMapper(layer, size);
                    TimeScaleRenderingContext timeContext =
                        new TimeScaleRenderingContext(layer.getTimeScale(), renderContext);
                    VerticalScaleRenderingContext verticalContext =
                        new VerticalScaleRenderingContext(layer.getVerticalScale(), renderContext);
                    Color color = printerFriendly ? PrintUtils.PRINT_GRID_COLOR : gridColor;
                    if (verticalScale.getAutoScale())
                    {
                        minPrice = verticalScale.getMinPrice();
                        maxPrice = verticalScale.getMaxPrice();
                        verticalScale.autoScaleToVisible(timeContext, xMapper, false);
                    }
                    layer.paintGrid(graphics, color, horizontalGridDisplayed, verticalGridDisplayed,
                            gridStroke, xMapper, yMapper, timeContext, verticalContext);
                    if (verticalScale.getAutoScale())
                        verticalScale.setRangeRaw(minPrice, maxPrice, false);
                }
                catch (Exception exception)
                {
                    if (Debug.assertsEnabled)
                        Debug.printException(exception);
                }
            }

            Enumeration enumeration = layers.elements();
            while (enumeration.hasMoreElements())
            {
                Layer layer = (Layer) enumeration.nextElement();
                VerticalScaleControl verticalScale = layer.getVerticalScale();
                try
                {
                    PrintingXCoordinateMapper xMapper = new PrintingXCoordinateMapper(layer, size);
                    PrintingYCoordinateMapper yMapper = new PrintingYCoordinateMapper(layer, size);
                    TimeScaleRenderingContext timeContext =
                        new TimeScaleRenderingContext(layer.getTimeScale(), renderContext);
                    VerticalScaleRenderingContext verticalContext =
                        new VerticalScaleRenderingContext(layer.getVerticalScale(), renderContext);
                    if (verticalScale.getAutoScale())
                    {
                        minPrice = verticalScale.getMinPrice();
                        maxPrice = verticalScale.getMaxPrice();
                        verticalScale.autoScaleToVisible(timeContext, xMapper, false);
                    }
                    layer.paintAbove(graphics, xMapper, yMapper, timeContext, verticalContext);
                    if (verticalScale.getAutoScale())
                        verticalScale.setRangeRaw(minPrice, maxPrice, false);
                }
                catch (Exception exception)
                {
                    if (Debug.assertsEnabled)
                        Debug.printException(exception);
                }
            }
        }

        // The chart tool is drawn only when rendering to screen, not when printing. Unlike
        // paint(), this method needs chartSpace to be set.
        if (!renderContext.isPrinting() && chartSpace.getChartTool() != null)
        {
            try
            {
                chartSpace.getChartTool().paintLayerGroup(this, graphics);
            }
            catch (Exception exception)
            {
                if (Debug.assertsEnabled)
                    Debug.printException(exception);
            }
        }

        // Collect the header controls; those with six components are painted first.
        ArrayList<HeaderControl> headers = new ArrayList<HeaderControl>();
        for (int n = 0; n < getComponentCount(); n++)
        {
            Component component = getComponent(n);
            if (component instanceof ChameleonPanelUnderlay)
            {
                ChameleonPanel panel = ((ChameleonPanelUnderlay) component).getChameleonPanel();
                if (panel instanceof HeaderControl)
                {
                    HeaderControl headerControl = (HeaderControl) panel;
                    // Headers with exactly six components go to the front of the list. When there
                    // are several, they end up in reverse order.
                    if (headerControl.getComponentCount() == 6)
                        headers.add(0, headerControl);
                    else
                        headers.add(headerControl);
                }
            }
        }
        // Headers are stacked from y = 1 with a 2-pixel gap, using their computed size for these
        // font metrics rather than their on-screen bounds.
        int y = 1;
        for (HeaderControl headerControl : headers)
        {
            Rectangle bounds = headerControl.getBounds();
            graphics.translate(bounds.x, y);
            headerControl.render(renderContext);
            graphics.translate(-bounds.x, -y);
            y += headerControl.computeSize(fontMetrics).height + 2;
        }
	graphics.setClip(originalClip);
    }

    /**
     * Paint the tracking cursor into the layer group.
     */
    public final void paintTrackingCursor(boolean verticalCursor, boolean horizontalCursor, int offset)
    {
        JComponent oldPanel = (JComponent) getRealPanel();
        Offscreenable os = null;
        if (oldPanel instanceof Offscreenable)
            os = (Offscreenable) oldPanel;
        // Give up when the offscreen panel is rendered or dirty; a full paint is then pending or
        // in progress and will draw the cursor itself.
        if (os != null && (os.isRendered() || os.isDirty()))
            return;

        // While painting is set, paint() skips the regular content and draws only the tracking
        // lines, so the two one-pixel repaints below only redraw the cursor.
        painting = true;
        trackingLineDRawn = false;
        int width = oldPanel.getWidth();
        // The offset is measured from the right edge. For example, a width of 800 and an offset of
        // 50 repaint the column at x = 750.
        int xHint = width - offset;
        // Suppress the horizontal line while the vertical column is repainted. It is re-enabled
        // only for the row repaint, so each line is XOR-drawn once per repaint of its own strip.
        trackingSuppressed = true;

        // Repaint the column holding the vertical line.
        if (verticalCursor && offset != Integer.MIN_VALUE)
        {
            if (os != null)
                os.setDirty(true);
            oldPanel.paintImmediately(xHint, 0, 1, oldPanel.getHeight());
        }

        // Repaint the row holding the horizontal line.
        Layer layer = chartSpace.getTrackedVerticalScale().getLayer();
        if (layer != null)
        {
            if (layer.getLayerGroup() == this && horizontalCursor)
            {
                VerticalScaleControl vertical = chartSpace.getTrackedVerticalScale();
                double trackedValue;
                if (!Double.isNaN(trackedValue = chartSpace.getTrackedValue()))
                {
                    int yHint = vertical.valueToY(trackedValue);
                    // During the row repaint, paint() must not draw the vertical line again; that
                    // line belongs to the column repaint.
                    trackingLineDRawn = true;
                    trackingSuppressed = false;
                    if (os != null)
                        os.setDirty(true);
                    oldPanel.paintImmediately(0, yHint, width, 1);
                }
            }
        }
        // Reset all three flags so that later ordinary paints draw the full content and both
        // cursor lines.
        painting = false;
        trackingLineDRawn = false;
        trackingSuppressed = false;
    }

    /**
     * Retrieve the color used to display the grid lines on the chart.
     *
     * @return The grid color.
     */
    public Color getGridColor()
    {
        return(gridColor);
    }

    /**
     * Set the color used to display the grid lines.
     *
     * @param gridColor The grid color.
     */
    public void setGridColor(Color gridColor)
    {
        this.gridColor = gridColor;
        repaint2();
    }

    /**
     * Set the line style used to display the grid lines.
     *
     * @param gridStroke The line style used for the grid lines.
     */
    public void setGridStyle(LCLineStroke gridStroke)
    {
        this.gridStroke = gridStroke;
        repaint2();
    }

    /**
     * Set the current mouse event handler for the layer group.
     *
     * @param mouseAdapter A MouseAdapter that handles mouse events for the
     *      layer group.
     */
    public final void setMouseAdapter(MouseAdapter mouseAdapter)
    {
        // Only headers and cells added after this call receive the adapter.
        this.mouseAdapter = mouseAdapter;
        if (this.mouseAdapter != null)
            addMouseListener2((MouseListener) this.mouseAdapter);
    }

    /**
     * Add an individual header to the set of headers at the top of the layer group.
     *
     * @param headerControl The header control to add.
     */
    public final void addSymbolHeader(HeaderControl headerControl)
    {
        // The header is kept in the list even while symbol headers are hidden, so that
        // rebuildHeaders can restore it.
        symbolHeaders.addElement(headerControl);
        if (headerControl != null)
        {
            if (mouseAdapter != null)
            {
                // The header itself and each of its child components get the adapter, so that
                // clicks on the children also reach it.
                headerControl.addMouseListener2((MouseListener) mouseAdapter);
                // Add the mouse listeners to the header control and all of
                // its children.
                Component [] components = headerControl.getComponents();
                for (Component component : components)
                    component.addMouseListener(mouseAdapter);
            }
        }
        if (!symbolHeadersDisplayed)
            return;
        addPanel(headerControl);
        headerControl.refresh();
        positionHeaders();
        updateMargins();
    }

    /**
     * Remove an individual header from the set of headers at the top of the layer group.
     *
     * @param headerControl The header control to remove.
     */
    public final void removeSymbolHeader(HeaderControl headerControl)
    {
        symbolHeaders.removeElement(headerControl);
        if (!symbolHeadersDisplayed)
            return;
        removePanel(headerControl);
        positionHeaders();
        updateMargins();
    }

    /**
     * Add an individual cell to the study header.
     *
     * @param headerCell The header cell to add.
     */
    public final void addStudyCell(HeaderCell headerCell)
    {
        // Cells are kept even while study headers are hidden, so that rebuildHeaders can restore
        // them.
        studyCells.addElement(headerCell);
        if (headerCell != null)
        {
            if (mouseAdapter != null)
                headerCell.addMouseListener2((MouseListener) mouseAdapter);
        }
        if (!studyHeadersDisplayed)
            return;

        // The study header panel is created when the first cell is shown.
        if (studyHeader == null)
        {
            studyHeader = new HeaderControl();
            addPanel(studyHeader);
        }
        studyHeader.addCell(headerCell);
        studyHeader.refresh();
        positionHeaders();
        updateMargins();
    }

    /**
     * Remove an individual cell from the study header.
     *
     * @param headerCell The header cell to remove.
     */
    public final void removeStudyCell(HeaderCell headerCell)
    {
        studyCells.removeElement(headerCell);
        if (!studyHeadersDisplayed)
            return;
        if (Debug.assertsEnabled)
            Debug.assertTrue(studyHeader != null);
        studyHeader.removeCell(headerCell);
        // The study header panel is removed once its last cell is gone. Only then do header
        // positions and margins change.
        if (studyHeader.getComponentCount() == 0)
        {
            // Remove the study header
            removePanel(studyHeader);
            studyHeader = null;
            positionHeaders();
            updateMargins();
        }
        else
        {
            studyHeader.refresh();
        }
    }

    /**
     * Apply the given header style to the headers in this layer group.
     *
     * @param foreground The foreground color to use for the headers.
     * @param font The font to use for the headers.
     */
    public final void applyHeaderStyle(Color foreground, Font font)
    {
        if (studyHeader != null)
        {
            studyHeader.setForeground(foreground);
            studyHeader.setFont(font);
            studyHeader.setHeaderComponentsFont(font);
            studyHeader.refreshCells();
            studyHeader.repaint2();
        }
        for (int i = 0; i < symbolHeaders.size(); i++)
        {
            HeaderControl headerControl = (HeaderControl)symbolHeaders.elementAt(i);
            headerControl.setForeground(foreground);
            headerControl.setHeaderComponentsFont(font);
            headerControl.refreshCells();
            headerControl.invalidate();
            headerControl.repaint2();
        }
        positionHeaders();
    }

    /**
     * Refresh all cells in the top header.
     */
    public final void refreshHeaders()
    {
        if (studyHeader != null)
        {
            studyHeader.refreshCells();
            studyHeader.refresh();
            studyHeader.repaint2();
        }
        for (int i = 0; i < symbolHeaders.size(); i++)
        {
            HeaderControl headerControl = (HeaderControl)symbolHeaders.elementAt(i);
            headerControl.refreshCells();
            headerControl.invalidate();
            headerControl.refresh();
            headerControl.repaint2();
        }
        positionHeaders();
    }

    /**
     * Completely rebuild and lay out the header controls.
     */
    private void rebuildHeaders()
    {
        // Remove symbol headers (always remove, repopulate only if displayed.)
        for (int i = 0; i < symbolHeaders.size(); i++)
        {
            HeaderControl headerControl = (HeaderControl)symbolHeaders.elementAt(i);
            // Symbol headers are always removed and then re-added in list order. That is what
            // makes the list order the on-screen order.
            removePanel(headerControl);
        }
        if (symbolHeadersDisplayed)
        {
            for (int i = 0; i < symbolHeaders.size(); i++)
            {
                HeaderControl headerControl = (HeaderControl)symbolHeaders.elementAt(i);
                addPanel(headerControl);
                headerControl.refresh();
            }
        }

        // Remove study headers (always remove, repopulate only if displayed.)
        if (studyHeader != null)
        {
            for (int i = 0; i < studyCells.size(); i++)
            {
                HeaderCell headerCell = (HeaderCell)studyCells.elementAt(i);
                studyHeader.removeCell(headerCell);
            }
        }
        if (studyHeadersDisplayed)
        {
            for (int i = 0; i < studyCells.size(); i++)
            {
                HeaderCell headerCell = (HeaderCell)studyCells.elementAt(i);
                if (studyHeader == null)
                {
                    studyHeader = new HeaderControl();
                    addPanel(studyHeader);
                }
                studyHeader.addCell(headerCell);
            }
            if (studyHeader != null)
                studyHeader.refresh();
        }
        else
        {
            // Remove the study header panel if no longer in use.
            if (studyHeader != null && studyHeader.getComponentCount() == 0)
            {
                removePanel(studyHeader);
                studyHeader = null;
            }
        }
        positionHeaders();
        updateMargins();
    }

    /**
     * Determine the desired header height, based on the bottom-most header, plus
     * a little space.
     *
     * @return The desired header height for the layer group.
     */
    public int getHeaderHeight()
    {
        int maxY = 0;
        Rectangle rect;
        if (getSymbolHeadersDisplayed())
        {
            for (int i = 0; i < symbolHeaders.size(); i++)
            {
                HeaderControl headerControl = (HeaderControl) symbolHeaders.elementAt(i);
                rect = headerControl.getBounds();
                if (rect.y + rect.height > maxY)
                    maxY = rect.y + rect.height;
            }
        }
        // The result is the lowest header bottom plus a 5-pixel gap. For example, a header at y =
        // 1 with a height of 18 gives 24. When no headers are displayed, the result is 0.
        if ((getStudyHeadersDisplayed() || getStudyHeadersDisplayed()) && studyHeader != null)
        {
            rect = studyHeader.getBounds();
            if (rect.y + rect.height > maxY)
                maxY = rect.y + rect.height;
        }
        if (getSymbolHeadersDisplayed() ||
            (getStudyHeadersDisplayed() && studyHeader != null))
            maxY += 5;
        return(maxY);
    }

    /**
     * Retrieve the symbol header at the given point.
     *
     * @param point The point to check (relative to the chart space.)
     * @return The header control, or null.
     */
    public final HeaderControl getSymbolHeaderAt(Point point)
    {
        Rectangle rect = getBounds();
        Point translatedPoint = new Point(point);
        // The point is given relative to the chart space; header bounds are relative to this
        // group.
        translatedPoint.translate(-rect.x, -rect.y);
        HeaderControl headerControl = null;
        for (int i = 0; i < symbolHeaders.size(); i++)
        {
            headerControl = (HeaderControl) symbolHeaders.elementAt(i);
            Rectangle headerRect = headerControl.getBounds();
            if (headerRect.contains(translatedPoint))
                return(headerControl);
        }
        return(null);
    }

    /**
     * Retrieve the study cell at the given point.
     *
     * @param point The point to check (relative to the chart space.)
     * @return The header cell, or null.
     */
    public final HeaderCell getStudyCellAt(Point point)
    {
        Rectangle rect = getBounds();
        Point translatedPoint = new Point(point);
        translatedPoint.translate(-rect.x, -rect.y);
        if (studyHeader == null)
            return(null);
        Rectangle headerRect = studyHeader.getBounds();
        if (headerRect.contains(translatedPoint))
        {
            Point headerPoint = new Point(translatedPoint);
            // Cell bounds are relative to the study header, so the point is translated a second
            // time.
            headerPoint.translate(-headerRect.x, -headerRect.y);
            HeaderCell headerCell = null;
            for (int i = 0; i < studyCells.size(); i++)
            {
                headerCell = (HeaderCell)studyCells.elementAt(i);
                Rectangle cellRect = headerCell.getBounds();
                if (cellRect.contains(headerPoint))
                    return(headerCell);
            }
        }
        return(null);
    }

    /**
     * Add a new vertical scale to the layer group.
     *
     * @param verticalScale The vertical scale to add.
     * @param layer The layer associated with the scale.
     */
    public final void addVerticalScale(VerticalScaleControl verticalScale, Layer layer)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(verticalScale.getLayer() == null);
            Debug.assertTrue(!verticalScales.contains(verticalScale));
            Debug.assertTrue(verticalScale.getChartSpace() == getChartSpace());
            // The layer must already be in this group. updateMargins then gives the new scale the
            // current margins.
            Debug.assertTrue(layers.contains(layer));
        }
        verticalScales.add(verticalScale);
        verticalScale.setLayer(layer);
        updateMargins();
        if (Debug.assertsEnabled)
            Debug.assertTrue(verticalScale.getLayer() == layer);
    }

    /**
     * Remove a vertical scale from this layer group.
     *
     * @param verticalScale The vertical scale to remove.
     * @param layer The layer associated with the scale.
     */
    public final void removeVerticalScale(VerticalScaleControl verticalScale, Layer layer)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(verticalScale.getLayer() == layer);
            Debug.assertTrue(verticalScales.contains(verticalScale));
            Debug.assertTrue(verticalScale.getChartSpace() == getChartSpace());
            Debug.assertTrue(layers.contains(layer));
        }
        // Only scales from the removed position onwards are repositioned; the earlier ones keep
        // their positions.
        int index = verticalScales.indexOf(verticalScale);
        verticalScales.remove(verticalScale);
        verticalScale.clearLayer();
        // Update the scales that followed the removed one.
        for (int i = index; i < verticalScales.size(); i++)
        {
            VerticalScaleControl vscale = (VerticalScaleControl)verticalScales.elementAt(i);
            vscale.updatePosition();
        }
        if (Debug.assertsEnabled)
            Debug.assertTrue(verticalScale.getLayer() == null);
    }

    /**
     * Enable or disable the display of symbol headers.
     *
     * @param displayed true if symbol headers should be displayed, or
     *      false if they should be hidden.
     */
    public void setSymbolHeadersDisplayed(boolean displayed)
    {
        if (displayed == symbolHeadersDisplayed)
            return;
        symbolHeadersDisplayed = displayed;
        rebuildHeaders();
    }

    /**
     * Enable or disable the display of study headers.
     *
     * @param displayed true if study headers should be displayed, or
     *      false if they should be hidden.
     */
    public void setStudyHeadersDisplayed(boolean displayed)
    {
        if (displayed == studyHeadersDisplayed)
            return;
        studyHeadersDisplayed = displayed;
        rebuildHeaders();
    }

    /**
     * Check whether symbol headers are currently displayed.
     *
     * @return true if symbol headers are displayed in the chart space,
     *      false otherwise.
     */
    public boolean getSymbolHeadersDisplayed()
    {
        return(symbolHeadersDisplayed);
    }

    /**
     * Check whether study headers are currently displayed.
     *
     * @return  Whether study headers are displayed in the chart space,
     */
    public boolean getStudyHeadersDisplayed()
    {
        return(studyHeadersDisplayed);
    }

    /**
     * Enable or disable the display of background grid lines in this
     * layer group.  The same display settings apply to multiple layers
     * within the layer group.
     *
     * @param displayed Whether grid lines should be displayed.
     */
    public void setGridDisplayed(boolean displayed)
    {
        verticalGridDisplayed = displayed;
        horizontalGridDisplayed = displayed;
        repaint2();
    }

    /**
     * Enable or disable the display of horizontal and vertical grid lines
     * in the layer group.
     *
     * @param horizontal Whether horizontal grid lines are displayed.
     * @param vertical Whether vertical grid lines are displayed.
     */
    public final void setGridLines(boolean horizontal, boolean vertical)
    {
        horizontalGridDisplayed = horizontal;
        verticalGridDisplayed = vertical;
        repaint2();
    }

    /**
     * Determine whether horizontal grid lines are displayed.
     *
     * @return Whether horizontal grid lines are displayed.
     */
    public boolean getHorizontalGridDisplayed()
    {
        return(horizontalGridDisplayed);
    }

    /**
     * Determine whether vertical grid lines are displayed.
     *
     * @return Whether vertical grid lines are displayed.
     */
    public boolean getVerticalGridDisplayed()
    {
        return(verticalGridDisplayed);
    }

    // Dispose of the layers in the layer group.
    @Override
    public final void dispose2()
    {
        // Only the objects in each layer are removed; the layers stay in the group.
        int num = layers.size();
        for (int i = 0; i < num; i++)
        {
            Layer layer = (Layer) layers.get(i);
            layer.removeAllLayerObjects();
        }
    }

    /**
     * Retrieve the number of vertical scales configured for the layer group.
     *
     * @return The number of vertical scales.
     */
    public int getNumVerticalScales()
    {
        return(verticalScales.size());
    }

    /**
     * Retrieve one of the vertical scales for the layer group.
     *
     * @param n The number of the vertical scale to retrieve.
     * @return The vertical scale.
     */
    public VerticalScaleControl getVerticalScale(int n)
    {
        return((VerticalScaleControl) verticalScales.get(n));
    }

    /**
     * Retrieve the number of layers in the layer group.
     *
     * @return The number of layers.
     */
    public int getNumLayers()
    {
        return(layers.size());
    }

    /**
     * Retrieve a layer in the layer group.
     *
     * @param n The number of the layer to retrieve.
     * @return The layer.
     */
    public Layer getLayer(int n)
    {
        return((Layer) layers.get(n));
    }

    /**
     * Retrieve the layer index of the given layer within the layer group.
     *
     * @param layer The layer to retrieve the index for.
     * @return The index.
     */
    public final int getLayerIndex(Layer layer)
    {
        return(layers.indexOf(layer));
    }

    /**
     * Retrieve the first study layer object for the layer group.
     *
     * @return The first study layer object, or null if no study layer objects
     *      exist.
     */
    public StudyLayerObject getFirstStudyLayerObject()
    {
        Layer layer;
        StudyLayerObject slo;
        for (int i = 0; i < layers.size(); i++)
        {
            layer = (Layer) layers.elementAt(i);
            if ((slo = layer.getFirstStudyLayerObject()) != null)
                return(slo);
        }
        return(null);
    }

    /**
     * Retrieve the first main object for the layer group.
     *
     * @return The first main layer object, or null if no main layer object
     *      exists.
     */
    public MainObject getFirstMainObject()
    {
        Layer layer;
        MainObject mo;
        for (int i = 0; i < layers.size(); i++)
        {
            layer = (Layer) layers.elementAt(i);
            if ((mo = layer.getFirstMainObject()) != null)
                return(mo);
        }
        return(null);
    }

    /**
     * Handle the AWT mouse entered event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mouseEntered(MouseEvent event)
    {
        updateCursor(event.getX(), event.getY());
    }

    /**
     * Handle the AWT mouse moved event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mouseMoved(MouseEvent event)
    {
        updateCursor(event.getX(), event.getY());
    }

    /**
     * Handle the AWT mouse released event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mouseReleased(MouseEvent event)
    {
        updateCursor(event.getX(), event.getY());
    }

    /**
     * Handle the AWT mouse dragged event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mouseDragged(MouseEvent event)
    {
    }

    /**
     * Handle the AWT mouse exited event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mouseExited(MouseEvent event)
    {
    }

    /**
     * Handle the AWT mouse clicked event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mouseClicked(MouseEvent event)
    {
    }

    /**
     * Handle the AWT mouse pressed event.
     *
     * @param event The AWT MouseEvent.
     */
    public void mousePressed(MouseEvent event)
    {
        int modifiers = event.getModifiers();
        // Right-button presses are passed to the chart space; any press takes the focus.
        if ((modifiers & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK)
            getChartSpace().restoreDefaultChartTool();
        requestFocus();
    }

    /**
     * Retrieve the topmost layer in the layer group.
     *
     * @return The topmost layer in the layer group.
     */
    public Layer getTopLayer()
    {
        int n;
        // Returns null for an empty group.
        if ((n = layers.size()) == 0)
            return(null);
        return((Layer) layers.get(n - 1));
    }

    /**
     * Retrieve the color used to display the data bar.
     *
     * @return The data bar color.
     */
    public Color getDataBarColor()
    {
        return(dataBarColor);
    }

    /**
     * Set the color used to display the data bar.
     *
     * @param dataBarColor The data bar color.
     */
    public void setDataBarColor(Color dataBarColor)
    {
        // Takes effect on the next paint; no repaint is scheduled.
        this.dataBarColor = dataBarColor;
    }

    /**
     * Reflow the layer group and its components, and update the margins.
     */
    @Override
    public final void refresh()
    {
        super.refresh();
        // Children are laid out before the margins are recomputed, because the margins depend on
        // the header bounds.
        int num = getComponentCount();
        for (int i = 0; i < num; i++)
            getComponent(i).doLayout();
        updateMargins();
    }

    /**
     * Determine whether the layer group is empty (that is, has no layer
     * objects.)
     *
     * @return An indication of whether the layer group is empty.
     */
    public boolean isEmpty()
    {
        // A group with no layers counts as empty.
        for (int i = 0; i < getNumLayers(); i++)
        {
            Layer layer = (Layer) layers.elementAt(i);
            if (!layer.isEmpty())
                return(false);
        }
        return(true);
    }

    /**
     * Internal method for associating a chart space with the layer group.
     *
     * @param chartSpace The chart space to set.
     */
    void setChartSpace(ChartSpace chartSpace)
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(chartSpace != null);
        // A null chart space is not allowed here; clearChartSpace detaches the group instead.
        this.chartSpace = chartSpace;
    }

    /**
     * Clear the association between a chart space and its layer groups.
     */
    final void clearChartSpace()
    {
        chartSpace = null;
    }

    /**
     * Paint the cursor line for the layer groups.
     *
     * @param graphics The Graphics object.
     */
    private void paintCursorLine(Graphics graphics)
    {
        if (chartSpace.getCursorTracking() == 0)
            return;
        TimeScaleControl horizontal = chartSpace.getTrackedTimeScale();
        int x;
        for (int i = 0; i < getNumLayers(); i++)
        {
            Layer currentLayer = getLayer(i);
            // Only layers on the tracked time scale can place the line; the first such layer that
            // qualifies draws it and ends the search.
            if (currentLayer.getTimeScale() != horizontal)
                continue;
            ConstDateTime date = horizontal.getFirstVisibleTime();
            ConstDateTime referenceTime = horizontal.getReferenceTime();
            ConstDateTime timeHint = chartSpace.getTrackedDateTime();
            if (date.millis <= timeHint.millis)
            {
                // The tracked time must lie at or after the first visible time. Unless the scale
                // has a right margin, it must also not be later than the reference time.
                if (horizontal.getRightMargin() > 0 || timeHint.millis <= referenceTime.millis)
                {
                    // The time scale measures from its right edge, and the final x is taken from
                    // this group's right edge. That shifts the line by the difference in widths.
                    // For example, with a scale 1000 wide, dateToX = 200, a useful bar width of 6
                    // and a group 900 wide: x = 800 - 3 = 797, so xC = 103.
                    x = horizontal.getSize().width - horizontal.dateToX(timeHint);
                    x = x - BarWidthCalculator.getUsefulBarWidth(horizontal.barWidthFor(timeHint)) / 2;
                    // No cursor tracking = don't draw the cursor.
                    if (chartSpace.getCursorTracking() != 0)
                    {
                        Dimension size = getSize();
                        int xC = size.width - x;
                        graphics.setXORMode(getBackground());
                        graphics.setColor(getDataBarColor());
                        graphics.drawLine(xC, 0, xC, size.height);
                        graphics.setPaintMode();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Update the cursor coordinates.
     *
     * @param x The horizontal screen coordinate.
     * @param y The vertical screen coordinate.
     */
    public final void updateCursor(int x, int y)
    {
        try
        {
            Layer layer = getTopLayer();
            if (layer == null)
                return;
            TimeScaleControl horizontal = layer.getTimeScale();
            VerticalScaleControl vertical = layer.getVerticalScale();
            if (horizontal != null && vertical != null)
            {
                // Converts a group x into a time scale x when the scale is wider than the group.
                // For example, a scale 1200 wide in a group 1000 wide gives an offset of 200, so
                // mouse x = 50 maps to scale x = 250.
                int numScrolled = horizontal.getSize().width - getSize().width;
                DateTime date = new DateTime();
                horizontal.stepToX(x + numScrolled, date);
                double value = vertical.getPriceAtY(y);
                if (chartSpace != null)
                    chartSpace.updateTrackedPosition(horizontal, date, vertical, value);
            }
        } catch (Exception exception) {
            // Errors are logged and not rethrown, because this runs from the mouse handlers.
            logger.error("", exception);
        }
    }

    /**
     * Retrieve the highlight color used for the layer group when it
     * is selected.
     *
     * @return The highlight color.
     */
    public Color getHighlightColor()
    {
        return(highlightColor);
    }

    /**
     * Set the highlight color used for the layer group when it
     * is selected.
     *
     * @param highlightColor The highlight color.
     */
    public void setHighlightColor(Color highlightColor)
    {
        // Takes effect on the next paint; no repaint is scheduled.
        this.highlightColor = highlightColor;
    }

    // Returns the index of the last symbol header whose object belongs to
    // the given layer, or -1.
    public final int findSymbolHeaderIndex(Layer pivotLayer)
    {
        // Returns the last matching header, not the first; returns -1 when none matches.
        int index = -1;
        for (int i = 0; i < symbolHeaders.size(); i++)
        {
            HeaderControl visualHeader = (HeaderControl) symbolHeaders.elementAt(i);
            LayerObject lo = visualHeader.getLayerObject();
            if (lo.getLayer() == pivotLayer)
                index = i;
        }
        return (index);
    }

    public final int indexOfSymbolHeader(LayerObject lo)
    {
        for (int i = 0; i < symbolHeaders.size(); i++)
        {
            HeaderControl visualHeader = (HeaderControl) symbolHeaders.elementAt(i);
            if (visualHeader.getLayerObject() == lo)
                return (i);
        }
        return (-1);
    }

    public final void moveSymbolHeader(int currentIndex, int destIndex)
    {
        // destIndex applies to the list after the removal. For example, [A, B, C] moved from 0 to
        // 2 gives [B, C, A]. The rebuild makes the on-screen order follow the list.
        Object o = symbolHeaders.elementAt(currentIndex);
        symbolHeaders.removeElementAt(currentIndex);
        symbolHeaders.insertElementAt(o, destIndex);
        rebuildHeaders();
    }

    /**
     * Update the margins used by the layer group and its contents.
     */
    private void updateMargins()
    {
        // Margins are left unchanged while the group is not showing, since font metrics and bounds
        // are needed; a later refresh or header change applies them.
        if (!isShowing())
            return;
        FontMetrics fm = getFontMetrics2(getFont());

        // The top margin clears the bottom-most header control, and is at
        // least half a line of text; the bottom margin is half a line.
        int topMargin = 1;
        // The top margin is at least one pixel below the lowest header, and at least half a line
        // plus one. For example, with a font height of 14 and a header bottom at 25, the top
        // margin is 26 and the bottom margin is 8.
        int componentCount = getComponentCount();
        for (int n = 0; n < componentCount; n++)
        {
            Component component = getComponent(n);
            if (component instanceof ChameleonPanelUnderlay
                    && ((ChameleonPanelUnderlay) component).getChameleonPanel() instanceof HeaderControl)
            {
                Rectangle bounds = component.getBounds();
                int bottom = bounds.y + bounds.height + 1;
                if (bottom > topMargin)
                    topMargin = bottom;
            }
        }
        int height = fm.getHeight();
        if (topMargin < height / 2 + 1)
            topMargin = height / 2 + 1;
        int bottomMargin = height / 2 + 1;

        int num = verticalScales.size();
        for (int i = 0; i < num; i++)
        {
            VerticalScaleControl verticalScale = (VerticalScaleControl)
                verticalScales.get(i);
            verticalScale.setMargins(topMargin, bottomMargin);
        }
    }

    private void positionHeaders()
    {
        // Symbol headers are stacked from y = 1 with a 1-pixel gap, in component order. The study
        // header is always placed below all of them, wherever it sits among the components.
        int y = 1;
        for (int n = 0; n < getComponentCount(); n++)
        {
            Component component = getComponent(n);

            // Skip over the study header.
            if (component == (studyHeader != null ?
                        studyHeader.getRealPanel() : null))
                continue;

            if (component instanceof ChameleonPanelUnderlay)
            {
                ChameleonPanelUnderlay underlay = (ChameleonPanelUnderlay) component;
                ChameleonPanel panel = underlay.getChameleonPanel();
                if (panel instanceof HeaderControl)
                {
                    int height = component.getSize().height;
                    component.setLocation(1, y);
                    y += height + 1;
                }
            }
        }
        if (studyHeader != null)
            studyHeader.setLocation(1, y);
    }

    public final void repaintHeaders()
    {
        for (int n = 0; n < getComponentCount(); n++)
        {
            Component component = getComponent(n);

            // Skip over the study header.
            if (component == (studyHeader != null ?
                        studyHeader.getRealPanel() : null))
                continue;

            if (component instanceof ChameleonPanelUnderlay)
            {
                ChameleonPanelUnderlay underlay = (ChameleonPanelUnderlay) component;
                ChameleonPanel panel = underlay.getChameleonPanel();
                if (panel instanceof HeaderControl)
                {
                    component.repaint();
                }
            }
        }
        if (studyHeader != null)
            studyHeader.repaint2();
    }

}
