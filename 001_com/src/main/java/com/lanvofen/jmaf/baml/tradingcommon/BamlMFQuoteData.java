package com.lanvofen.jmaf.baml.tradingcommon;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents quote data for a mutual fund.
 */
public final class BamlMFQuoteData extends BamlSoapResponseBean
{
    /**
     * Built with the default constructor, the text fields stay null until their setters run.
     */
    private String            description;
    private String            symbol;
    /**
     * The numeric fields below stay 0.0 until set, so a value the response never supplied cannot
     * be told apart from a real zero.
     */
    private double            marketPriceNAV;
    private double            change;
    private double            changePercent;
    private double            maxOfferingPrice;
    private double            previousNAV;
    private double            initialMinInvestment;
    private double            subsequentInvestment;
    /**
     * Defaults to false until setInitial is called.
     */
    private boolean           initial;
    /**
     * Kept as the raw string from the response, not parsed into a DateTime as in
     * BamlTradeQuoteResponseBase, so its format is never checked here.
     */
    private String            asOfDateTime;
    /**
     * Stays null until setFundType runs, so callers of getFundType must allow for null.
     */
    private BamlFundType      fundType               = null;
    /**
     * Defaults to true, so a response that never sets the flag reports the fund as open.
     */
    private boolean           openToNewInvestor      = true;
    /**
     * LinkedHashMap keeps entries in the order they were added.
     */
    private Map               extendedProperties     = new LinkedHashMap();

    /**
     * Creates a new instance.
     */
    public BamlMFQuoteData()
    {
    }
    
    /**
     * Creates a new instance.
     * 
     * @param errorMessage  the error message.
     * @param throwable     the exception.
     */
    public BamlMFQuoteData(String errorMessage, Exception throwable)
    {
        // Builds an error result, and the quote fields keep their defaults: null strings, 0.0
        // amounts, fund open to new investors.
        super(errorMessage, throwable);
    }


    /**
     * This is a description value that should be displayed as the description fields value. 
     * @return The description value that should be displayed as the description fields value.
     */
    public final String getDescription()
    {
        return description;
    }

    /**
     * Sets the description text to display to the user.
     * @param newValue The new description text.
     */
    public final void setDescription(String newValue)
    {
        description = newValue;
    }

    /**
     * The symbol
     * @return the symbol.
     */
    public final String getSymbol()
    {
        return symbol;
    }
    
    /**
     * Sets the symbol field.
     * @param newValue The new symbol value.
     */
    public final void setSymbol(String newValue)
    {
        symbol = newValue;
    }

    /**
     * @return The market price NAV value that should be displayed to the user.
     */
    public final double getMarketPriceNAV()
    {
        return marketPriceNAV;
    }

    /** Sets the market price NAV value from the response.
     * @param newValue The new market price NAV value.
     */
    public final void setMarketPriceNAV(double newValue)
    {
        marketPriceNAV = newValue;
    }

    /**
     * Returns the absolute change in price.
     * @return The price change value.
     */
    public final double getChange()
    {
        return change;
    }

    /**
     * @param newValue Sets the changed in market price from the previous close.
     */
    public final void setChange(double newValue)
    {
        change = newValue;
    }

    /**
     * Returns the percent change.
     * @return The percent change in value.
     */
    public final double  getChangePercent()
    {
        return changePercent;
    }

    /**
     * Sets the percent chage value from the response.
     * @param newValue The percent chage value.
     */
    public final void setChangePercent(double newValue)
    {
        changePercent = newValue;
    }

    /**
     * 
     * @return The maximum offering price for the fund.
     */
    public final double getMaxOfferingPrice()
    {
        return maxOfferingPrice;
    }

    /**
     * Sets the maximum offering price for the fund.
     * @param newValue The maximum offering price for the fund.
     */
    public final void setMaxOfferingPrice(double newValue)
    {
        maxOfferingPrice = newValue;
    }

    /**
     * 
     * @return The previous NAV 
     */
    public final double getPreviousNAV()
    {
        return previousNAV;
    }

    /**
     * Sets the previous NAV
     * @param newValue The new previous NAV value.
     */
    public final void setPreviousNAV(double newValue)
    {
        previousNAV  = newValue;
    }

    /**
     * Returns the initial minimum investiment required.
     * @return The initial minimum investment required.
     */
    public final double getInitialMinInvestment()
    {
        return initialMinInvestment;
    }

    /**
     * Sets the initial minimum investment required.
     * @param newValue The initial minimum.
     */
    public final void setInitialMinInvestment(double newValue)
    {
        initialMinInvestment = newValue;
    }

    /**
     * 
     * @return The subsequent minimum investment.
     */
    public final double getSubsequentInvestment()
    {
        return subsequentInvestment;
    }

    /**
     * Sets the subsequent investment required.
     * @param newValue The subsequest minimum investment.
     */
    public final void setSubsequentInvestment(double newValue)
    {
        subsequentInvestment = newValue;
    }

    /**
     * 
     * @return Returns whether this is an initial investment.
     */
    public final boolean isInitial()
    {
        return initial;
    }

    /**
     * Sets whether this is a new investment or not.
     * @param newValue <code>true</code> if the investment is intitial; otherwise, <code>false</code>.
     */
    public final void setInitial(boolean newValue)
    {
        initial = newValue;
    }

    /**
     * 
     * @return The timestamp for the price.
     */
    public final String getAsOfDateTime()
    {
        return asOfDateTime;
    }

    /**
     * Sets the as of datum string value.
     * @param newValue The as of date string value.
     */
    public final void setAsOfDateTime(String newValue)
    {
        asOfDateTime = newValue;
    }

    /**
     * 
     * @return The fund type.
     */
    public final BamlFundType getFundType()
    {
        return fundType;
    }

    /**
     * Sets the fund type.
     * @param label the fund type value.
     */
    public final void setFundType(String label)
    {
        // Takes label text rather than a BamlFundType and converts it through
        // BamlFundType.fromLabel. Whatever that returns replaces any earlier fund type.
        fundType = BamlFundType.fromLabel(label);
    }

    /**
     * 
     * @return Returns <code>true</code> if the fund is open to new investors; otherwise, <code<false</false>.
     */
    public final boolean isOpenToNewInvestor()
    {
        return openToNewInvestor;
    }

    /**
     * Flag as to whether the fund is open to new investors.
     * @param newValue <code>true</code> if the fund is open to new investors; otherwise, <code<false</false>.
     */
    public final void setOpenToNewInvestor(boolean newValue)
    {
        openToNewInvestor = newValue;
    }
    
    /**
     * 
     * @return The map with additional information that might be relevant for the host.
     */
    public final Map getExtendedProperties()
    {
        // Returns the live map, not a copy, so entries a caller adds or removes change this
        // quote's own properties.
        return extendedProperties;
    }
}
