/*
 * Stands in for another LiveFormatDef that can be swapped at any time, so clients keep one object
 * and its listeners across changes. The nested MyListener subscribes to the current inner object.
 * It relays the inner object's definition updates to this object's own listeners and copies its
 * status here. Lifetime is reference counted: clone shares the instance, and the final dispose
 * releases the inner object.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * @see {@link LiveFormatDef}
 *
 */
public final class LiveFormatDefPlaceholder extends SimpleStatusSource implements LiveFormatDef, DbgDisposable {

    /**
     * Starts at 1 for the creator; clone adds one and dispose removes one.
     */
    private int refCount = 1;
    /**
     * Null until the one-argument constructor or setLiveFormatDef sets it, and null again after
     * final disposal.
     */
    private LiveFormatDef liveFormatDef;
    private FastVector listeners = new FastVector();
    private DbgLeakHook leakHook = DbgLeakHook.create(this);
    /**
     * A single relay instance, so the same object can later be removed from the inner source.
     */
    private MyListener listener = new MyListener(this);

    /**
     * Starts with status 0 and no inner object; getFormatDefinition needs one to be set first.
     */
    public LiveFormatDefPlaceholder() {
        super(0, SimpleStatusSource.getDescriptionFor(0));
    }

    public LiveFormatDefPlaceholder(LiveFormatDef lFormatDef) {
        super(0, SimpleStatusSource.getDescriptionFor(0));
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(lFormatDef != null);
        }

        this.liveFormatDef = lFormatDef;
        // If the inner object is SimpleStatusSource-based, subscribing makes it call onStatusSet
        // at once, which copies its current status and description here.
        liveFormatDef.addFormatDefinitionUpdateListener(listener);
        liveFormatDef.addStatusListener(listener);
    }

    /**
     * Takes ownership of the new object and disposes the old one after unsubscribing. For
     * SimpleStatusSource-based inner objects, the removal resets this status to 0 through
     * onStatusCleared, and the new subscription then pushes the new status. Passing null releases
     * the current object without notifying.
     */
    public final void setLiveFormatDef(LiveFormatDef lFormatDef) {
        if (liveFormatDef != null) {
            liveFormatDef.removeFormatDefinitionUpdateListener(listener);
            liveFormatDef.removeStatusListener(listener);
            liveFormatDef.dispose();
            liveFormatDef = null;
        }
        if (lFormatDef != null) {
            this.liveFormatDef = lFormatDef;
            liveFormatDef.addFormatDefinitionUpdateListener(listener);
            liveFormatDef.addStatusListener(listener);

            // Listeners learn of the swap even though the inner object itself fired nothing.
            notifyListeners();
        }
    }

    // jmaf.LiveFormatDef ============================================================================================
    public final FormatDefinition getFormatDefinition() {
        return liveFormatDef.getFormatDefinition();
    }

    public final void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener) {
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(listener != null);
        }
        listeners.append(listener);
    }

    public final void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener) {
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(listener != null);
            Debug.ifParametersChecked(listeners.containsItem(listener));
        }

        listeners.removeItem(listener);
    }

    // com.lanvofen.util.DbgDisposable ===========================================================================
    @Override
    public final Object clone() {
        // Shares this instance rather than copying it, so each clone needs a matching dispose.
        if (Debug.assertsEnabled) {
            Debug.ifAssertsEnabled(refCount > 0);
        }
        if (Debug.leakTracking) {
            leakHook.addCheckpoint();
        }

        ++refCount;
        return this;
    }

    public final void dispose() {
        if (Debug.assertsEnabled) {
            Debug.ifAssertsEnabled(refCount > 0);
        }
        if (Debug.leakTracking) {
            leakHook.addCheckpoint();
        }

        --refCount;

        // Only the last dispose unsubscribes, releases the inner object and drops the listener
        // list.
        if (refCount == 0) {
            if (liveFormatDef != null) {
                liveFormatDef.removeFormatDefinitionUpdateListener(listener);
                liveFormatDef.removeStatusListener(listener);
                liveFormatDef.dispose();
                liveFormatDef = null;
                listeners = null;
            }
        }
    }

    public final boolean isDisposed() {
        if (refCount == 0) {
            return true;
        }
        return false;
    }

    public final LiveFormatDef getLiveFormatDef() {
        return liveFormatDef;
    }

    /**
     * Passes this placeholder, not the inner object, as the updated source, so listeners see one
     * stable source.
     */
    void notifyListeners() {
        final int size = listeners.itemCount();
        for (int i = 0; i < size; ++i) {
            FormatDefinitionUpdateListener lst = (FormatDefinitionUpdateListener)listeners.get(i);
            lst.onFormatDefinitionUpdated(this);
        }
    }

    /**
     * Forwards status events with the inner source's description; a cleared status becomes 0 here.
     */
    static final class MyListener implements FormatDefinitionUpdateListener, StatusListener
    {
      MyListener(LiveFormatDefPlaceholder placeholder)
      {
        this.placeholder = placeholder; 
      }
  
      public final void onFormatDefinitionUpdated(LiveFormatDef liveFormatDef) {
        placeholder.notifyListeners();
      }
  
      public final void onStatusSet(StatusSource src, int status) {
        placeholder.setStatusWithDescription(status, src.getStatusDescription());
      }
      public final void onStatusCleared(StatusSource src, int status) {
        placeholder.setStatusWithDescription(0, src.getStatusDescription());
      }
      public final void onStatusChanged(StatusSource src, int oldStatus, int newStatus) {
        placeholder.setStatusWithDescription(newStatus, src.getStatusDescription());
      }

      private LiveFormatDefPlaceholder placeholder;
    }
}
