package com.peltalor.stas;

import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.LifecycleComponent;

/**
 * While started, hands the account events arriving on the session's connection to the session.
 */
public class AccountEventReceiver implements LifecycleComponent, StasMessageListener<AccountEventMessage> {

    private final JSession session;

    public AccountEventReceiver(JSession session) {
        this.session = session;
    }

    @Override
    public void newObject(AccountEventMessage event, StasConnection connection) {
        if (connection == session.getStasConnection()) {
            session.onAccountEvent(event);
        }
    }

    @Override
    public void start() {
        AccountEventMessage.MESSAGE_HANDLER.addListener(this);
    }

    @Override
    public void stop() {
        AccountEventMessage.MESSAGE_HANDLER.removeListener(this);
    }

    public StasConnection getConnection() {
        return session.getStasConnection();
    }
}
