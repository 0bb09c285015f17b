/*
 * A ChartObjectPropertiesParser that keeps every parameter as its raw string: parseParameter
 * returns the value unchanged, and getResult returns the last parsed value as a String.
 */
package com.lanvofen.jmaf.charts;

public final class PriceLevelPropertiesParser extends ChartObjectPropertiesParser
{
    public PriceLevelPropertiesParser(final String defaultProperties)
    {
        super(defaultProperties, true);
    }

    public final String getResult()
    {
        return (String) getParsedValue();
    }

    /**
     * Same as hasMore: moves to the next price level.
     */
    public final boolean nextPriceLevel()
    {
        return hasMore();
    }

    @Override
    protected final Object parseParameter(final String name, final String value)
    {
        return value;
    }
}
