/*
 * Builds an AdvancedTabbedPane with two pages and no selection, then checks that a tab button can
 * still create its tooltip. LiveChartState is set up first with a proxy LCPadContainer that
 * returns empty session properties for methods returning LCSessionProperties, false for boolean
 * methods and null for everything else.
 */
package com.lanvofen.livecharts.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Proxy;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * The page tabs of the workspace.
 */
public class AdvancedTabbedPaneTest {

    @Test
    public void tabTooltipShowsWhileNoPageIsSelected() {
        LiveChartState.create((LCPadContainer) Proxy.newProxyInstance(LCPadContainer.class.getClassLoader(),
            new Class[] { LCPadContainer.class }, (proxy, method, args) ->
                method.getReturnType() == LCSessionProperties.class ? new LCSessionProperties()
                : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        AdvancedTabbedPane pane = new AdvancedTabbedPane();
        pane.addTab("Page 1", new JPanel());
        pane.addTab("Page 2", new JPanel());
        // nothing selected yet, as when the saved page lies past the loaded pages
        assertEquals(-1, pane.getSelectedIndex());

        // Tab 1 is reached through the pane's tabs list and its tabButton field, and createToolTip
        // must return a tooltip even while the selected index is -1.
        MonsoonTabButton button = ((AdvancedTabbedPane.Tab) pane.tabs.get(1)).tabButton;
        assertNotNull(button.createToolTip());
    }
}
