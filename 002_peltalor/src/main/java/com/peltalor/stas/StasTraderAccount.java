/*
 * Reference-data message of four fields, each set and read through plain bean accessors, plus its
 * shared handler.
 */
package com.peltalor.stas;

/**
 * A trader account of the user (reference data).
 */
public class StasTraderAccount extends StasMessage {

    /**
     * One handler per message class, built with the class, and shared by every listener for trader
     * accounts.
     */
    public static final StasMessageHandler<StasTraderAccount> MESSAGE_HANDLER = new StasMessageHandler<StasTraderAccount>(StasTraderAccount.class);

    private String traderName;
    private String accountName;
    private String accountType;
    /**
     * Stays false until setEnabled is called, so an account built without it reports itself as
     * disabled.
     */
    private boolean enabled;

    public String getTraderName() {
        return traderName;
    }

    public void setTraderName(String traderName) {
        this.traderName = traderName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
