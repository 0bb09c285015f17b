/*
 * A holder class that cannot be instantiated; UserGui pairs each front-end kind with the numeric
 * id that getGuiId returns.
 */
package com.peltalor.stas;

/**
 * Constants of the STAS protocol.
 */
public final class StasConstants {

    /** The kind of front end a user is set up for on the host. */
    public enum UserGui {
        NOGUI(0), STANDARD(1);

        private final int guiId;

        UserGui(int guiId) {
            this.guiId = guiId;
        }

        public int getGuiId() {
            return guiId;
        }
    }

    private StasConstants() {
    }
}
