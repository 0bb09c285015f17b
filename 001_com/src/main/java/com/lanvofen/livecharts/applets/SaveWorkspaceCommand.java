/*
 * Command that, when executed, raises the workspace-save audit counter on the applet's audit
 * manager and then asks the applet to save its workspace.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

public class SaveWorkspaceCommand implements Command {
    private MonsoonApplet applet;

    SaveWorkspaceCommand(MonsoonApplet applet) {
        this.applet = applet;
    }

    /**
     * The save is recorded in the audit log before it runs.
     */
    public final void execute() {
        this.applet.auditManager.incrementCounter("action.workspace.save");
        this.applet.saveWorkspace();
    }

    SaveWorkspaceCommand() {
    }
}
