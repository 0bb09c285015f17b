package com.lanvofen.jmaf.indexconstituents;

import com.lanvofen.jmafkit.idms.SymbolContainer;

/**
 * Provides a list of symbols of supported indices.
 */

public interface SupportedIndicesProvider
{
    /**
     * Gets the number of indices (elements) in the list.
     * 
     * @return The number of indices.
     */

    public int getCount();

    /**
     * Gets an index, given its position in the list of supported indices.
     * @param position The element position; use
     *            {@link com.lanvofen.jmaf.indexconstituents.SupportedIndicesProvider#getCount getCount}
     *            to determine the number of elements in the list.
     * @return The requested element.
     */

    public SymbolContainer getIndex(int position);

    /**
     * Gets the list of supported indices.
     * 
     * @return The current index symbols.
     */

    public SymbolContainer[] getIndices();

    /**
     * Determines whether the list of supported indices includes a particular
     * index.
     * 
     * @param symbol
     *            An index symbol.
     * @return <code>true</code> if the symbol is found; otherwise,
     *         <code> false</code>.
     */

    public boolean containsIndex(String symbol);

    /**
     * Adds an indices listener.
     * 
     * @param listener
     *            The listener to add.
     */

    public void addListener(IndexConstituentsListener listener);

    /**
     * Removes an indices listener.
     * 
     * @param listener
     *            The listener to remove.
     */

    public void removeListener(IndexConstituentsListener listener);
}
