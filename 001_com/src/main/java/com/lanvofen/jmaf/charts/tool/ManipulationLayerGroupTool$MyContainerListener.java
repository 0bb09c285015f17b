package com.lanvofen.jmaf.charts.tool;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

/**
 * Installs or removes the tool's header listeners on components added to
 * or removed from a watched panel.
 */
final class ManipulationLayerGroupTool$MyContainerListener implements ContainerListener
{
    /**
     * The tool whose install and remove methods handle the changed child.
     */
    private ManipulationLayerGroupTool tool;

    ManipulationLayerGroupTool$MyContainerListener(ManipulationLayerGroupTool tool) {
        this.tool = tool;
    }

    public final void componentAdded(ContainerEvent evt) {
        // Children that are not ChameleonPanelUnderlay are ignored by the tool.
        tool.installComponentListeners(evt.getChild());
    }

    public final void componentRemoved(ContainerEvent evt) {
        tool.removeComponentListeners(evt.getChild());
    }
}
