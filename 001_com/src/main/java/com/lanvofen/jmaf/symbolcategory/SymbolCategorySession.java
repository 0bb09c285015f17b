package com.lanvofen.jmaf.symbolcategory;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet giving access to the symbol category provider.
 */

public interface SymbolCategorySession extends SessionFacet {

    /** Returns the symbol category provider */
    public SymbolCategoryProvider getSymbolCategoryProvider();
}
