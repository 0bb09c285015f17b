package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.livecharts.common.Iconifiable;

import java.awt.Graphics;

//---------------------------------------------------------------------------
/**
 * Abstract hierarchy for Chart Tools.
 */
public interface ChartTool extends Iconifiable {
//---------------------------------------------------------------------------
    /**
     * Assume the role of ChartTool for a ChartSpace.
     */
    public void attach(ChartSpace s);

//---------------------------------------------------------------------------
    /**
     * Relinquish the role of ChartTool for a ChartSpace.
     */
    public void detach(ChartSpace s);
    
//---------------------------------------------------------------------------
    /**
     * Add another layer group
     */
    public void addLayerGroup(LayerGroup g);
    
//---------------------------------------------------------------------------
    /**
     * Remove existing layer group
     */
    public void removeLayerGroup(LayerGroup g);
    
//---------------------------------------------------------------------------
    /**
     * Add another vertical scale
     */
    public void addVerticalScale(VerticalScaleControl v);
    
//---------------------------------------------------------------------------
    /**
     * Remove vertical scale
     */
    public void removeVerticalScale(VerticalScaleControl v);
    
//---------------------------------------------------------------------------
    /**
     * Add another time scale
     */
    public void addTimeScale(TimeScaleControl t);
    
//---------------------------------------------------------------------------
    /**
     * Remove time scale
     */
    public void removeTimeScale(TimeScaleControl t);
    
//---------------------------------------------------------------------------
    /**
     * Paint the tool's decorations on a layer group
     */
    public void paintLayerGroup(LayerGroup g, Graphics graphics);

//---------------------------------------------------------------------------
//---------------------------------------------------------------------------
    /**
     * Returned string may be used to produce a button label, etc.
     */
    public String getName();
    
//---------------------------------------------------------------------------
    /**
     * Is this tool available for display in StretchCharts.  By default,
     * all tools default to being available. 
     */
    public boolean isAvailableInStretchCharts();
    
//---------------------------------------------------------------------------
    /**
     * Is this tool active?
     */
    public boolean isActive();
}

//---------------------------------------------------------------------------
// End of File
