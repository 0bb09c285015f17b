/*
 * Loads the default workspace from a background thread by handing the work to the Swing event
 * thread and blocking until it ends. The task resets the applet's default session properties,
 * loads them, and clears the busy message. Failures are logged and reported to the user through a
 * localized message.
 */
package com.lanvofen.livecharts.applets;

import javax.swing.SwingUtilities;

/**
 * Waits for the default-session load on the event thread. Any exception is only logged.
 */
final class LoadDefaultWorkspaceThread extends Thread {
    final MonsoonApplet applet;

    LoadDefaultWorkspaceThread(MonsoonApplet applet) {
        this.applet = applet;
    }

    @Override
    public final void run() {
        try {
            // invokeAndWait runs the task on the event thread, where Swing state may be touched,
            // and holds this thread until the task returns. It must not be called from the event
            // thread itself.
            SwingUtilities.invokeAndWait(new LoadDefaultWorkspaceTask(this));
        } catch (Exception e) {
            MonsoonApplet.logger.error("", e);
        }
    }

    static final class LoadDefaultWorkspaceTask implements Runnable {
        private LoadDefaultWorkspaceThread owner;

        LoadDefaultWorkspaceTask(LoadDefaultWorkspaceThread owner) {
            this.owner = owner;
        }

        /**
         * Resets to the defaults and loads them directly, with no persisted session layered on top. On
         * failure the busy message is cleared before the error appears.
         */
        public final void run() {
            try {
                this.owner.applet.restoreDefaultSessionProperties();
                // This loads the defaults object itself, not a copy as LoadWorkspaceThread does.
                this.owner.applet.loadSession(this.owner.applet.defaultSessionProperties);
                this.owner.applet.showMessage(null, 0);
            } catch (Exception e) {
                MonsoonApplet.logger.error("", e);
                this.owner.applet.showMessage(null, 0);
                this.owner.applet.showMessage(this.owner.applet.languageManager.getString("common.loaddflterrmsg", new Object[]{e.getMessage()}), 1);
            }
        }
    }
}
