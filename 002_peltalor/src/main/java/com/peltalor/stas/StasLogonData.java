/*
 * Login answer message, type code 8. Most setters write fields inherited from
 * LoginSucceededMessage. loginTime is the only field declared here, so it is sent after all the
 * inherited ones. The codec sends fields under their own names, so a receiver finds each flag in
 * the inherited field its setter wrote, whatever the setter is called.
 */
package com.peltalor.stas;

import java.util.Date;

/**
 * The session hub's answer to a login: the user, the logon message and the features the hub's
 * session allows. Clients see it as the {@link LoginSucceededMessage} it is. Each feature flag is
 * the login entitlement of the same feature id (e.g. feature 33 is the price-change / market-maker
 * entitlement 33).
 */
public class StasLogonData extends LoginSucceededMessage {

    public static final StasMessageHandler<StasLogonData> MESSAGE_HANDLER = new StasMessageHandler<StasLogonData>(StasLogonData.class);

    private Date loginTime;

    /** The hub knows the user only by id, which is also its login and user name. */
    public void setUserId(String userId) {
        // Example: setUserId("u1") sets userId, loginName and userName all to "u1".
        this.userId = userId;
        this.loginName = userId;
        this.userName = userId;
    }

    public void setLogonMessage(String logonMessage) {
        // Stores the text in the inherited loginMessage field.
        this.loginMessage = logonMessage;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    /** Features 4 and 22. */
    public void setManualFillsAllowed(boolean allowed) {
        // Both features share the single inherited massCancelEnabled flag, so they cannot be set
        // apart.
        massCancelEnabled = allowed;
    }

    /** Feature 33. */
    public void setPriceChangesAllowed(boolean allowed) {
        // Writes the inherited marketMakerEnabled flag.
        marketMakerEnabled = allowed;
    }

    /** Feature 21. */
    public void setBrokerClientAllowed(boolean allowed) {
        promarkReportsEnabled = allowed;
    }

    /** Feature 26. */
    public void setStrategyTradingAllowed(boolean allowed) {
        algoBrokerInterventionEnabled = allowed;
    }

    /** Feature 1. */
    public void setBillingFieldsAllowed(boolean allowed) {
        autoHedgerEnabled = allowed;
    }

    /** Feature 23. */
    public void setAccountCreationAllowed(boolean allowed) {
        allocationsEnabled = allowed;
    }

    /** Feature 29. */
    public void setFxAllowed(boolean allowed) {
        impliedCommandsEnabled = allowed;
    }

    /** Feature 31. */
    public void setLmeAllowed(boolean allowed) {
        pinSpinnerEnabled = allowed;
    }

    /** Features 15 and 16. */
    public void setNsmAllowed(boolean allowed) {
        // Both features share the single timePriceEnabled flag.
        timePriceEnabled = allowed;
    }

    /** Feature 37. */
    public void setRecordEditAllowed(boolean allowed) {
        onscreenMarketMakerEnabled = allowed;
    }

    /** Feature 30. */
    public void setFloatingWindowsAllowed(boolean allowed) {
        halfTimeTakingEnabled = allowed;
    }

    /** Feature 32. */
    public void setMultiResAllowed(boolean allowed) {
        noTradeRegionEnabled = allowed;
    }

    /** Feature 25. */
    public void setExceptionsAllowed(boolean allowed) {
        rfqEnabled = allowed;
    }

    /** Feature 36. */
    public void setLtfOrdersAllowed(boolean allowed) {
        riskMonitoringEnabled = allowed;
    }

    /** Feature 34. */
    public void setExceptionalExchangesAllowed(boolean allowed) {
        spreadMarketEnabled = allowed;
    }

    /** Feature 38. */
    public void setInitialPriceLoadAllowed(boolean allowed) {
        algoSpreadMarketEnabled = allowed;
    }

    /** Feature 9. */
    public void setAdditionalFeeFieldsAllowed(boolean allowed) {
        // Writes the inherited cspanOrderStrategiesEnabled flag.
        cspanOrderStrategiesEnabled = allowed;
    }
}
