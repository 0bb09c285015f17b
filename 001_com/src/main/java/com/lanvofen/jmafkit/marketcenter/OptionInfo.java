package com.lanvofen.jmafkit.marketcenter;

/**
 * Immutable object holding information about option.
 *
 */
final class OptionInfo
{
    public final String symbol;

    /**
     * Only the name is stored; the other arguments are dropped.
     */
    public OptionInfo(String name, double multiplier, double minfee, OptionMaturityData[] maturities)
    {
        this.symbol = name;
    }
}
