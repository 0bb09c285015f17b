/*
 * Callbacks for status bits being set or cleared, or the whole value changing.
 */
package com.lanvofen.jmaf;

public interface StatusListener
{
    public abstract void onStatusSet(StatusSource src, int status);

    public abstract void onStatusCleared(StatusSource src, int status);

    public abstract void onStatusChanged(StatusSource src, int oldStatus, int newStatus);
}
