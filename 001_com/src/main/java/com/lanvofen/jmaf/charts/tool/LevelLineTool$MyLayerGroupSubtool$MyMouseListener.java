package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.PriceLevel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

//---------------------------------------------------------------------------
/**
 * This is the MouseListener assigned to the layer group being edited
 * for the given subtool.
 */
final class LevelLineTool$MyLayerGroupSubtool$MyMouseListener
        implements MouseListener {
//---------------------------------------------------------------------------
    // Data
    /**
     * Pointer back up to the tool instance
     */
    private LevelLineTool$MyLayerGroupSubtool subtool;

//---------------------------------------------------------------------------
    // Construction & Initialization
    /**
     * Standard constructor
     */
    LevelLineTool$MyLayerGroupSubtool$MyMouseListener(LevelLineTool$MyLayerGroupSubtool s) {
        // The subtool is kept to reach its layerGroup field on each click.
        subtool = s;
    }

//---------------------------------------------------------------------------
    /**
     *  Triggered right after the layer is clicked
     */
    public final void mouseClicked(MouseEvent e) {
        // The modifiers are tested for equality, so a left click with Shift, Ctrl or another key
        // held fails the check below and is ignored.
        int modifiers = e.getModifiers();
    
    //  only react to a plain left button click
        if(modifiers != InputEvent.BUTTON1_MASK) {
            return;
        }
    
        // Only the group's top layer is used to turn the click position into a price.
        Layer targetLayer =
            subtool.layerGroup.getTopLayer();
    
    //  return if no layer
        if(targetLayer == null) {
            // A group with no layers ignores the click and selects nothing.
            return;
        }
    
    //  transform y to price
        targetLayer.getVerticalScale().updateCurrentPriceLevel(e.getY());
    
    //  get price object and make it selectable
        PriceLevel priceLevel = targetLayer.getVerticalScale().getCurrentPriceLevel();
    //  if price object exist, make it selectable
        if(priceLevel != null) {
            // The line of the price level that the vertical scale now holds for the clicked y
            // becomes the chart space's selection. If the scale yields no level, nothing is
            // selected.
            targetLayer.getChartSpace().selectObject(priceLevel.getLine());
        }
    }

//---------------------------------------------------------------------------
    /**
     *  Triggered right before the layer is clicked
     */
    public final void mousePressed(MouseEvent e) {
    
    }

//---------------------------------------------------------------------------
    /**
     *  Triggered right after the mouse button is is released
     */
    public final void mouseReleased(MouseEvent e) {
    };

//---------------------------------------------------------------------------
    public final void mouseEntered(MouseEvent e) {
    }

//---------------------------------------------------------------------------
    public final void mouseExited(MouseEvent e) {
    }

//---------------------------------------------------------------------------
}

//---------------------------------------------------------------------------
// End of File
