/*
 * Command whose execute only forwards to the applet's showWorkspaceHistory method, so all work of
 * building and showing the history is done by that applet call.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

/**
 * Opens saved workspace history window
 */
public class ShowWorkspaceHistoryCommand implements Command {
    /**
     * The no-argument constructor leaves this null.
     */
    private MonsoonApplet applet;

    ShowWorkspaceHistoryCommand(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        applet.showWorkspaceHistory();
    }

    ShowWorkspaceHistoryCommand() {}
}
