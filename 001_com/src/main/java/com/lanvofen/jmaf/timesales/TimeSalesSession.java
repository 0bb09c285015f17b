package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Time & Sales session facet. Builds time-sales data providers for symbols.
 */
public interface TimeSalesSession extends SessionFacet {
    /**
     * Builds a provider for the symbol and time range given in requestData.
     */
    TimeSalesProvider getTimeSalesFor(TimeSalesRequestData requestData);
}
