/*
 * Wraps a TimeZoneOffset that can be swapped at runtime, so holders keep one stable object while
 * the underlying offset changes. One MyListener is registered on whichever offset is wrapped. It
 * re-announces offset changes to this object's listeners and copies status events into this
 * object's own status. Lifetime is reference counted, and the placeholder owns the offset it
 * wraps: replacing it, or disposing the last reference, disposes that offset.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

public final class TimeZoneOffsetPlaceholder extends SimpleStatusSource implements TimeZoneOffset, DbgDisposable
{
    /**
     * Starts at 1 for the creator. Each clone adds one, each dispose removes one, and zero means
     * disposed.
     */
    private int refCount = 1;
    private FastVector listeners = new FastVector();
    private TimeZoneOffset offset;
    private DbgLeakHook leakHook = DbgLeakHook.create(this);
    /**
     * A single adapter instance, so the same object that was added to a wrapped offset can later
     * be removed from it.
     */
    private MyListener listener = new MyListener(this);

    public TimeZoneOffsetPlaceholder()
    {
        // Starts with status 0 and no wrapped offset, so setTimeZoneOffset must be called before
        // getOffsetFromUTCInMinutes.
        super(0, SimpleStatusSource.getDescriptionFor(0));
    }

    public TimeZoneOffsetPlaceholder(TimeZoneOffset _offset)
    {
        super(0, SimpleStatusSource.getDescriptionFor(0));

        if (Debug.parametersChecked)
            Debug.requireTrue(_offset != null);

        // Takes ownership of _offset: it is disposed when replaced or when the last reference to
        // this placeholder is disposed.
        offset = _offset;
        offset.addTimeZoneOffsetListener(listener);
        offset.addStatusListener(listener);
    }

    public final void setTimeZoneOffset(TimeZoneOffset _offset)
    {
        // The old offset is detached before it is disposed, so its later events no longer reach
        // this placeholder.
        if (offset != null)
        {
            offset.removeTimeZoneOffsetListener(listener);
            offset.removeStatusListener(listener);
            offset.dispose();
            offset = null;
        }

        if (_offset != null)
        {
            offset = _offset;
            offset.addTimeZoneOffsetListener(listener);
            offset.addStatusListener(listener);
            // Listeners are told only when a new offset is installed; passing null drops the old
            // one without any notification.
            notifyListeners();
        }
    }

    public final int getOffsetFromUTCInMinutes()
    {
        return offset.getOffsetFromUTCInMinutes();
    }

    public final void addTimeZoneOffsetListener(TimeZoneOffsetListener listener)
    {
        if (Debug.parametersChecked)
            Debug.requireTrue(listener != null);
        listeners.append(listener);
    }

    public final void removeTimeZoneOffsetListener(TimeZoneOffsetListener listener)
    {
        if (Debug.parametersChecked)
        {
            Debug.requireTrue(listener != null);
            Debug.requireTrue(listeners.containsElement(listener));
        }
        listeners.removeElement(listener);
    }

    @Override
    public final Object clone()
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);
        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();
        // Returns this same instance rather than a copy, so every clone must be paired with a
        // dispose.
        refCount++;
        return this;
    }

    public final void dispose()
    {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);
        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();
        refCount--;
        // At zero, every client listener is expected to be removed already, and the wrapped offset
        // is detached and disposed.
        if (refCount == 0)
        {
            if (Debug.assertsEnabled)
                Debug.assertTrue(listeners.isEmpty());
            if (offset != null)
            {
                offset.removeTimeZoneOffsetListener(listener);
                offset.removeStatusListener(listener);
                offset.dispose();
                offset = null;
                listeners = null;
            }
        }
    }

    public final boolean isDisposed()
    {
        if (refCount == 0)
            return true;
        return false;
    }

    public final TimeZoneOffset getTimeZoneOffset()
    { return offset; }

    void notifyListeners()
    {
        int n = listeners.getCount();
        TimeZoneOffsetListener listener;

        for (int i = 0; i < n; i++)
        {
            listener = (TimeZoneOffsetListener)listeners.get(i);
            listener.onTimeZoneOffsetChanged(this);
        }
    }

    /**
     * Adapter placed on the wrapped offset. Offset changes are re-announced with the placeholder
     * as source. Every status event sets the placeholder's status to the reported value, using the
     * source's current description.
     */
    static final class MyListener implements StatusListener, TimeZoneOffsetListener
    {
        private TimeZoneOffsetPlaceholder placeholder;

        MyListener(TimeZoneOffsetPlaceholder _placeholder)
        { placeholder = _placeholder; }

        public final void onTimeZoneOffsetChanged(TimeZoneOffset offset)
        { placeholder.notifyListeners(); }

        public final void onStatusSet(StatusSource src, int status)
        { placeholder.setStatus(status, src.getStatusDescription()); }

        public final void onStatusCleared(StatusSource src, int status)
        { placeholder.setStatus(status, src.getStatusDescription()); }

        public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus)
        { placeholder.setStatus(newStatus, src.getStatusDescription()); }
    }
}
