package com.lanvofen.livecharts.applets;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Background thread that blocks until the session-save runnable has finished on the event thread.
 * Interruption and failures inside the runnable are only logged.
 */
final class MonsoonApplet$13 extends Thread {
    final MonsoonApplet applet;

    MonsoonApplet$13(MonsoonApplet this$0) {
        this.applet = this$0;
    }

    @Override
    public final void run() {
        try {
            SwingUtilities.invokeAndWait(new MonsoonApplet$13$1(this));
        } catch (InterruptedException e) {
            MonsoonApplet.logger.error("", e);
        } catch (InvocationTargetException e2) {
            MonsoonApplet.logger.error("", e2);
        }
    }
}
