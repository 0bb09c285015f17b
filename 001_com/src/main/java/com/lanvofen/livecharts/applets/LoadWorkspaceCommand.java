/*
 * Command that records a workspace-load action in the applet's audit counters and then asks the
 * applet to load its workspace.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

public class LoadWorkspaceCommand implements Command {
    private MonsoonApplet applet;

    LoadWorkspaceCommand(MonsoonApplet applet) {
        this.applet = applet;
    }

    /**
     * The load is recorded in the audit log before the workspace loads.
     */
    public final void execute() {
        this.applet.auditManager.incrementCounter("action.workspace.load");
        this.applet.loadWorkspace();
    }

    private LoadWorkspaceCommand() {
    }
}
