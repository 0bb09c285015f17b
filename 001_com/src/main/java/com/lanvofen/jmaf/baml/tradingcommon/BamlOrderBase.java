package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.util.DateTimeFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shared state for an order request: account, symbol, the execution context id from the quote,
 * acknowledgement and credential flags, and extra properties.
 */
public abstract class BamlOrderBase 
{
    // The order date/time format is created when the class loads; the instance is not kept.
    static
    {
        new DateTimeFormat("MM/DD/YY", "HH:MM:SS AM");
    }

    private BamlAccountBaseItem accountItem;
    private String              symbol;
    private String              executionContextId;
    /**
     * Starts false, so an order counts as unacknowledged until setSimilarOrderAcknowledged(true)
     * is called.
     */
    private boolean             similarOrderAcknowledged;
    /**
     * Kept in insertion order. getExtendedProperties hands out this map itself, so callers edit it
     * in place.
     */
    private Map                 extendedProperties     = new LinkedHashMap();
    /**
     * Null until setPassword is called. getPassword returns it exactly as stored.
     */
    private String              password;
    /**
     * Defaults to false until setSafePassEnabled is called.
     */
    private boolean             safePassEnabled;

    /**
     * Creates a new instance.
     */
    public BamlOrderBase()
    {
    }

    /**
     * @return Returns the accountItem.
     */
    public BamlAccountBaseItem getAccountItem()
    {
        return accountItem;
    }

    /**
     * @param baamAccountItem The accountItem to set.
     */
    public void setAccountItem(BamlAccountBaseItem baamAccountItem)
    {
        this.accountItem = baamAccountItem;
    }

    /**
     * @return Returns the symbol.
     */
    public String getSymbol()
    {
        return symbol;
    }

    /**
     * @param newSymbol The symbol.
     */
    public void setSymbol(String newSymbol)
    {
        this.symbol = newSymbol;
    }
    
    /**
     * 
     * @return The execution context id returned with the order quote.
     */
    public String getExecutionContextId()
    {
        return executionContextId;
    }

    /**
     * Sets the execution context id.
     * @param executionContextId The execution context id.
     */
    public void setExecutionContextId(String executionContextId)
    {
        this.executionContextId = executionContextId;
    }

    /**
     * 
     * @return Returns whether the user has already acknowledged placing a similar order recently.
     */
    public boolean isSimilarOrderAcknowledged()
    {
        return similarOrderAcknowledged;
    }

    /**
     * Sets whether the user has already placed similar orders recently.
     * @param newValue <code>true</code> if the user has already received a similar order warning; otherwise, <code>false</code>.
     */
    public void setSimilarOrderAcknowledged(boolean newValue)
    {
        similarOrderAcknowledged = newValue;
    }

    /**
     * 
     * @return The list of extended properties
     */
    public Map getExtendedProperties()
    {
        return extendedProperties;
    }

    /**
     * Sets the password String.
     * @param newValue new value.
     */
    public void setPassword(String newValue)
    {
        password = newValue;
    }

    /**
     * Returns the password string.
     * @return The password String.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Indicates whether a SafePassssword is required.
     * @return Whether a SafePassssword is required.
     */
    public boolean isSafePassEnabled()
    {
        return safePassEnabled;
    }

    /**
     * Sets whether safepass is enabled.
     * @param newValue new value.
     */
    public void setSafePassEnabled(boolean newValue)
    {
        safePassEnabled = newValue;
    }
}
