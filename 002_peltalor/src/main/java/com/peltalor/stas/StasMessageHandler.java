/*
 * Per-class registry of message listeners. Each handler registers itself under its class when it
 * is built, which happens when the message class initialises its static MESSAGE_HANDLER. deliver
 * then dispatches a received message to the handler of its own class and of each superclass,
 * calling every listener in turn. Because a message instance exists only after its class and
 * superclasses are initialised, their handlers are already registered by the time deliver runs.
 */
package com.peltalor.stas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The listeners of one message class (the class's static MESSAGE_HANDLER). A received message is
 * delivered to the handler of its class and to the handlers of its message superclasses.
 */
public class StasMessageHandler<T extends StasMessage> {

    private static final Logger logger = Logger.getLogger(StasMessageHandler.class);
    /**
     * Keyed by exact class. It is filled only as message classes create their static handlers, and
     * entries are never removed.
     */
    private static final Map<Class<?>, StasMessageHandler<?>> HANDLERS = new ConcurrentHashMap<Class<?>, StasMessageHandler<?>>();

    private final CopyOnWriteArrayList<StasMessageListener<? super T>> listeners = new CopyOnWriteArrayList<StasMessageListener<? super T>>();

    public StasMessageHandler(Class<T> type) {
        // A second handler built for the same class replaces the first in the registry, so only
        // the last one built receives deliveries.
        HANDLERS.put(type, this);
    }

    public void addListener(StasMessageListener<? super T> listener) {
        // Adding the same listener twice has no effect; equality decides whether it is the same.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(StasMessageListener<? super T> listener) {
        listeners.remove(listener);
    }

    @SuppressWarnings("unchecked")
    private void fire(StasMessage message, StasConnection connection) {
        // The loop iterates a snapshot, so listeners added or removed during delivery take effect
        // from the next message. The unchecked cast holds because the message is an instance of
        // the class this handler was registered under.
        for (StasMessageListener<? super T> l : listeners) {
            try {
                l.newObject((T) message, connection);
            } catch (RuntimeException e) {
                // A listener that throws a RuntimeException is logged and skipped, and the rest
                // still receive the message. Errors are not caught here.
                logger.error("listener failed on " + message.getClass().getSimpleName(), e);
            }
        }
    }

    /**
     * Hands the message to the listeners of its class, then of each superclass up to StasMessage.
     */
    static void deliver(StasMessage message, StasConnection connection) {
        // Subclass handlers fire before superclass ones. For example, a StasOrdersComplete reaches
        // its own handler first, then ReportDownloadCompleteMessage's if one is registered. The
        // walk stops before StasMessage, which has no handler.
        for (Class<?> c = message.getClass(); c != null && c != StasMessage.class; c = c.getSuperclass()) {
            StasMessageHandler<?> h = HANDLERS.get(c);
            if (h != null) {
                h.fire(message, connection);
            }
        }
    }
}
