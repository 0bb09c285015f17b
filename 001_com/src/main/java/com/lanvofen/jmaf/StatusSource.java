/*
 * An object that exposes an integer status and its description, and notifies status listeners.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

public interface StatusSource
{
    public abstract int getStatus();

    public abstract OpinionInfoListener getStatusDescription();

    public abstract void addStatusListener(StatusListener l);

    public abstract void removeStatusListener(StatusListener l);
}
