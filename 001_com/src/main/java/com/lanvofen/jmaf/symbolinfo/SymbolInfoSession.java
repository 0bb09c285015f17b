package com.lanvofen.jmaf.symbolinfo;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet giving access to symbol information providers.
 */

public interface SymbolInfoSession extends SessionFacet {


    /**
     * Each returned provider implements Disposable and covers only the given symbol.
     */
    public SymbolInfoProvider getSymbolInfoFor(String symbol);
}
