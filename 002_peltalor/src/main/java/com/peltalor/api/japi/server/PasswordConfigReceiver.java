/*
 * Registers itself for password configuration answers when created. The first answer with rules on
 * the session's own connection unregisters the listener, builds the session's password
 * configurations, and wakes every thread waiting on this object's monitor.
 */
package com.peltalor.api.japi.server;

import com.peltalor.api.japi.JSession;
import com.peltalor.stas.PasswordConfigRequest;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;

/**
 * The monitor a session waits on, for at most twice its response timeout, while the server's
 * password rules are requested. The host's answer gives the session its rules and ends the wait.
 */
public class PasswordConfigReceiver implements StasMessageListener<PasswordConfigRequest> {

    private final JSession session;

    public PasswordConfigReceiver(JSession session) {
        this.session = session;
        PasswordConfigRequest.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void newObject(PasswordConfigRequest answer, StasConnection connection) {
        // Answers for other connections, or without rules, are ignored, and the listener stays
        // registered.
        if (connection != session.getStasConnection() || answer.getRules() == null) {
            return;
        }
        // Removed before use, so a later answer cannot replace the rules already taken.
        PasswordConfigRequest.MESSAGE_HANDLER.removeListener(this);
        session.setPasswordConfigurations(
                new PasswordConfigurations.PasswordConfigurationsBuilder(answer.getRules()).createPasswordConfig());
        // notifyAll needs this object's monitor; waiting threads must synchronize on the same
        // receiver.
        synchronized (this) {
            notifyAll();
        }
    }
}
