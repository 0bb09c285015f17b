package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.util.DateTime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Common quote response fields. Unlike BamlMFQuoteData it does not extend BamlSoapResponseBean,
 * and it keeps the as-of time as a DateTime rather than a string.
 */
public abstract class BamlTradeQuoteResponseBase 
{
    private String   description;
    private String   symbol;
    private DateTime asOfDateTime;
    /**
     * Insertion-ordered map returned by reference from getExtendedProperties, so caller edits land
     * here.
     */
    private Map      extendedProperties = new LinkedHashMap();

    
    /**
     * Creates a new instance.
     */
    public BamlTradeQuoteResponseBase()
    {
    }

    /**
     * 
     * @return The description field from the xml response.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description content.
     * @param newValue The description content.
     */
    public void setDescription(String newValue)
    {
        this.description = newValue;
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
     * @return The date and time at which the quote was issued.
     */
    public DateTime getAsOfDateTime()
    {
        return asOfDateTime;
    }

    /**
     * Sets the date/time at which the quote was issued.
     * @param newValue The date/time at which the quote was issued.
     */
    public void setAsOfDateTime(DateTime newValue)
    {
        asOfDateTime = newValue;
    }

    /**
     * 
     * @return The list of extended properties
     */
    public Map getExtendedProperties()
    {
        return extendedProperties;
    }
}
