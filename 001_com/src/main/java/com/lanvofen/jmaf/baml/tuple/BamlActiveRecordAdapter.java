/*
 * Gives active records a shared base. clone() hands out the same instance again and counts the new
 * reference instead of copying, and dispose() counts down so release() runs once the count reaches
 * zero. It also keeps an ordered list of info listeners, which is checked for null and duplicates
 * when debug parameter checks are on.
 */
package com.lanvofen.jmaf.baml.tuple;

import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.SimpleStatusSource;
import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.List;

public abstract class BamlActiveRecordAdapter extends SimpleStatusSource implements BamlActiveRecord
{
    /**
     * Starts at 1 for the creator's own reference, and each clone() adds one.
     */
    private int                 refCount = 1;
    private List                listeners = new ArrayList();

    
    /**
     * Creates a new instance.
     */
    public BamlActiveRecordAdapter()
    {
        super(3);
    }

    public void dispose()
    {
        // Release once the last reference handed out by clone() is disposed.
        refCount--;
        // release() fires only on the step to zero; any further dispose() calls push the count
        // below zero without releasing again.
        if (refCount == 0)
        {
            release();
        }
    }
    
    protected void release() {}

    @Override
    public Object clone()
    {
        refCount++;
        return this;
    }

    public final void addListener(OpinionInfoListener listener)
    {
        if (Debug.parametersChecked)
        {
            Debug.requireTrue(listener != null);
            Debug.requireTrue(!listeners.contains(listener));
        }
        listeners.add(listener);
    }
    
    public final void removeListener(OpinionInfoListener listener)
    {
        if (Debug.parametersChecked)
        {
            Debug.requireTrue(listener != null);
            Debug.requireTrue(listeners.contains(listener));
        }
        listeners.remove(listener);
    }
}
