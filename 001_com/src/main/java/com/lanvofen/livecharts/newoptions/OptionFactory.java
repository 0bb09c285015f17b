package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.options.OptionChains;

/**
 * An OptionFactory supplies option chain data and creates OptionFilters whose
 * default settings are read from the pad properties named by getFilterType().
 *
 * @see OptionFilter
 */
public abstract class OptionFactory
{
    /**
     * Built on first use and shared by every filter this factory creates. Pad property changes
     * made after that are not seen.
     */
    OptionFilter.DefaultOptionFilter defaultFilter;

    public OptionFilter.DefaultOptionFilter getOptionFilterDefaults()
    {
        if (defaultFilter == null) {
            defaultFilter = new OptionFilter.DefaultOptionFilter(getFilterType());
        }
        return defaultFilter;
    }

    public abstract OptionChains getOptionChains(String underlyingName);

    public OptionFilter createFilter()
    {
        // Every new filter starts from the shared defaults.
        return new OptionFilter(getOptionFilterDefaults());
    }

    protected abstract String getFilterType();
}
