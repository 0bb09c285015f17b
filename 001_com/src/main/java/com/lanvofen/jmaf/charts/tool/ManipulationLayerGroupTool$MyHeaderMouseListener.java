package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.HeaderCell;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.util.awt.ChameleonPanelUnderlay;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

/**
 * Selects the object behind a clicked header cell.
 */
final class ManipulationLayerGroupTool$MyHeaderMouseListener extends MouseAdapter
{
    private ManipulationLayerGroupTool tool;

    ManipulationLayerGroupTool$MyHeaderMouseListener(ManipulationLayerGroupTool tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent evt) {

        boolean rightClick =
            evt.getClickCount() == 1 &&
            evt.getButton() == MouseEvent.BUTTON3;
        HeaderCell cell =
            (HeaderCell)((ChameleonPanelUnderlay)evt.getComponent()).
                getChameleonPanel();
        LayerObject obj = cell.getLayerObject();
        Layer layer = obj.getLayer();
        // For a MainObject, the main plot is selected rather than the clicked object.
        if(obj instanceof MainObject) {
            // Select and possibly open a dialog
            Plot plot = ((MainObject)obj).getMainPlot();
            tool.layerGroup2.getChartSpace().select(plot);
            if(rightClick) {
                tool.layerGroup2.getChartSpace().showContextMenu(evt);
            } else { // left or double-click
                // A left or double click also refreshes the selection, and a double click then
                // opens the properties dialog.
                tool.layerGroup2.updateSelection();
                if(evt.getClickCount() == 2)
                    tool.openPropertiesDialog(plot);
            }
        } else { // LayerObject
            // Only the first visual object owned by obj is selected. If obj owns none, the click
            // does nothing.
            for(Enumeration e=layer.getVisualObjects();
                e.hasMoreElements();)
            {
                VisualObject vo = (VisualObject)e.nextElement();
                if(vo.getOwner() != obj){continue;}
                tool.layerGroup2.getChartSpace().select(vo);
                if(rightClick) {
                    tool.layerGroup2.getChartSpace().showContextMenu(evt);
                    break;
                } else { // left or double-click
                    tool.layerGroup2.updateSelection();
                    if(evt.getClickCount() == 2)
                        tool.openPropertiesDialog(vo);
                    break;
                }
            }
        }
    }

}
