package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.ObjectFactory;

import javax.swing.Icon;

public final class MultiplePointsObjectDrawingTool extends ObjectDrawingTool {

    public MultiplePointsObjectDrawingTool(String name, ResourceManager.StateIconInfo iconInfo, Icon icon, ObjectFactory factory) {
        super(name, iconInfo, icon, factory);
    }

    public MultiplePointsObjectDrawingTool(String name, ResourceManager.StateIconInfo iconInfo, ObjectFactory factory) {
        this(name, iconInfo, (Icon) null, factory);
    }

    /**
     * Always false for this tool.
     */
    @Override
    public final boolean isActive() {
        return false;
    }

    /**
     * Sets the cursor before building the subtool, whose constructor starts listening for mouse
     * input on the same layer group.
     */
    @Override
    protected final ArrayUtil createLayerGroupTool(LayerGroup layerGroup) {
        layerGroup.setCursor(this.cursorToUse);
        return new MultiplePointsObjectDrawingTool$MyLayerGroupSubtool(this, layerGroup);
    }
}
