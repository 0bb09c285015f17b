/*
 * Scrolls a layer group's chart by dragging with the left button. A press records the anchor pixel
 * and starts a drag on vertical scales that are in auto-scale mode. Each drag event scrolls all
 * vertical scales by the y change and each distinct time scale by the x change, then moves the
 * anchor. The release ends the drag and resets the cursor. The constructor registers this object
 * as key, mouse, motion and layer-group listener, refresh removes all four, and the dragging flag
 * links press, drag and release.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartPermissions;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.LayerGroupListener;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * One instance serves one layer group for its whole lifetime.
 */
class SimpleLayerGroupTool
        extends ArrayUtil
        implements LayerGroupListener,
        KeyListener, MouseListener, MouseMotionListener
{
    /***************************************************************************
     *
     * Private data
     *
     ***************************************************************************/

    private int anchorX;
    /**
     * anchorX and anchorY hold the last mouse pixel already turned into scrolling. Each drag
     * scrolls only by the distance from this anchor.
     */
    private int anchorY;
    private final LayerGroup layerGroup;
    /**
     * Set only by an accepted press, so drags and releases without one are ignored.
     */
    private boolean dragging = false;

    public LayerGroup getLayerGroup()
    {
        return layerGroup;
    }


    /***************************************************************************
     *
     * Creation/disposal
     *
     ***************************************************************************/

    public SimpleLayerGroupTool( LayerGroup source )
    {
        super( source );
        layerGroup = source;
        // All four registrations are undone together in refresh.
        layerGroup.addKeyListener( (KeyListener) this );
        layerGroup.addMouseListener( (MouseListener) this );
        layerGroup.addMouseMotionListener( (MouseMotionListener) this );
        layerGroup.addListener( (LayerGroupListener) this );

        updateCursor();
    }

    @Override
    public void refresh()
    {
        layerGroup.removeKeyListener( (KeyListener) this );
        layerGroup.removeMouseListener( (MouseListener) this );
        layerGroup.removeMouseMotionListener( (MouseMotionListener) this );
        layerGroup.removeListener( (LayerGroupListener) this );
    }

    /**
     * Key events are received but have no effect.
     */
    public void keyPressed( KeyEvent keyevent )
    {
    }

    public void keyReleased( KeyEvent keyevent )
    {
    }

    public void keyTyped( KeyEvent keyevent )
    {
    }


    /***************************************************************************
     *
     * Mouse listener interface
     *
     ***************************************************************************/

    public void mousePressed( MouseEvent mouseEvent )
    {
        if (mouseEvent.getModifiers() != InputEvent.BUTTON1_MASK)
        {
            return;
        }

        // While scrolling is not permitted no drag starts, so the drag and release that follow are
        // ignored too.
        if (!ChartPermissions.scrollable)
        {
            return;
        }
        dragging = true;
        // The hand cursor appears only when no stretch period is set. Otherwise the cursor is left
        // unchanged until release.
        if (layerGroup.getChartSpace().getChartProperties().getStretchPeriod() == StretchPeriod.none)
        {
            layerGroup.setCursor( ResourceManager.handCursor );
        }
        anchorX = mouseEvent.getX();
        anchorY = mouseEvent.getY();
        int numVerticalScales = layerGroup.getNumVerticalScales();
        for (int i = 0; i < numVerticalScales; i++)
        {
            VerticalScaleControl verticalScale;
            // beginDrag is called only on scales that report auto-scale.
            if ((verticalScale = layerGroup.getVerticalScale( i )).getAutoScale())
            {
                verticalScale.beginDrag();
            }
        }
    }

    public void mouseDragged( MouseEvent mouseEvent )
    {
        if (dragging == false)
        {
            return;
        }
        int barChartMoveHint = mouseEvent.getX();
        int totalVMoveHint = mouseEvent.getY();
        // The list is rebuilt on every drag event. hasElement skips duplicates, so a time scale
        // shared by several layers is scrolled only once.
        FastVector timeScalesMap = new FastVector();
        int numLayers = layerGroup.getNumLayers();
        for (int i = 0; i < numLayers; i++)
        {
            Layer layer;
            TimeScaleControl timeScale = (layer = layerGroup.getLayer( i )).getTimeScale();
            if (timeScalesMap.hasElement( timeScale ) == false)
            {
                timeScalesMap.appendElement( timeScale );
            }
        }
        // For example, anchorY = 200 and mouse y = 190 gives scrollBy(-10) on each vertical scale,
        // and the anchor becomes 190.
        if (totalVMoveHint != anchorY)
        {
            int numVerticalScales = layerGroup.getNumVerticalScales();
            for (int i = 0; i < numVerticalScales; i++)
            {
                VerticalScaleControl vscale;
                (vscale = layerGroup.getVerticalScale( i )).scrollBy( totalVMoveHint - anchorY );
            }
            anchorY = totalVMoveHint;
        }
        // For example, anchorX = 100 with the mouse at 110 asks each time scale to scroll 10
        // pixels. If two scales report moving 10 and 6, movedX is 16 and the anchor becomes 100 +
        // 16 / 2 = 108 with integer division. Distance no scale moved is offered again on the next
        // event.
        if (barChartMoveHint != anchorX)
        {
            int movedX = 0;
            TimeScaleControl timeScale;
            for (int i = 0; i < timeScalesMap.getCount(); i++)
            {
                timeScale = (TimeScaleControl) timeScalesMap.get( i );
                int movedAmount = timeScale.scrollByPixels( barChartMoveHint - anchorX );
                movedX += movedAmount;
            }
            anchorX = anchorX + movedX / timeScalesMap.getCount();
        }
    }

    public void mouseReleased( MouseEvent mouseEvent )
    {
        if (dragging == false)
        {
            return;
        }
        dragging = false;
        // The default cursor is restored here, not the one updateCursor would choose.
        layerGroup.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        int numVerticalScales = layerGroup.getNumVerticalScales();
        for (int i = 0; i < numVerticalScales; i++)
        {
            VerticalScaleControl scaleControl;
            if ((scaleControl = layerGroup.getVerticalScale( i )).getAutoScale())
            {
                // The same auto-scale test as in mousePressed picks the scales that get this call.
                scaleControl.setAutoScale(true);
            }
        }
    }

    public void mouseMoved( MouseEvent mouseEvent )
    {
    }

    public void mouseEntered( MouseEvent mouseEvent )
    {
    }

    public void mouseExited( MouseEvent mouseEvent )
    {
    }

    public void mouseClicked( MouseEvent mouseEvent )
    {
    }

    /**
     * Shows the move cursor if any vertical scale is not in auto-scale mode, and the resize cursor
     * otherwise, which includes a group with no vertical scales.
     */
    protected void updateCursor()
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue( layerGroup != null );
        }
        int numVerticalScales = layerGroup.getNumVerticalScales();
        for (int i = 0; i < numVerticalScales; i++)
        {
            VerticalScaleControl verticalScale;
            if ((verticalScale = layerGroup.getVerticalScale( i )).getAutoScale() == false)
            {
                layerGroup.setCursor( Cursor.getPredefinedCursor( Cursor.MOVE_CURSOR ) );
                return;
            }
        }
        layerGroup.setCursor( Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR ) );
    }

}
