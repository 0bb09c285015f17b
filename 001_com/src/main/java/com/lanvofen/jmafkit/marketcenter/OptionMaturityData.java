package com.lanvofen.jmafkit.marketcenter;

/**
 * Immutable object holding option maturity (i.e. its expiration) information.
 *
 */
final class OptionMaturityData
{
    /**
     * The year and month arguments are not stored.
     */
    public OptionMaturityData(short year, short month)
    {
    }
}
