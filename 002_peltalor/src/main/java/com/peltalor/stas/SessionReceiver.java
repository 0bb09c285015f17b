/*
 * Base for session components that subscribe to one StasMessageHandler. start adds this object as
 * a listener and stop removes it, so messages arrive only between those two calls. newObject
 * passes a message on to receive only when it came from the connection the session holds at that
 * moment.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.LifecycleComponent;

/**
 * A component of a session that, while started, takes the messages of one type that arrive on the
 * session's current connection (messages of other connections are ignored).
 */
public abstract class SessionReceiver<T extends StasMessage> implements LifecycleComponent, StasMessageListener<T> {

    protected final JSession session;
    private final StasMessageHandler<T> handler;

    protected SessionReceiver(JSession session, StasMessageHandler<T> handler) {
        this.session = session;
        this.handler = handler;
    }

    protected abstract void receive(T message);

    @Override
    public void newObject(T message, StasConnection connection) {
        // Compares by identity against the session's connection on every call. After a reconnect,
        // late messages from the old connection are therefore dropped, with no state kept here.
        if (connection == session.getStasConnection()) {
            receive(message);
        }
    }

    @Override
    public void start() {
        handler.addListener(this);
    }

    @Override
    public void stop() {
        handler.removeListener(this);
    }

    public StasConnection getConnection() {
        return session.getStasConnection();
    }
}
