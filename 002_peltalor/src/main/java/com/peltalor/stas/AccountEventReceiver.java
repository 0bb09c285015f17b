/*
 * Binds SessionReceiver to AccountEventMessage.MESSAGE_HANDLER and forwards each event unchanged
 * to JSession.onAccountEvent. Starting and stopping come from SessionReceiver.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JSession;

/**
 * While started, hands the account events arriving on the session's connection to the session.
 */
public class AccountEventReceiver extends SessionReceiver<AccountEventMessage> {

    public AccountEventReceiver(JSession session) {
        super(session, AccountEventMessage.MESSAGE_HANDLER);
    }

    @Override
    protected void receive(AccountEventMessage event) {
        session.onAccountEvent(event);
    }
}
