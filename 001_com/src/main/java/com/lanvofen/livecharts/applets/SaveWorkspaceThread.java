/*
 * Saves the session from a background thread. run hands a SaveSessionTask to the Swing event
 * thread with invokeAndWait, so the calling thread waits until the save and its follow-up have
 * finished. The task reaches the applet through its owner thread's applet field and persists the
 * session. It reports persistence failures as a localized message and then saves the shared
 * portfolio type.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.LCPersistenceManagerException;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.portfolio.PortfolioTypes;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Background thread that blocks until the session-save runnable has finished on the event thread.
 * Interruption and failures inside the runnable are only logged.
 */
final class SaveWorkspaceThread extends Thread {
    final MonsoonApplet applet;

    SaveWorkspaceThread(MonsoonApplet applet) {
        this.applet = applet;
    }

    @Override
    public final void run() {
        try {
            // Anything the task throws outside its own catch blocks, such as a failure in
            // saveType, arrives here wrapped in InvocationTargetException and is only logged.
            SwingUtilities.invokeAndWait(new SaveSessionTask(this));
        } catch (InterruptedException e) {
            MonsoonApplet.logger.error("", e);
        } catch (InvocationTargetException e2) {
            MonsoonApplet.logger.error("", e2);
        }
    }

    static final class SaveSessionTask implements Runnable {
        private SaveWorkspaceThread owner;

        SaveSessionTask(SaveWorkspaceThread owner) {
            this.owner = owner;
        }

        /**
         * Runs on the Swing event thread. The busy message is cleared in finally on every outcome, and
         * the shared portfolio type is saved afterwards even when either caught exception occurred.
         */
        public final void run() {
            try {
                this.owner.applet.persistSession();
            } catch (LCPersistenceManagerException e) {
                // Only persistence failures reach the user, as the localized common.errorsavingmsg
                // text with the exception message as its argument; other exceptions are only
                // logged.
                this.owner.applet.showMessage(this.owner.applet.languageManager.getString("common.errorsavingmsg", new Object[]{e.getMessage()}), 1);
            } catch (Exception e2) {
                MonsoonApplet.logger.error("", e2);
            } finally {
                this.owner.applet.showMessage(null, 2);
            }
            PortfolioManager.getInstance().saveType(PortfolioTypes.sharedPortfolioType, true);
        }
    }
}
