/*
 * Response to an amend request. It extends the equity order response with a sell-all flag, a
 * safe-pass enabled flag, a safe-pass status and a password string, each stored and returned as
 * given with no checks.
 */
package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.tradingcommon.BamlSafePassStatus;

public class BamlAmendEquityOrderResponse extends BamlEquityOrderResponse
{
    private boolean sellAll;
    private boolean safePassEnabled;
    private BamlSafePassStatus safePassStatus;
    private String password;

    public BamlAmendEquityOrderResponse()
    {
    }

    /**
     * Forwards the message and exception unchanged to the superclass constructor. The four fields
     * here keep their defaults: false for the two flags and null for the status and the password.
     */
    public BamlAmendEquityOrderResponse(final String message, final Exception e)
    {
        super(message, e);
    }

    public boolean isSellAll()
    {
        return sellAll;
    }

    public void setSellAll(final boolean sellAll)
    {
        this.sellAll = sellAll;
    }

    public boolean isSafePassEnabled()
    {
        return safePassEnabled;
    }

    public void setSafePassEnabled(final boolean safePassEnabled)
    {
        this.safePassEnabled = safePassEnabled;
    }

    public BamlSafePassStatus getSafePassStatus()
    {
        return safePassStatus;
    }

    public void setSafePassStatus(final BamlSafePassStatus safePassStatus)
    {
        this.safePassStatus = safePassStatus;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(final String password)
    {
        this.password = password;
    }
}
