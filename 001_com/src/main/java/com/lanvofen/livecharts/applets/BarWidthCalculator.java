/*
 * Moves a tool holder one visible slot later in its tool panel when run as a command, or from the
 * end of the top panel to the front of the bottom panel; a static helper also trims a bar width.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.LineToolHolder;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.util.Command;

import java.awt.Component;

public class BarWidthCalculator implements Command {
    private ToolPanel panel;
    private LineToolHolder holder;
    /**
     * The applet supplies both tool panels, so the command can tell whether panel is the top one.
     */
    private MonsoonApplet applet;

    BarWidthCalculator(MonsoonApplet applet, ToolPanel panel, LineToolHolder holder) {
        this.applet = applet;
        this.panel = panel;
        this.holder = holder;
    }

    /**
     * This mirrors moving up: the holder moves one visible slot toward the end. The last visible
     * holder of the top bar goes to the front of the bottom bar instead.
     */
    public final void execute() {
        // if we are trying to move down the last visible item in the top bar - just move the button to the bottom bar
        if (panel == applet.topToolPanel && panel.isLastVisible(holder)) {
            panel.remove(holder);
            applet.bottomToolPanel.add(holder, 0);
            return;
        }
        // otherwise move the holder to the position of the nearest visible component after it
        Component[] components = panel.getComponents();
        // Hidden components between the holder and the target are skipped; if nothing visible
        // follows, the holder stays where it is.
        for (int i = 0; i < components.length; i++) {
            if (holder == components[i]) {
                for (int j = i + 1; j < components.length; j++) {
                    if (components[j].isVisible()) {
                        panel.remove(holder);
                        // Removing the holder shifts later components down by one, so index j puts
                        // it just after the visible component. For example, with the holder at 1
                        // and a visible component at 3, that component moves to 2 and the holder
                        // goes to 3.
                        panel.add(holder, j);
                        return;
                    }
                }
            }
        }
    }

    public BarWidthCalculator() {
    }

    /**
     * Small widths stay as they are: 1 and 2 keep their width because a third of them rounds down
     * to 0, and 0 gives 0.
     */
    public static int getUsefulBarWidth(int barWidth) {
        // Integer division keeps about two thirds of the width: 10 gives 10 - 3 = 7, and 2 gives
        // 2.
        return barWidth - (barWidth / 3);
    }
}
