/*
 * Gives each layer group its own ManipulationLayerGroupTool and, when a group is painted, looks up
 * that group's tool and acts only when its mode is nonzero.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.util.ArrayUtil;

import java.awt.Graphics;

public final class ManipulationTool extends StandardToolBase {
  public ManipulationTool(String name) {
    this.setName(name);
  }

  @Override
  protected final ArrayUtil createLayerGroupTool(LayerGroup layerGroup) {
    return new ManipulationLayerGroupTool(layerGroup);
  }

  @Override
  public final void paintLayerGroup(LayerGroup layerGroup, Graphics graphics) {
    // The cast holds only while the base class hands back the tool that createLayerGroupTool built
    // for this group.
    ManipulationLayerGroupTool tool = (ManipulationLayerGroupTool) this.findLayerGroupTool(layerGroup);
    if (tool.mode != 0) {
      tool.layerGroup2.getTopLayer();
    }

  }
}
