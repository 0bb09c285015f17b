/*
 * Supplies futures option chains, each call starting a new FutOpt download, and tags filters with
 * the "futopt" type.
 */
package com.lanvofen.livecharts.futopt;

import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.livecharts.newoptions.OptionFactory;

public final class FutureOptionFactory extends OptionFactory
{
    @Override
    public final OptionChains getOptionChains(String underlierSymbol)
    {
        return new FutOpt(underlierSymbol);
    }

    @Override
    protected final String getFilterType()
    {
        return "futopt";
    }
}
