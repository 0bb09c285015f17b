package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.options.OptionChains;
import com.lanvofen.jmaf.options.OptionChainsSession;
import com.lanvofen.livecharts.runtime.LiveChartState;

/**
 * A OptionChainFactory simply retrieves the relevant chain from the instance of
 * the OptionChainsSession stored in the core session.
 *
 * @see OptionChains
 */
public final class OptionChainFactory extends OptionFactory
{
    private OptionChainsSession chainsSession;

    @Override
    public final OptionChains getOptionChains(String underlyingName)
    {
        // The facet is looked up on the first request and cached. The core session must exist by
        // then.
        if (chainsSession == null) {
            chainsSession = (OptionChainsSession) LiveChartState.getInstance().getSession().getFacet(OptionChainsSession.class);
        }
        return chainsSession.getOptionChainsFor(new RawSymbolName(underlyingName));
    }

    @Override
    protected final String getFilterType()
    {
        // Name of the pad properties from which OptionFactory reads the filter defaults.
        return "options";
    }
}
