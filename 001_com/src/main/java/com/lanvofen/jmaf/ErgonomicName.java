/*
 * A name with short and long forms that reports status, notifies listeners on change, and shares
 * itself through clone.
 */
package com.lanvofen.jmaf;

import com.lanvofen.util.Disposable;

public interface ErgonomicName extends StatusSource, Disposable
{
    public abstract String getShortName();

    public abstract String getLongName();

	public abstract void addErgonomicNameListener(ErgonomicNameListener l);

	public abstract void removeErgonomicNameListener(ErgonomicNameListener l);

    public abstract Object clone();
}
