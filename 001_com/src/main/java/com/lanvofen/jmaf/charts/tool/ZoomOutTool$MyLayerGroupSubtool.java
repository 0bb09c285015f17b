package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

/**
 * Registers only a click listener, with no key or motion handling.
 */
final class ZoomOutTool$MyLayerGroupSubtool extends ArrayUtil
{
  private ZoomOutTool$MyLayerGroupSubtool$MyMouseListener mouseListener;

  Layer layer;
  LayerGroup layerGroup;

  public ZoomOutTool$MyLayerGroupSubtool(ZoomOutTool tool, LayerGroup layerGroup)
  {
    super(layerGroup);

    mouseListener = new ZoomOutTool$MyLayerGroupSubtool$MyMouseListener(this);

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
}
