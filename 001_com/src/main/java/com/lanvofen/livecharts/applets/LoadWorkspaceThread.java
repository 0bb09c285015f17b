/*
 * Loads the saved workspace by running a task on the Swing event thread from a background thread.
 * Under the applet's lock, the task rebuilds the defaults, layers the persisted session onto a
 * copy and loads that copy. It then logs the elapsed time and clears the busy message; on failure
 * it shows a localized error instead.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Background thread that waits for the workspace load to finish on the event thread. Interruption
 * and failures inside the runnable are only logged.
 */
final class LoadWorkspaceThread extends Thread {
    final MonsoonApplet applet;

    LoadWorkspaceThread(MonsoonApplet applet) {
        this.applet = applet;
    }

    @Override
    public final void run() {
        try {
            // The task catches every Exception itself, so InvocationTargetException here only
            // carries errors the task lets through.
            SwingUtilities.invokeAndWait(new LoadWorkspaceTask(this));
        } catch (InterruptedException e) {
            MonsoonApplet.logger.error("", e);
        } catch (InvocationTargetException e2) {
            MonsoonApplet.logger.error("", e2);
        }
    }

    static final class LoadWorkspaceTask implements Runnable {
        private LoadWorkspaceThread owner;

        LoadWorkspaceTask(LoadWorkspaceThread owner) {
            this.owner = owner;
        }

        public final void run() {
            try {
                long now = System.currentTimeMillis();
                LCSessionProperties sp = null;
                // Locking the applet makes restoring the defaults, copying them and layering the
                // persisted session one step. Loading then works on the copy rather than on
                // defaultSessionProperties itself.
                synchronized (this.owner.applet) {
                    this.owner.applet.restoreDefaultSessionProperties();
                    sp = this.owner.applet.defaultSessionProperties.copy();
                    this.owner.applet.loadPersistedSession(sp);
                    this.owner.applet.loadSession(sp);
                }
                // The timing covers the whole locked section, from resetting the defaults to the
                // end of loadSession.
                MonsoonApplet.logger.info("Workspace loaded in " + (System.currentTimeMillis() - now) + " ms.");
                this.owner.applet.showMessage(null, 0);
            } catch (Exception e) {
                MonsoonApplet.logger.error("", e);
                // The busy message is cleared before the load error is shown.
                this.owner.applet.showMessage(null, 0);
                // The exception's message fills the parameter of the localized pattern.
                this.owner.applet.showMessage(this.owner.applet.languageManager.getString("common.loaderrmsg", new Object[]{e.getMessage()}), 1);
            }
        }
    }
}
