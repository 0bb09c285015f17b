package com.lanvofen.jmaf.indexconstituents;

/**
 * Provides the constituents of an index.
 */

public interface IndexConstituentsProvider
{
    /**
     * Gets the number of constituents (elements) in the list.
     * 
     * @return The number of constituents.
     */

    public int getCount();

    /**
     * Begins a refresh of the list of index constituents.
     */

    public void refresh();

    /**
     * Gets an index constituent given its position.
     * @param position The element position; use
     *            {@link #getCount()} to
     *            determine the number of elements in the list.
     * @return The requested element.
     */

    public IndexConstituentsInfo getIndexConstituent(int position);

    /**
     * Gets the list of index constituents.
     * 
     * @return The current constituents.
     */

    public IndexConstituentsInfo[] getIndexConstituents();

    /**
     * Adds an index constituents listener.
     * 
     * @param listener
     *            The listener to add.
     */

    public void addListener(IndexConstituentsListener listener);

    /**
     * Removes an index constituents listener.
     * 
     * @param listener
     *            The listener to remove.
     */

    public void removeListener(IndexConstituentsListener listener);
}
