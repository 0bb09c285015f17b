/*
 * Message from the host that carries one drop-type string, given only through the public
 * constructor. Listeners receive it through its static MESSAGE_HANDLER.
 */
package com.peltalor.stas;

/**
 * The host ends a client's session; the drop type says why.
 */
public class ForcedLogoutMessage extends StasMessage {

    public static final StasMessageHandler<ForcedLogoutMessage> MESSAGE_HANDLER = new StasMessageHandler<ForcedLogoutMessage>(ForcedLogoutMessage.class);

    private String dropType;

    /**
     * Leaves dropType null.
     */
    private ForcedLogoutMessage() {
    }

    public ForcedLogoutMessage(String dropType) {
        this.dropType = dropType;
    }

    public String getDropType() {
        return dropType;
    }
}
