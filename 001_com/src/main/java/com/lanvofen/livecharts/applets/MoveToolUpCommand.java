/*
 * Command bound to one tool holder in one tool panel that moves the holder up by one visible
 * position. A holder that is already first in the bottom panel crosses over to the top panel.
 * Otherwise only the order of components within its own panel changes.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LineToolHolder;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.util.Command;

import java.awt.Component;

public class MoveToolUpCommand implements Command {
    private ToolPanel panel;
    private LineToolHolder holder;
    private MonsoonApplet applet;

    MoveToolUpCommand(MonsoonApplet applet, ToolPanel panel, LineToolHolder holder) {
        this.applet = applet;
        this.panel = panel;
        this.holder = holder;
    }

    /**
     * Moves the holder one visible slot toward the start, skipping hidden components in between.
     * The first visible holder of the bottom bar goes to the end of the top bar instead.
     */
    public final void execute() {
        // if we are trying to move up the first visible item in the bottom bar - just move the button to the top bar
        if (panel == applet.bottomToolPanel && panel.isFirstVisible(holder)) {
            panel.remove(holder);
            // add without an index appends, so the holder lands after all the top panel's
            // components.
            applet.topToolPanel.add(holder);
            return;
        }
        // otherwise move the holder to the position of the nearest visible component before it
        Component[] components = panel.getComponents();
        // getComponents returns a new array, so removing the holder does not disturb this scan.
        // The method returns right after the first move.
        for (int i = 0; i < components.length; i++) {
            if (holder == components[i]) {
                for (int j = i - 1; j >= 0; j--) {
                    if (components[j].isVisible()) {
                        panel.remove(holder);
                        // The holder sat later, at i, so removing it leaves index j unchanged and
                        // the holder lands just before the visible component. If no visible
                        // component precedes it, nothing changes.
                        panel.add(holder, j);
                        return;
                    }
                }
            }
        }
    }

    MoveToolUpCommand() {
    }
}
