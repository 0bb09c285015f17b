package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.UltimateMouseListener;

import java.awt.event.MouseEvent;

final class Text$MyMouseListener extends UltimateMouseListener {
    private Text text;

    Text$MyMouseListener(Text text) {
        this.text = text;
    }

    /**
     * A single click on the already selected text hands it to the text tool for in-place editing;
     * double clicks are ignored. This needs an attached layer and a tool set through setTool.
     */
    @Override
    public final void mouseClicked(MouseEvent e) {
        if (text.layer3.getChartSpace().getSelectedObject() == text &&
            e.getClickCount() < 2) {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(text.tool != null);
            }
            text.tool.setText(text);
            text.layer3.getChartSpace().setChartTool(text.tool);
        }
    }
}
