/*
 * Cleans up the chart panel after an object is removed from a layer: it clears the selection and
 * status text, then removes the empty layer or its whole pane.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.chart.morpheus.ChartPanel;

public class LayerListener
{
	public void onLayerObjectRemoved(Layer layer, LayerObject layerobject)
	{
		// If the removed object was the selection, the selection is cleared and the status text
		// emptied.
		if(layerobject == ChartPanel.getSelection(panel))
		{
			ChartPanel.clearSelection(panel, null);
			ChartPanel.getStatusText(panel).setString("");
		}
		if(layer.isEmpty())
		{
			int i = panel.getPaneIndex2(layer);
			LayerGroup layergroup = panel.getLayerGroup(i);
			// Pane 0 is never removed here. A later pane is removed only when its whole layer
			// group is empty; otherwise only the empty layer goes.
			if(i != 0 && layergroup.isEmpty())
			{
				panel.removePane(i);
			} else
			{
				if(layerobject != ChartPanel.getSelection(panel))
					panel.removeLayer(layer);
				return;
			}
			return;
		} else
		{
			return;
		}
	}

	public LayerListener(ChartPanel chartpanel)
	{
		panel = chartpanel;
	}

	public final ChartPanel panel;
}
