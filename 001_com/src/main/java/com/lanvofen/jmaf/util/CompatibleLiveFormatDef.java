/*
 * Combines two LiveFormatDef objects into one whose format definition is their merge and whose
 * status is the composite of theirs. The constructor subscribes to both for updates and status,
 * and MyListener relays each update to this object's own listeners. clone shares the instance and
 * counts references. The last dispose detaches from both inner objects and disposes them.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.FastVector;

public final class CompatibleLiveFormatDef
    extends CompositeStatus
    implements LiveFormatDef,
               DbgDisposable
{
    private LiveFormatDef first;
    private LiveFormatDef second;
    /**
     * Starts at 1 for the creator; each clone adds one and each dispose removes one.
     */
    private int refCount = 1;

    FastVector listeners = new FastVector();

    private MyListener listener;

    public CompatibleLiveFormatDef(LiveFormatDef first,
                                   LiveFormatDef second)
    {
        DbgLeakHook.create(this);

        listener = new MyListener(this);

        this.first = first;
        this.second = second;

        this.first.addFormatDefinitionUpdateListener(listener);
        // Registering this as status listener feeds both sources into the inherited composite
        // status.
        this.first.addStatusListener(this);
        this.second.addFormatDefinitionUpdateListener(listener);
        this.second.addStatusListener(this);
    }

    @Override
    public final Object clone()
    {
        // Returns the same instance rather than a copy, so callers share its state and each must
        // call dispose once.
        refCount++;
        return this;
    }

    public final void dispose()
    {
        refCount--;
        // Only the last holder tears down; earlier dispose calls just decrement.
        if (
            refCount == 0)
        {
            if (first != null)
            {
                first.removeFormatDefinitionUpdateListener(listener);
                first.removeStatusListener(this);
                first.dispose();
                first = null;
            }
            if (second != null)
            {
                second.removeFormatDefinitionUpdateListener(listener);
                second.removeStatusListener(this);
                second.dispose();
                second = null;
            }

            listeners = null;
        }
    }

    public final boolean isDisposed()
    {
        if (refCount == 0)
        {
            return true;
        }

        return false;
    }

    public final void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener)
    {
        listeners.addElement(listener);
    }

    public final void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener)
    {
        listeners.removeElement(listener);
    }

    public final FormatDefinition getFormatDefinition()
    {
        // Calls merge on first's definition with second's. When merge yields null, a fixed default
        // definition is built instead.
        FormatDefinition fd = first.getFormatDefinition().merge(second.getFormatDefinition());
        if (fd != null)
            return fd;
        else
            return new FormatDefinition(2, 1, 1);
    }

    static final class MyListener implements FormatDefinitionUpdateListener
     {
         private CompatibleLiveFormatDef owner;

         MyListener(CompatibleLiveFormatDef compatibleLiveFormatDef)
         {
             owner = compatibleLiveFormatDef;
         }

         public final void onFormatDefinitionUpdated(LiveFormatDef formatDef)
         {
             final CompatibleLiveFormatDef owner = this.owner;

            // Forward the update to every listener registered on the owner
            int numListeners = owner.listeners.size();
            for (int i = 0; i < numListeners; i++)
            {
                FormatDefinitionUpdateListener listener = (FormatDefinitionUpdateListener) owner.listeners.get(i);
                // Passes owner rather than the reporting formatDef, so listeners see the combined
                // object as the source.
                listener.onFormatDefinitionUpdated(owner);
            }
         }
     }
}
