package com.lanvofen.jmaf;

/**
 * By notification time, the source's getters already return the new names.
 */
public interface ErgonomicNameListener
{
	public abstract void onErgonomicNameChanged(ErgonomicName src);
    // notifies listener that the names for the source have changed
}
