/*
 * Command that toggles the global SNAP_TO_GRID entry in the LCProperties singleton and then
 * revalidates the applet so its layout picks up the new value.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.util.Command;

/**
 * Enables or disables the snap to grid setting.
 */
public class ToggleSnapToGridCommand implements Command {
    private MonsoonApplet applet;

    ToggleSnapToGridCommand(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        LCProperties properties = LCProperties.getInstance();
        // Flips the stored flag, which is saved as "true" or "false".
        boolean snapToGridEnabled = properties.getBoolean("SNAP_TO_GRID");
        // Example: a stored "true" is read as true and written back as "false", and the next
        // execute restores "true".
        properties.setString("SNAP_TO_GRID", String.valueOf(!snapToGridEnabled));
        // Lays the applet out again after the change.
        applet.validate();
    }

    ToggleSnapToGridCommand() {}
}
