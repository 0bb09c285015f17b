/*
 * Message that carries the login name passed to its public constructor. Its static MESSAGE_HANDLER
 * dispatches it.
 */
package com.peltalor.stas;

/**
 * A client ends its session.
 */
public class LogoffMessage extends StasMessage {

    public static final StasMessageHandler<LogoffMessage> MESSAGE_HANDLER = new StasMessageHandler<LogoffMessage>(LogoffMessage.class);

    private String loginName;

    private LogoffMessage() {
    }

    public LogoffMessage(String loginName) {
        this.loginName = loginName;
    }
}
