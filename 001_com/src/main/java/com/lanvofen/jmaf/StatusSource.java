package com.lanvofen.jmaf;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

public interface StatusSource
{
    public abstract int getStatus();

    /**
     * The description comes back as an OpinionInfoListener, not a string.
     */
    public abstract OpinionInfoListener getStatusDescription();

    /**
     * The name some callers use for getStatusDescription.
     */
    public default OpinionInfoListener getStatusDescription$426a5a80()
    {
        return getStatusDescription();
    }

    public abstract void addStatusListener(StatusListener l);

    public abstract void removeStatusListener(StatusListener l);
}
