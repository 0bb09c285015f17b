/*
 * The public constructor fixes sender, text, severity and the notification flag and stamps the
 * time; there are no setters, only getters.
 */
package com.peltalor.stas;

import java.util.Date;

/**
 * A text the host sends to users: to one user, or (a notification) to every user who subscribed to
 * notifications with a {@link StasNotificationSubscription}.
 */
public class StasUserMessage extends StasMessage {

    public static final StasMessageHandler<StasUserMessage> MESSAGE_HANDLER = new StasMessageHandler<StasUserMessage>(StasUserMessage.class);

    private String sender;
    private String text;
    /** "INFO", "WARN", "ALERT" or "ERROR". */
    private String severity;
    private boolean notification;
    private Date sentTime;

    /**
     * Leaves every field unset, sentTime included, so an instance made this way returns null from
     * getSentTime.
     */
    private StasUserMessage() {
    }

    public StasUserMessage(String sender, String text, String severity, boolean notification) {
        this.sender = sender;
        this.text = text;
        this.severity = severity;
        this.notification = notification;
        // The time comes from the local clock at construction.
        this.sentTime = new Date();
    }

    public String getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public String getSeverity() {
        return severity;
    }

    public boolean isNotification() {
        return notification;
    }

    public Date getSentTime() {
        return sentTime;
    }
}
