package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.util.DateTime;

/**
 * Contains information about a user account and the allowable trading limits.
 */
public final class BamlTradeBalance
{
    /**
     * The four amounts default to 0.0, so an unset limit reads the same as a real zero limit.
     */
    private double   cashAndMoneyAccounts;
    private double   purchasingPower;
    /**
     * Cash and margin trades have separate ceilings, and purchasing power is a third figure set on
     * its own.
     */
    private double   cashMaxTradeValue;
    private double   marginMaxTradeValue;
    /**
     * Null until setAsOfDate is called.
     */
    private DateTime asOfDate;  

    /**
     * Creates a new instance.
     */
    public BamlTradeBalance()
    {
    }

    /**
     * 
     * @return The market value of a users cash and money acconts.
     */
    public final double getCashAndMoneyAccounts()
    {
        return cashAndMoneyAccounts;
    }

    /**
     * Sets the market value of a users cash and money acconts.
     * @param newValue  The market value of a users cash and money acconts.
     */
    public final void setCashAndMoneyAccounts(double newValue)
    {
        cashAndMoneyAccounts = newValue;
    }

    /**
     * 
     * @return The purchasing power available to the user.
     */
    public final double getPurchasingPower()
    {
        return purchasingPower;
    }

    /**
     * Sets the purchasing power of the user.
     * @param newValue The new purchasing power value.
     */
    public final void setPurchasingPower(double newValue)
    {
        purchasingPower = newValue;
    }

    /**
     * 
     * @return The maximum value of a cash trade available to a user.
     */
    public final double getCashMaxTradeValue()
    {
        return cashMaxTradeValue;
    }

    /**
     * Sets the maxmimum value of a cash trade available to a user.
     * @param newValue The maximum cash trade value
     */
    public final void setCashMaxTradeValue(double newValue)
    {
        cashMaxTradeValue = newValue;
    }

    /**
     * 
     * @return The maximum value of a margin trade that can be made buy the user.
     */
    public final double getMarginMaxTradeValue()
    {
        return marginMaxTradeValue;
    }

    /**
     * 
     * @param newValue Sets the maximum value of a margin trade that can be made by the user.
     */
    public final void setMarginMaxTradeValue(double newValue)
    {
        marginMaxTradeValue = newValue;
    }

    /**
     * 
     * @return The date as of which the information is valid.
     */
    public final DateTime getAsOfDate()
    {
        return asOfDate;
    }

    /**
     * Sets the date as of which the information is valid.
     * @param newValue The date as of which the information is valid.
     */
    public final void setAsOfDate(DateTime newValue)
    {
        asOfDate = newValue;
    }
}
