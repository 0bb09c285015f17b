/*
 * Chart tool that selects the line of a price level when a layer group is clicked. Each layer
 * group gets a subtool that applies the tool's cursor and installs a mouse listener. A plain left
 * click asks the top layer's vertical scale to update its current price level from the click's y
 * position, and if a level results, selects its line in the chart space. Refreshing a subtool
 * removes its listener again. setCusorToUse changes the cursor for the tool and for every layer
 * group of the current space.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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
        // Crosshair is the default; createLayerGroupTool applies whatever cursor is current when
        // each group's subtool is created.
        cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        setName(name);
        // The normal and selected icons come from ResourceManager.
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
    
        // Needs an attached space, since the chart space is read here. Because the cursor is
        // stored in the field first, groups whose subtools are created later get the new cursor
        // too.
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
        // The cursor is set as a side effect of creating the delegate, so each group picks it up
        // when its subtool is built.
        layerGroup.setCursor(cursor);
        return new MyLayerGroupSubtool(this, layerGroup);
    }

//---------------------------------------------------------------------------

    //---------------------------------------------------------------------------
    static final class MyLayerGroupSubtool extends ArrayUtil {
    //---------------------------------------------------------------------------
        // Data
        LayerGroup layerGroup;
        /**
         * One listener per subtool, added in the constructor and removed in refresh; keeping the
         * reference lets refresh remove that exact instance.
         */
        private MyMouseListener mouseListener;

    //---------------------------------------------------------------------------
        // Construction & Initialization
        public MyLayerGroupSubtool(
                LevelLineTool owner, LayerGroup w) {
            // The listener is created before the group is stored, but it only reads layerGroup
            // when a click arrives, by which time the field is set.
            super(w);

            mouseListener = new MyMouseListener(this);
    
            if(Debug.assertsEnabled) {
                Debug.assertTrue(w != null);
            }
    
            layerGroup = w;
            layerGroup.addMouseListener(mouseListener);
        }

    //---------------------------------------------------------------------------
        public final void refresh() {
            // Removing the listener is the only release step; the group's cursor is left as it was
            // set.
            layerGroup.removeMouseListener(mouseListener);
        }

    //---------------------------------------------------------------------------

        //---------------------------------------------------------------------------
        /**
         * This is the MouseListener assigned to the layer group being edited
         * for the given subtool.
         */
        static final class MyMouseListener
                implements MouseListener {
        //---------------------------------------------------------------------------
            // Data
            /**
             * Pointer back up to the tool instance
             */
            private MyLayerGroupSubtool subtool;

        //---------------------------------------------------------------------------
            // Construction & Initialization
            /**
             * Standard constructor
             */
            MyMouseListener(MyLayerGroupSubtool s) {
                subtool = s;
            }

        //---------------------------------------------------------------------------
            /**
             *  Triggered right after the layer is clicked
             */
            public final void mouseClicked(MouseEvent e) {
                // getModifiers combines button and key masks, so the equality test with
                // BUTTON1_MASK drops clicks of other buttons and clicks made with Shift, Ctrl or
                // other keys held.
                int modifiers = e.getModifiers();
    
            //  only react to a plain left button click
                if(modifiers != InputEvent.BUTTON1_MASK) {
                    return;
                }
    
                // Only the group's top layer is used to map the click, even when several layers
                // are stacked.
                Layer targetLayer =
                    subtool.layerGroup.getTopLayer();
    
            //  return if no layer
                if(targetLayer == null) {
                    return;
                }
    
            //  transform y to price
                targetLayer.getVerticalScale().updateCurrentPriceLevel(e.getY());
    
            //  get price object and make it selectable
                PriceLevel priceLevel = targetLayer.getVerticalScale().getCurrentPriceLevel();
            //  if price object exist, make it selectable
                if(priceLevel != null) {
                    // Selection goes through the layer's chart space, so the level's line becomes
                    // the selected object there.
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
    }
}

//---------------------------------------------------------------------------
// End of File
