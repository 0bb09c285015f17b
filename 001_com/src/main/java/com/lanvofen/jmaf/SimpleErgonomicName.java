/*
 * A reference-counted name whose short and long forms are set directly, not derived from parts.
 * Its status and description come from SimpleStatusSource and are fixed at construction. setNames
 * replaces both names and notifies each registered listener. clone returns this same instance with
 * one more holder; the dispose that brings the count to 0 drops the names and the listener list.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

public final class SimpleErgonomicName
    extends SimpleStatusSource
    implements
        ErgonomicName
        , DbgDisposable
{
    /**
     * Both names stay null until setNames is called.
     */
    public SimpleErgonomicName(int status)
    {
        super(status, SimpleStatusSource.getDescriptionFor(status));
    }

    public SimpleErgonomicName(String shortName, String longName, int status)
    {
        super(status, SimpleStatusSource.getDescriptionFor(status));

        this.shortName = shortName;
        this.longName = longName;
    }

    /**
     * Listeners are notified even when the new names equal the old ones.
     */
    public final void setNames(String shortName, String longName)
    {
        this.shortName = shortName;
        this.longName = longName;

        for (int i = 0, length = listeners.count(); i < length; i++)
        {
            ErgonomicNameListener l = (ErgonomicNameListener) listeners.get(i);
            l.onErgonomicNameChanged(this);
        }
    }

    public final String getShortName()
    {
        return shortName;
    }

    public final String getLongName()
    {
        return longName;
    }

    public final void addErgonomicNameListener(ErgonomicNameListener l)
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(l != null);

        listeners.addItem(l);
    }

    public final void removeErgonomicNameListener(ErgonomicNameListener l)
    {
        if (Debug.assertsEnabled)
        {
            Debug.assertTrue(l != null);
            Debug.assertTrue(listeners.hasItem(l));
        }

        listeners.removeItem(l);
    }

    /**
     * Shares this instance rather than copying it, so a later setNames is seen by every holder.
     */
    public final Object clone()
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);

        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();

        ++refCount;
        return this;
    }

    /**
     * Each clone needs one dispose; only the last releases state, after every listener should have
     * been removed.
     */
    public final void dispose()
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);

        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();

        --refCount;

        if (refCount == 0)
        {
            if (Debug.assertsEnabled)
                Debug.assertTrue(listeners.isEmpty());

            this.shortName = null;
            this.longName = null;
            // After this the listener list is null, so the object must not be used again.
            this.listeners = null;
        }
    }

    public final boolean isDisposed()
    {
        return (refCount == 0) ? true : false;
    }

    private String shortName;
    private String longName;
    private FastVector listeners = new FastVector();
    private int refCount = 1;
    private DbgLeakHook leakHook = DbgLeakHook.create(this);
}
