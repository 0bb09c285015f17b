package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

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

        return new MyLayerGroupSubtool(this, layerGroup);
    }

    /**
     * Registers only a click listener, with no key or motion handling.
     */
    static final class MyLayerGroupSubtool extends ArrayUtil
    {
      private MyMouseListener mouseListener;

      Layer layer;
      LayerGroup layerGroup;

      public MyLayerGroupSubtool(ZoomOutTool tool, LayerGroup layerGroup)
      {
        super(layerGroup);

        mouseListener = new MyMouseListener(this);

        if (Debug.assertsEnabled) {
          Debug.assertTrue(layerGroup != null);
        }
        this.layerGroup = layerGroup;

        this.layerGroup.addMouseListener2(mouseListener);
      }

      @Override
      public final void refresh()
      {
        // Removes the single listener added in the constructor.
        layerGroup.removeMouseListener(mouseListener);
      }

        static final class MyMouseListener
          implements MouseListener
        {
          private MyLayerGroupSubtool subtool;

          MyMouseListener(MyLayerGroupSubtool subtool)
          {
            this.subtool = subtool;
          }

          public final void mousePressed(MouseEvent event)
          {
          }

          public final void mouseReleased(MouseEvent event)
          {
          }

          public final void mouseClicked(MouseEvent event)
          {
            // Only a plain first-button click zooms out.
            if (event.getModifiers() != InputEvent.BUTTON1_MASK) {
              return;
            }
            // The click does nothing when the group has no top layer.
            subtool.layer = subtool.layerGroup.getTopLayer();

            if (subtool.layer == null) {
              return;
            }
            // Zooming out undoes the last zoom step, the same action as Backspace in ZoomInTool.
            subtool.layer.getTimeScale().undoLastZoom();
          }

          public final void mouseEntered(MouseEvent event)
          {
          }

          public final void mouseExited(MouseEvent event)
          {
          }
        }
    }
}
