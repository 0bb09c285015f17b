package com.lanvofen.jmaf.indexconstituents;

/**
 * Information representing an index constituent.
 */

public class IndexConstituentsInfo
{
    public String symbol;
    public String description;

    /**
     * The identifier of the constituent.
     * 
     * @return The constituent symbol.
     */

    public String getSymbol()
    {
        return symbol;
    }

    /**
     * The product description.
     * 
     * @return The product description.
     */

    public String getDescription()
    {
        return description;
    }

    /**
     * Creates information for a constituent.
     * 
     * @param symbol
     *            The constituent symbol.
     * @param description
     *            The product description.
     */

    public IndexConstituentsInfo(String symbol, String description)
    {
        // Values are stored as given; null is accepted for both.
        this.symbol = symbol;
        this.description = description;
    }
}
