package com.lanvofen.jmaf.indexconstituents;

import com.lanvofen.jmaf.session.SessionFacet;

/**
 * Session facet for obtaining index constituents information.
 */

public interface IndexConstituentsSession extends SessionFacet
{
    /**
     * Gets the list of the indices that have constituents support.
     * 
     * @return The list of supported indices.
     */

    public SupportedIndicesProvider getSupportedIndices();

    /**
     * Gets a provider for the constituents of a given index.
     * 
     * @param index The symbol of the selected index, typically one of the
     *            symbols made available by {@link #getSupportedIndices()}.
     * @return The provider for the index's constituents.
     */

    public IndexConstituentsProvider getConstituents(String index);

    /**
     * Begins a refresh of the list of supported indices.
     */

    public void refresh();
}
