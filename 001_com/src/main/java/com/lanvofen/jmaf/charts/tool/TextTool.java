package com.lanvofen.jmaf.charts.tool;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.jmaf.charts.annotation.Text;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.SynchronizedTimer;

import java.awt.Cursor;
import java.awt.Graphics;
import java.util.Enumeration;

/**
 * Tool that creates a new text annotation, or edits the preset one from setText. Each layer group
 * gets its own subtool, which holds the edit state.
 */
public final class TextTool extends StandardToolBase {

    private Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /**
     * Tool switched to when editing ends by Enter, Escape or a click. When null, this tool stays
     * active.
     */
    ChartTool nextTool = null;
    // drives the caret blinking of the text being edited
    static final SynchronizedTimer blinkTimer = new SynchronizedTimer(500L, 1);
    Text text;

    public TextTool(String toolName) {
        super();
        setName(toolName);
        setIcon(ResourceManager.textStateIcon);
        setSelectedIcon(ResourceManager.textDarkIcon);
    }


    public TextTool(String toolName, Text text) {
        this(toolName);
        this.text = text;
    }


    @Override
    public boolean isActive() {
        return false;
    }

    // ==========================
    // === Graphics related ===
    // ==========================

    @Override
    protected ArrayUtil createLayerGroupTool(LayerGroup layerGroup) {
        layerGroup.setCursor(cursor);
        return new TextTool$MyLayerGroupSubtool(this, layerGroup);
    }


    @Override
    public void paintLayerGroup(LayerGroup layerGroup, Graphics g) {
        // The cast holds because createLayerGroupTool is the only place that makes this tool's
        // layer group tools.
        TextTool$MyLayerGroupSubtool subtool = (TextTool$MyLayerGroupSubtool) findLayerGroupTool(layerGroup);

        if (subtool.text != null) {
            if (Debug.assertsEnabled) {
                Debug.assertTrue(subtool.layer != null);
                Debug.assertTrue(subtool.text != null);
            }

            // The annotation is drawn before the caret so the caret ends up on top.
            subtool.layer.drawAnnotation(subtool.text, g);
            subtool.drawText(g);
        }
    }

    @Override
    public void detach(ChartSpace cs) {
        super.detach(cs);
        // With text cleared, subtools made later start a new text. finishEdit then disposes a
        // cancelled text instead of restoring it.
        text = null;
    }

    // =====================
    // === Configuration ===
    // =====================

    public void setCusorToUse(Cursor cursor) {
        // The cursor is stored so layer groups set up later get it too. A chart space must be
        // attached here.
        this.cursor = cursor;

        ChartSpace cs = getChartSpace();
        Enumeration en = cs.getLayerGroups();

        while (en.hasMoreElements()) {
            LayerGroup lg = (LayerGroup) en.nextElement();
            lg.setCursor(cursor);
        }
    }

    public void setNextTool(ChartTool tool) {
        nextTool = tool;
    }

    /**
     * Subtools built after this edit the given text, but only in its own layer group.
     */
    public void setText(Text text) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(text != null);
        }

        this.text = text;
    }
}
