package com.lanvofen.livecharts.applets;

final class MonsoonApplet$16$1 implements Runnable {
    private MonsoonApplet$16 owner;

    MonsoonApplet$16$1(MonsoonApplet$16 owner) {
        this.owner = owner;
    }

    /**
     * Resets to the defaults and loads them directly, with no persisted session layered on top. On
     * failure the busy message is cleared before the error appears.
     */
    public final void run() {
        try {
            this.owner.applet.restoreDefaultSessionProperties();
            this.owner.applet.loadSession(this.owner.applet.defaultSessionProperties);
            this.owner.applet.showMessage(null, 0);
        } catch (Exception e) {
            MonsoonApplet.logger.error("", e);
            this.owner.applet.showMessage(null, 0);
            this.owner.applet.showMessage(((MonsoonApplet) this.owner.applet).languageManager.getString("common.loaddflterrmsg", new Object[]{e.getMessage()}), 1);
        }
    }
}
