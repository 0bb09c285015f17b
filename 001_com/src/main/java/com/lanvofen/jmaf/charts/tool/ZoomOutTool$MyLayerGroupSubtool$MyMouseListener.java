package com.lanvofen.jmaf.charts.tool;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class ZoomOutTool$MyLayerGroupSubtool$MyMouseListener
  implements MouseListener
{
  private ZoomOutTool$MyLayerGroupSubtool subtool;

  ZoomOutTool$MyLayerGroupSubtool$MyMouseListener(ZoomOutTool$MyLayerGroupSubtool subtool)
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
    if (event.getModifiers() != 16) {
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
