/*
 * A SimpleLayerGroupTool for one LayerGroup whose updateCursor override does nothing, so wherever
 * the base class calls it, the group's cursor stays as it was.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.LayerGroup;

//---------------------------------------------------------------------------
/**
 * Layer group tool that leaves the cursor unchanged.
 */
class AdvancedLayerGroupTool extends SimpleLayerGroupTool {
//---------------------------------------------------------------------------
    public AdvancedLayerGroupTool(LayerGroup g) {
        super(g);
    }
    
//---------------------------------------------------------------------------
    /**
     * Nothing.
     */
    @Override
    protected final void updateCursor() {
        // empty
    }
}

//---------------------------------------------------------------------------
// End of File
