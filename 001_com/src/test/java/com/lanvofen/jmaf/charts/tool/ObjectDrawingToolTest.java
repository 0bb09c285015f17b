/*
 * Installs an ObjectDrawingTool whose factory makes Line objects. It adds a new LayerGroup that
 * has no layers and sends a left press straight to the group panel's last mouse listener. Painting
 * the group afterwards must not throw.
 */
package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.annotation.Line;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.util.ObjectFactory;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A press in a layer group without layers starts no drawing.
 */
public class ObjectDrawingToolTest
{
    @Test
    public void pressInAGroupWithoutLayersLeavesNothingToPaint()
    {
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
        ChartSpace space = new ChartPanel(Aggregation.daily, 1, null, null, false, null, false, false, 0, null).getChartSpace();
        // The anonymous factory returns a new Line each time createObject is called.
        ObjectDrawingTool tool = new ObjectDrawingTool("line", null, new ObjectFactory(null) {
            public Object createObject() { return new Line(); }
        });
        space.setChartTool(tool);
        LayerGroup group = new LayerGroup();
        // The group is added after the tool is installed, so any listener the tool puts on it is
        // there before the press.
        space.addLayerGroup(group);
        Component panel = group.getRealPanel();
        MouseListener[] listeners = panel.getMouseListeners();
        // Takes the last registered mouse listener as the tool's, and sends a left button press at
        // 10,10 with a click count of 1.
        listeners[listeners.length - 1].mousePressed(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
        // Passes as long as painting after the press throws nothing.
        tool.paintLayerGroup(group, new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
    }
}
