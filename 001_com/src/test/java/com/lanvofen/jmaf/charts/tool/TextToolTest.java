/*
 * Builds a TextTool subtool directly on a new layer group without layers. It feeds a click and
 * then a typed key to the listener the subtool put on the group panel. The click must leave the
 * subtool's text null, and the typed key must not throw.
 */
package com.lanvofen.jmaf.charts.tool;

import static org.junit.Assert.assertNull;

import com.lanvofen.jmaf.charts.LayerGroup;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * A click in a layer group with no layer starts no text, so a following key is ignored.
 */
public class TextToolTest
{
    @Test
    public void clickInAGroupWithoutLayersStartsNoText()
    {
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
        LayerGroup group = new LayerGroup();
        // The subtool is built without any ChartSpace, directly over the group.
        TextTool.MyLayerGroupSubtool subtool = new TextTool.MyLayerGroupSubtool(new TextTool("text"), group);
        Component panel = group.getRealPanel();
        // The last key listener on the panel is taken as the subtool's listener, which also takes
        // mouse events.
        TextTool.MyLayerGroupSubtool.MyInputListener listener = (TextTool.MyLayerGroupSubtool.MyInputListener) panel.getKeyListeners()[panel.getKeyListeners().length - 1];
        listener.mouseClicked(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 10, 10, 1, false, MouseEvent.BUTTON1));
        // With no layer to attach to, the click leaves text null.
        assertNull(subtool.text);
        // A key typed while no text exists must pass without an exception.
        listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a'));
    }
}
