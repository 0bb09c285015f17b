/*
 * Request message naming the user whose notifications a client wants. It carries only that name
 * and owns a handler for its listeners.
 */
package com.peltalor.stas;

/**
 * A client asks the host for the notifications ({@link StasUserMessage}s to all subscribers) of its
 * user.
 */
public class StasNotificationSubscription extends StasMessage {

    public static final StasMessageHandler<StasNotificationSubscription> MESSAGE_HANDLER = new StasMessageHandler<StasNotificationSubscription>(StasNotificationSubscription.class);

    private String userName;

    /**
     * This no-argument constructor leaves userName null; only code inside this class can call it.
     */
    private StasNotificationSubscription() {
    }

    public StasNotificationSubscription(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
