/*
 * Wraps another live format definition and shows its values in decimal form. The wrapper passes
 * the source's status changes through itself as a CompositeStatus, and on each source format
 * update it recomputes and notifies its own listeners. clone() and dispose() share one reference
 * count on a single instance. The source is unregistered and disposed only when the last reference
 * is released.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;

public final class OscillatorFormatDef extends CompositeStatus
        implements LiveFormatDef {
    private MyFormatDefListener formatDefListener = new MyFormatDefListener(
            this);
    /**
     * Starts at 1 for the constructor's caller. Each clone() adds one and each dispose() removes
     * one.
     */
    private int refCount = 1;
    private LiveFormatDef source;
    FastVector listeners = new FastVector();
    private FormatDefinition formatDefinition;

    public OscillatorFormatDef(LiveFormatDef source) {
        this.source = source;
        // The listeners are registered before the first computation, so the derived definition is
        // ready when the constructor returns.
        this.source.addFormatDefinitionUpdateListener(formatDefListener);
        this.source.addStatusListener(this);
        updateFormatDefinition();
    }

    public final FormatDefinition getFormatDefinition() {
        return formatDefinition;
    }

    public final void addFormatDefinitionUpdateListener(
            FormatDefinitionUpdateListener listener) {
        if (Debug.parametersChecked)
            Debug.requireTrue(listener != null);
        listeners.add(listener);
    }

    public final void removeFormatDefinitionUpdateListener(
            FormatDefinitionUpdateListener listener) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(listener != null);
            Debug.requireTrue(listeners.contains(listener));
        }
        listeners.remove(listener);
    }

    @Override
    public final Object clone() {
        // Returns this same instance rather than a copy, so every holder shares the state and must
        // call dispose once.
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);
        refCount++;
        return this;
    }

    public final void dispose() {
        if (Debug.assertsEnabled)
            Debug.assertTrue(refCount > 0);
        refCount--;
        // Only the release that brings the count to zero detaches from the source and disposes it,
        // undoing what the constructor registered.
        if (refCount == 0) {
            source.removeFormatDefinitionUpdateListener(formatDefListener);
            source.removeStatusListener(this);
            source.dispose();
        }
    }

    // derives a decimal format from the source's fractional denominators
    void updateFormatDefinition() {
        FormatDefinition srcFormatDef = source.getFormatDefinition();

        if ((srcFormatDef.getPrimaryDenominator() == 1)
                && (srcFormatDef.getSecondaryDenominator() == 1)) {
            // A source with both denominators equal to 1 is reused unchanged.
            formatDefinition = srcFormatDef;
        } else {
            // Counts digits from the product of the denominators minus 1. For example, 32 and 1
            // give log10(31) ≈ 1.49, so nLeadZeros = 2 and the first argument is 3. Likewise, 4
            // and 2 give log10(7) ≈ 0.85, so nLeadZeros = 1 and the first argument is 2.
            int nLeadZeros = 1 + (int) (Math.log(srcFormatDef.getPrimaryDenominator()
                    * srcFormatDef.getSecondaryDenominator() - 1) / Math.log(10));
            formatDefinition = new FormatDefinition(nLeadZeros + 1, 1, 1);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    //class MyFormatDefListener
    ////////////////////////////////////////////////////////////////////////////////
    static final class MyFormatDefListener implements FormatDefinitionUpdateListener {
        private OscillatorFormatDef owner;

        //-------------------------------------------------------------------------
        MyFormatDefListener(OscillatorFormatDef owner) {
            this.owner = owner;
        }

        // FormatDefinitionUpdateListener interface
        //-------------------------------------------------------------------------
        public final void onFormatDefinitionUpdated(LiveFormatDef src) {
            // For each registered listener, recomputes the derived definition and then passes this
            // wrapper, not the source, as the updated object.
            for (int i = 0; i < owner.listeners.size(); i++) {
                owner.updateFormatDefinition();
                ((FormatDefinitionUpdateListener) owner.listeners.get(i)).onFormatDefinitionUpdated(owner);
            }
        }
    }
}
