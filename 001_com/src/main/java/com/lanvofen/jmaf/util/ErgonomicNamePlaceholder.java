/*
 * Stands in for a replaceable ErgonomicName: name queries go to the current delegate, and an inner
 * listener passes the delegate's name-change and status events on to this object's own listeners
 * and status. The placeholder owns its delegate and disposes it when the delegate is replaced or
 * when the last reference to the placeholder is released. clone() and dispose() share one
 * reference count instead of copying, so each clone must be matched by one dispose.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * An ErgonomicName implementation that provides a proxy for another ErgonomicName. Useful for holding
 * multiple references to names that are subject to change.
 */
public final class ErgonomicNamePlaceholder extends SimpleStatusSource implements ErgonomicName, DbgDisposable {

    /**
     * Current target of name queries and source of forwarded events; the no-argument constructor
     * leaves it null until setErgonomicName supplies one.
     */
    private ErgonomicName delegate;
    /**
     * Listeners registered on the placeholder itself; they hear of a name change both when the
     * delegate renames and when the delegate is replaced.
     */
    private FastVector listeners = new FastVector();
    /**
     * Starts at 1 for the creator; clone adds one and dispose removes one, and reaching 0 releases
     * the delegate.
     */
    private int refCount = 1;
    private DbgLeakHook leakHook;
    /**
     * One object receives both name and status events from the delegate, so the same instance can
     * be unregistered when the delegate is swapped or released.
     */
    private MyListener listener;

    public ErgonomicNamePlaceholder() {
        // Starts with status 0 and its description until the delegate reports a status through
        // MyListener.
        super(0, SimpleStatusSource.getDescriptionFor(0));
        leakHook = DbgLeakHook.create(this);
        listener = new MyListener(this);
    }


    public ErgonomicNamePlaceholder(ErgonomicName delegate) {
        super(0, SimpleStatusSource.getDescriptionFor(0));
        leakHook = DbgLeakHook.create(this);
        listener = new MyListener(this);

        if (Debug.parametersChecked)
            Debug.requireTrue(delegate != null);

        this.delegate = delegate;

        this.delegate.addErgonomicNameListener(listener);
        this.delegate.addStatusListener(listener);
    }

    public final void setErgonomicName(ErgonomicName en) {

        // The old delegate is unsubscribed before it is disposed, so it sends no more events here;
        // the placeholder owns that reference and releases it.
        if (delegate != null) {
            delegate.removeErgonomicNameListener(listener);
            delegate.removeStatusListener(listener);
            delegate.dispose();
            delegate = null;
        }


        if (en != null) {
            delegate = en;

            delegate.addErgonomicNameListener(listener);
            delegate.addStatusListener(listener);
            // Listeners hear of a swap only when a new delegate is set; passing null clears the
            // delegate without any notification.
            fireNameChanged();
        }
    }


    public final String getShortName() {
        return delegate.getShortName();
    }

    public final String getLongName() {
        return delegate.getLongName();
    }

    public final void addErgonomicNameListener(ErgonomicNameListener el) {
        if (Debug.parametersChecked)
            Debug.requireTrue(el != null);

        listeners.addElement(el);
    }

    public final void removeErgonomicNameListener(ErgonomicNameListener el) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(el != null);
            Debug.requireTrue(listeners.contains(el));
        }
        listeners.removeElement(el);
    }

    @Override
    public final Object clone() {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);

        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();

        refCount++;

        // No copy is made: every holder shares this instance, sees later delegate swaps, and owes
        // one dispose call.
        return this;
    }

    public final void dispose() {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);

        refCount--;

        if (Debug.leakTrackingEnabled)
            leakHook.addCheckpoint();

        // Only the last release unsubscribes from and disposes the delegate and drops the listener
        // list.
        if (refCount == 0 && delegate != null) {
            delegate.removeErgonomicNameListener(listener);
            delegate.removeStatusListener(listener);
            delegate.dispose();
            delegate = null;
            listeners = null;
        }
    }

    public final boolean isDisposed() {
        if (refCount == 0)
            return true;

        return false;
    }

    public final ErgonomicName getErgonomicName() {
        return delegate;
    }

    void fireNameChanged() {
        int len = listeners.size();

        for (int i = 0; i < len; i++) {
            ErgonomicNameListener el = (ErgonomicNameListener) listeners.get(i);
            el.onErgonomicNameChanged(this);
        }
    }


    /**
     * Passes the delegate's events on to its owner: name changes go to the owner's listeners, and
     * each status event copies the reported status and the source's description onto the owner.
     */
    static final class MyListener implements ErgonomicNameListener, StatusListener {

        private ErgonomicNamePlaceholder owner;

        MyListener(ErgonomicNamePlaceholder owner) {
            this.owner = owner;
        }

        public final void onErgonomicNameChanged(ErgonomicName source) {
            owner.fireNameChanged();
        }

        public final void onStatusSet(StatusSource source, int status) {
            owner.setStatus(status, source.getStatusDescription());
        }

        public final void onStatusCleared(StatusSource source, int status) {
            owner.setStatus(status, source.getStatusDescription());
        }

        public final void onStatusChanged(StatusSource source, int prevStatus, int newStatus) {
            owner.setStatus(newStatus, source.getStatusDescription());
        }
    }
}
