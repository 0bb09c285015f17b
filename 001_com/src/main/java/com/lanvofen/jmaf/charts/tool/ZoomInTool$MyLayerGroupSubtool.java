package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ConstControlPoint;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.annotation.Annotation;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Holds the state of one layer group, and the mouse listener reads and writes these package fields
 * during a drag.
 */
final class ZoomInTool$MyLayerGroupSubtool extends ArrayUtil
  implements KeyListener
{
  Layer layer;
  Annotation zoomRectangle;
  ConstControlPoint startPoint;
  ConstControlPoint endPoint;
  LayerGroup layerGroup;
  /**
   * Created at field initialisation, so it exists before the constructor registers it.
   */
  private ZoomInTool$MyLayerGroupSubtool$MyMouseListener mouseListener = new ZoomInTool$MyLayerGroupSubtool$MyMouseListener(this);
  private ZoomInTool tool;

  public ZoomInTool$MyLayerGroupSubtool(ZoomInTool tool, LayerGroup layerGroup)
  {
    super(layerGroup);

    this.tool = tool;

    if (Debug.assertsEnabled) {
      Debug.assertTrue(layerGroup != null);
    }
    this.layerGroup = layerGroup;

    this.layerGroup.addMouseListener2(mouseListener);
    this.layerGroup.addMouseMotionListener(mouseListener);
    this.layerGroup.addKeyListener(this);
  }

  @Override
  public final void refresh()
  {
    // Removes all three listeners registered in the constructor.
    layerGroup.removeMouseListener(mouseListener);
    layerGroup.removeMouseMotionListener(mouseListener);
    layerGroup.removeKeyListener(this);
  }

  public final void keyTyped(KeyEvent event)
  {
  }

  public final void keyPressed(KeyEvent event)
  {
    int keyCode = event.getKeyCode();

    // KeyEvent codes: Ctrl (17) and Alt (18) show the zoom-out cursor while held, and Backspace
    // (8) undoes the last zoom.
    if (keyCode == 17)
      layerGroup.setCursor(tool.controlCursor);
    else if (keyCode == 18)
      layerGroup.setCursor(tool.altCursor);
    else if (keyCode == 8)
      layerGroup.getTopLayer().getTimeScale().undoLastZoom();
  }

  public final void keyReleased(KeyEvent event)
  {
    if ((event.getKeyCode() == 17) || (event.getKeyCode() == 18))
    {
      // Releasing either modifier restores the zoom-in cursor.
      layerGroup.setCursor(tool.zoomCursor);

      // Keep ALT from activating the menu, since it is used as a modifier.
      if (event.getKeyCode() == 18)
        event.consume();
    }
  }
}
