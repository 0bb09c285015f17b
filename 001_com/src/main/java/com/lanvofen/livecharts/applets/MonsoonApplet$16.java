package com.lanvofen.livecharts.applets;

import javax.swing.SwingUtilities;

/**
 * Waits for the default-session load on the event thread. Any exception is only logged.
 */
final class MonsoonApplet$16 extends Thread {
    final MonsoonApplet applet;

    MonsoonApplet$16(MonsoonApplet this$0) {
        this.applet = this$0;
    }

    @Override
    public final void run() {
        try {
            SwingUtilities.invokeAndWait(new MonsoonApplet$16$1(this));
        } catch (Exception e) {
            MonsoonApplet.logger.error("", e);
        }
    }
}
