package com.lanvofen.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration class for a single object.
 */
public final class SingleObjectEnumeration implements Enumeration
{
    private Object value;
    /**
     * Cleared by the first nextElement call, so the value is yielded exactly once and any later
     * call throws NoSuchElementException.
     */
    private boolean hasMore = true;

    /**
     * Constructor
     *
     * @param value the single element, must not be null
     */
    public SingleObjectEnumeration(Object value)
    {
        Debug.assertTrue(value != null);
        this.value = value;
    }

    /**
     * Determines if more elements are available.
     *
     * @return true if there is are more elements
     */
    public final boolean hasMoreElements()
    {
        return hasMore;
    }

    /**
     * Gets and marks the search value as having been retrieved.
     *
     * @return next element
     * @throws NoSuchElementException if the value has already been returned
     */
    public final Object nextElement()
    {
        if (hasMore)
        {
            hasMore = false;
            return value;
        }
        throw new NoSuchElementException();
    }
}
