package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;

import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * <code>ZoomInTool</code> is a chart tool that is used to zoom
 * into a specified rectangular area of a chart.
 */
public final class ZoomInTool extends StandardToolBase
{
    /**
     * Ctrl and Alt both show the zoom-out cursor, because a press with either modifier zooms out
     * instead of starting a rectangle.
     */
    Cursor zoomCursor = ResourceManager.zoomInCursor;
    Cursor controlCursor = ResourceManager.zoomOutCursor;
    Cursor altCursor = ResourceManager.zoomOutCursor;


    public ZoomInTool(String name)
    {
        super();

        setName(name);
    }


    @Override
    public final Icon getIcon()
    {
        return ResourceManager.zoomInStateIcon.getIcon();
    }


    @Override
    public final Icon getSelectedIcon()
    {
        return ResourceManager.zoomInDarkIcon;
    }


    @Override
    public final void paintLayerGroup(LayerGroup layerGroup, Graphics g)
    {
        ZoomInTool$MyLayerGroupSubtool ltt;
        // The subtool for this tool is always created by createLayerGroupSubtool below, so the
        // cast matches that type.
        ltt = (ZoomInTool$MyLayerGroupSubtool) findLayerGroupTool(layerGroup);

        // zoomRectangle is non-null only between a press and its release, so nothing is drawn
        // outside a drag.
        if (ltt.zoomRectangle != null)
            ltt.layer.drawAnnotation(ltt.zoomRectangle, g);
    }


    /**
     * This method does nothing. The <code>ZoomInTool</code> does not
     * work as part of a tool chain.
     * 
     * @param ct the next chart tool in the tool chain.
     */
    public final void setNextTool(ChartTool ct)
    {
    }


    @Override
    public final boolean isAvailableInStretchCharts()
    {
        return false;
    }


    @Override
    protected final ArrayUtil createLayerGroupTool(LayerGroup layerGroup)
    {
        // The cursor is set here, so a group shows the zoom-in cursor as soon as the tool is
        // attached to it.
        layerGroup.setCursor(zoomCursor);

        return new ZoomInTool$MyLayerGroupSubtool(this, layerGroup);
    }
}
