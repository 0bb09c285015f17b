/*
 * Message that carries a user id and has only a private constructor and a getter. Its static
 * MESSAGE_HANDLER dispatches it.
 */
package com.peltalor.stas;

/**
 * A user known to the host.
 */
public class PatsUser extends StasMessage {

    public static final StasMessageHandler<PatsUser> MESSAGE_HANDLER = new StasMessageHandler<PatsUser>(PatsUser.class);

    private String userId;

    private PatsUser() {
    }


    public String getUserId() {
        return userId;
    }
}
