package com.lanvofen.livecharts.applets;

import com.lanvofen.util.struct.LCSessionProperties;

final class MonsoonApplet$15$1 implements Runnable {
    private MonsoonApplet$15 owner;

    MonsoonApplet$15$1(MonsoonApplet$15 owner) {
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
            MonsoonApplet.logger.info("Workspace loaded in " + (System.currentTimeMillis() - now) + " ms.");
            this.owner.applet.showMessage(null, 0);
        } catch (Exception e) {
            MonsoonApplet.logger.error("", e);
            // The busy message is cleared before the load error is shown.
            this.owner.applet.showMessage(null, 0);
            this.owner.applet.showMessage(((MonsoonApplet) this.owner.applet).languageManager.getString("common.loaderrmsg", new Object[]{e.getMessage()}), 1);
        }
    }
}
