/*
 * One account event. added tells whether the account was added or removed, alongside the account
 * object and its id. The constructor is private, so other code cannot build instances with new.
 * MESSAGE_HANDLER routes these messages to their receivers.
 */
package com.peltalor.stas;

/**
 * A trader account was added for the user, or removed.
 */
public class AccountEventMessage extends StasMessage {

    public static final StasMessageHandler<AccountEventMessage> MESSAGE_HANDLER = new StasMessageHandler<AccountEventMessage>(AccountEventMessage.class);

    private boolean added;
    private StasTraderAccount account;
    private String accountId;

    private AccountEventMessage() {
    }


    public boolean isAdded() {
        return added;
    }

    public StasTraderAccount getAccount() {
        return account;
    }

    public String getAccountId() {
        return accountId;
    }
}
