package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

//---------------------------------------------------------------------------
final class LevelLineTool$MyLayerGroupSubtool extends ArrayUtil {
//---------------------------------------------------------------------------
    // Data
    LayerGroup layerGroup;
    private LevelLineTool$MyLayerGroupSubtool$MyMouseListener mouseListener;

//---------------------------------------------------------------------------
    // Construction & Initialization
    public LevelLineTool$MyLayerGroupSubtool(
            LevelLineTool owner, LayerGroup w) {
        super(w);

        // The listener keeps a reference back to this subtool so it can reach layerGroup when a
        // click arrives.
        mouseListener = new LevelLineTool$MyLayerGroupSubtool$MyMouseListener(this);
    
        if(Debug.assertsEnabled) {
            Debug.assertTrue(w != null);
        }
    
        layerGroup = w;
        // The listener added here stays registered until refresh() removes it. GenericTool calls
        // refresh() when the group is removed or the tool is detached.
        layerGroup.addMouseListener(mouseListener);
    }

//---------------------------------------------------------------------------
    public final void refresh() {
        layerGroup.removeMouseListener(mouseListener);
    }

//---------------------------------------------------------------------------
}

//---------------------------------------------------------------------------
// End of File
