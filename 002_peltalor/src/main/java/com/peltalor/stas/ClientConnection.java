/*
 * Server-side connection that joins a static client list on register and leaves it when its state
 * becomes CLOSED, so broadcast reaches every open client. It also records whether the client is
 * flipped.
 */
package com.peltalor.stas;

import com.peltalor.util.dingo.MessageLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Server end of a link to one client. All open client connections are kept so that messages can be
 * broadcast to them.
 */
public abstract class ClientConnection extends AbstractStasConnection {

    /**
     * Copy-on-write, so broadcast can iterate while connections register or close on other
     * threads.
     */
    private static final List<ClientConnection> CLIENTS = new CopyOnWriteArrayList<ClientConnection>();

    private volatile boolean flipped;

    protected ClientConnection(MessageLogger messageLogger, StasConnectionListener listener) {
        super(messageLogger, listener);
    }

    /**
     * Sends the message to every connected client that the filter accepts (all of them when the
     * filter is null).
     */
    public static void broadcast(StasMessage message, SendFilter filter) {
        for (ClientConnection c : CLIENTS) {
            // Registered clients that are not yet CONNECTED are skipped.
            if (c.getState() == ConnectionState.CONNECTED && (filter == null || filter.shouldSend(message, c))) {
                c.send(message);
            }
        }
    }

    static List<ClientConnection> clients() {
        return CLIENTS;
    }

    protected void register() {
        CLIENTS.add(this);
    }

    @Override
    protected void setState(ConnectionState newState) {
        // Removed before listeners hear of CLOSED, so broadcasts started after this point no
        // longer include it.
        if (newState == ConnectionState.CLOSED) {
            CLIENTS.remove(this);
        }
        super.setState(newState);
    }

    /** Whether the client sees orders from the broker's side (a broker client). */
    public boolean isFlipped() {
        return flipped;
    }

    protected void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }
}
