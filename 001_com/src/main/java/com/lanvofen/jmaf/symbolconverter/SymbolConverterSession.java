package com.lanvofen.jmaf.symbolconverter;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet giving access to the symbol converter.
 */

public interface SymbolConverterSession extends SessionFacet {

    /** Returns the symbol converter */
    public SymbolConverter getSymbolConverter();
}
