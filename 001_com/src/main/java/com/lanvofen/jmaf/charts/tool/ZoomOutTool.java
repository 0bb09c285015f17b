package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;

import java.awt.Cursor;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * <code>ZoomOutTool</code> is a chart tool that zooms a chart out
 * for every mouse click.
 */
public final class ZoomOutTool extends StandardToolBase
{
    /**
     * Applied to each layer group when its subtool is created.
     */
    private Cursor zoomCursor = ResourceManager.zoomOutCursor;


    /**
     * Constructs a <code>ZoomOutTool</code> with the given name.
     */
    public ZoomOutTool(String name)
    {
        super();

        setName(name);
    }


    /**
     * Returns the <code>ZoomOutTool</code>'s standard icon that
     * can be displayed on a menu or tool bar.
     *
     * @return the <code>ZoomOutTool</code> class icon.
     */
    @Override
    public final Icon getIcon()
    {
        return ResourceManager.zoomOutStateIcon.getIcon();
    }


    /**
     * Returns the <code>ZoomOutTool</code>'s custom selected icon that
     * can be displayed on a menu or tool bar.
     *
     * @return the <code>ZoomOutTool</code> class selected icon.
     */
    @Override
    public final Icon getSelectedIcon()
    {
        return ResourceManager.zoomOutDarkIcon;
    }


    /**
     * Nothing to paint, because this tool zooms on each click and keeps no rectangle.
     */
    @Override
    public final void paintLayerGroup(LayerGroup layerGroup, Graphics g)
    {
    }


    /**
     * This method does nothing. The <code>ZoomOutTool</code> does not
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
        // Like ZoomInTool, this tool is not offered in stretch charts.
        return false;
    }


    @Override
    protected final ArrayUtil createLayerGroupTool(LayerGroup layerGroup)
    {
        // The cursor is set when the subtool is created, so it shows as soon as the tool is
        // attached.
        layerGroup.setCursor(zoomCursor);

        return new ZoomOutTool$MyLayerGroupSubtool(this, layerGroup);
    }
}
