package com.peltalor.api.japi.server;

import com.peltalor.api.japi.JSession;

/**
 * The monitor a session waits on, for at most twice its response timeout, while the server's
 * password rules are requested.
 */
public class PasswordConfigReceiver {

    private final JSession session;

    public PasswordConfigReceiver(JSession session) {
        this.session = session;
    }
}
