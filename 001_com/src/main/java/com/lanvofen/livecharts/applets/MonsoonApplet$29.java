package com.lanvofen.livecharts.applets;

import com.lanvofen.util.Command;

/**
 * Opens saved workspace history window
 */
public class MonsoonApplet$29 implements Command {
    /**
     * The no-argument constructor leaves this null.
     */
    private MonsoonApplet applet;

    MonsoonApplet$29(MonsoonApplet applet) {
        this.applet = applet;
    }

    public final void execute() {
        applet.showWorkspaceHistory();
    }

    MonsoonApplet$29() {}
}
