package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;

import java.awt.Cursor;
import java.awt.Graphics;
import java.util.Enumeration;

//---------------------------------------------------------------------------
/**
 * This is a simple tool for placing levellines on the chart.
 */
public final class LevelLineTool extends StandardToolBase {
//---------------------------------------------------------------------------
    private Cursor cursor;

//---------------------------------------------------------------------------
    public LevelLineTool(String name) {
        // Crosshair is the default until setCusorToUse replaces it. Groups whose delegates are
        // created later take whichever cursor is current.
        cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        setName(name);
        setIcon(ResourceManager.levelLineStateIcon);
        setSelectedIcon(ResourceManager.levelLineDarkIcon);
    
    }

//---------------------------------------------------------------------------
    public final void paintLayerGroup(LayerGroup lg, Graphics g) {
        findLayerGroupTool(lg);
    }
    
//---------------------------------------------------------------------------
    public final void setCusorToUse(Cursor c) {
        cursor = c;
    
        // This requires the tool to be attached, because getChartSpace() is null otherwise. Only
        // groups present now are updated here.
        ChartSpace space = getChartSpace();
        Enumeration elements = space.getLayerGroups();
        for(; elements.hasMoreElements(); ) {
            LayerGroup grp = (LayerGroup)elements.nextElement();
            grp.setCursor(c);
        }
    }

//---------------------------------------------------------------------------
    public final void setNextTool(ChartTool nextTool) {
        // stub method
    }

//---------------------------------------------------------------------------
    final protected ArrayUtil createLayerGroupTool(
            LayerGroup layerGroup) {
        // Each group gets the cursor as its delegate is created, so groups added after
        // setCusorToUse match as well.
        layerGroup.setCursor(cursor);
        return new LevelLineTool$MyLayerGroupSubtool(this, layerGroup);
    }

//---------------------------------------------------------------------------
}

//---------------------------------------------------------------------------
// End of File
