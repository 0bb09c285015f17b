/*
 * Message that carries one reason string, set only through the public constructor. Its static
 * MESSAGE_HANDLER dispatches received instances to listeners.
 */
package com.peltalor.stas;

/**
 * The host refused a login, with the reason.
 */
public class LoginFailedMessage extends StasMessage {

    public static final StasMessageHandler<LoginFailedMessage> MESSAGE_HANDLER = new StasMessageHandler<LoginFailedMessage>(LoginFailedMessage.class);

    private String reason;

    private LoginFailedMessage() {
    }

    public LoginFailedMessage(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
