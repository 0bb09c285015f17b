/*
 * A LiveFormatDef holding a FormatDefinition that changes only through setFormatDef, which then
 * notifies every registered listener with this object as source. Status handling comes from
 * SimpleStatusSource. Reference counting tracks clone and dispose calls but frees nothing.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.util.DbgDisposable;
import com.lanvofen.util.DbgLeakHook;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

/**
 * @see {@link LiveFormatDef}
 *
 */
public class SimpleLiveFormatDef extends SimpleStatusSource implements LiveFormatDef, DbgDisposable {

    /**
     * Starts at 1 for the creator.
     */
    private int refCount = 1;
    private FormatDefinition formatDefinition;
    private FastVector listeners = new FastVector();
    private DbgLeakHook leakHook = DbgLeakHook.createIfEnabled(this);

    /**
     * Creates a <code>LiveFormatDef</code> with the given format definition.
     *
     * @param formatDef format definition
     * @param status initial status
     */
    public SimpleLiveFormatDef(final FormatDefinition formatDef, int status) {
        // The given status also selects the initial description.
        super(status, SimpleStatusSource.getDescriptionFor(status));
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(formatDef != null);
        }

        formatDefinition = formatDef;
    }

    /**
     * Changes the definition, and notifies listeners.
     */
    public void setFormatDef(final FormatDefinition formatDef) {
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(formatDef != null);
        }

        formatDefinition = formatDef;

        // Listeners are notified even when the new definition equals the old one. The size is read
        // once, so listeners added during notification are not called this time.
        for (int i = 0, size = listeners.itemCount(); i < size; ++i) {
            FormatDefinitionUpdateListener listener = (FormatDefinitionUpdateListener)listeners.get(i);
            listener.onFormatDefinitionUpdated(this);
        }
    }

    // jmaf.LiveFormatDef ============================================================================================
    public FormatDefinition getFormatDefinition() {
        return formatDefinition;
    }

    public void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener) {
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(listener != null);
        }
        listeners.append(listener);
    }

    /**
     * In checked builds, the listener must already be registered.
     */
    public void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener listener) {
        if (Debug.parametersChecked) {
            Debug.ifParametersChecked(listener != null);
            Debug.ifParametersChecked(listeners.containsItem(listener));
        }

        listeners.removeItem(listener);
    }

    // com.lanvofen.util.DbgDisposable ===========================================================================
    @Override
    public Object clone() {
        // Returns this same instance with one more reference; each clone needs one dispose.
        if (Debug.assertsEnabled) {
            Debug.ifAssertsEnabled(refCount > 0);
        }
        if (Debug.leakTracking) {
            leakHook.addCheckpoint();
        }

        ++refCount;
        return this;
    }

    public void dispose() {
        if (Debug.assertsEnabled) {
            Debug.ifAssertsEnabled(refCount > 0);
        }
        if (Debug.leakTracking) {
            leakHook.addCheckpoint();
        }

        // Only counts down; isDisposed turns true at zero.
        --refCount;
    }

    public final boolean isDisposed() {
        if (refCount == 0) {
            return true;
        }
        return false;
    }
}
