package com.lanvofen.jmaf.indexconstituents;

/**
 * A listener of changes to the supported indices or the index constituents.
 */

public interface IndexConstituentsListener
{
    /**
     * Notifies that a list has been loaded.
     */

    public void onConstituentsLoaded();

    /**
     * Notifies that one or more of the values have been changed.
     */

    public void onConstituentsChanged();

    /**
     * Notifies that loading a list has failed.
     */

    public void onConstituentsFailed();
}
