package com.lanvofen.jmaf.charts;

import com.lanvofen.util.Debug;

import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * Provides supporting rendering information
 * to a VerticalScale ScalePaneControl.
 *
 */
final class VerticalScaleRenderingContext {
    /**
     * A VerticalScaleRenderingContext is used
     * for communicating various bits
     * of information between
     * a LayerStack/Layer and
     * its component VerticalScale's
     * visible components (ticks, labels, ...)
     * and drawable components (orbits,cursors, others).
     */
    private RenderingContext renderContext;

    private VerticalScaleControl control;
    ////////////////////////////////////////////////////////////////////////
    //-------[ Fields used for communicating active global state ]--------//
    ////////////////////////////////////////////////////////////////////////

    double[] displayedPrices;

    int numDisplayedPrices;

    public VerticalScaleRenderingContext(VerticalScaleControl control, RenderingContext rc) {
        super();
        // Fixed capacity of 200 prices; a count of -1 marks the buffer as needing a refresh.
        this.displayedPrices = new double[200];
        this.numDisplayedPrices = -1;
        if (Debug.assertsEnabled) {
            Debug.requireTrue(control != null);
            Debug.requireTrue(rc != null);
        }
        this.control = control;
        this.renderContext = rc;
    }
    ////////////////////////////////////////////////////////////
    /////////-------[ Supporting Getters/Setter ]----//////////
    ////////////////////////////////////////////////////////////

    /**
     * Returns -1 if no DisplayedPrice values have been set.
     *
     * @return int
     */
    public final int getNumDisplayedPrices() {
        return numDisplayedPrices;
    }

    /**
     * Return true if the displayed prices of this rendering context need
     * to be refreshed in order to be used correctly.
     * Currently this method assumes that a value of -1
     * for numDisplayedPrices means that
     * the DisplayedPrices needs to be refreshed.
     *
     * @return boolean
     */
    public final boolean isDirty() {
        if (numDisplayedPrices == -1) {
            return true;
        }
        return false;
    }

    public final double[] getDisplayedPrices() {
        return displayedPrices;
    }

    public final double getDisplayedPrice(int i) {
        if (Debug.assertsEnabled) {
            Debug.requireTrue(i >= 0 && i < displayedPrices.length);
        }
        return displayedPrices[i];
    }

    public final double floorPrice(double c) {
        // Scans down from the highest entry for the largest price at or below c. Returns NaN when
        // none qualifies, when the count is still -1, or when c is NaN.
        for (int i = numDisplayedPrices - 1; i >= 0; i--) {
            if (displayedPrices[i] <= c) {
                return displayedPrices[i];
            }
        }
        return Double.NaN;
    }

    public final double ceilingPrice(double c) {
        // Returns the smallest price at or above c, with the same NaN results as floorPrice.
        for (int i = 0; i < numDisplayedPrices; i++) {
            if (displayedPrices[i] >= c) {
                return displayedPrices[i];
            }
        }
        return Double.NaN;
    }

    /**
     * Adds an entry to the displayedPrices buffer, keeping it sorted, and
     * increments the value of numDisplayedPrices by one.
     *
     * @param c The displayPrice to add.
     */
    public final void addDisplayedPrice(double c) {
        if (Debug.assertsEnabled) {
            // numDisplayedPrices must be set to 0 before adding; while it is -1 the write below
            // lands at index -1 and throws.
            Debug.requireTrue(numDisplayedPrices >= 0 && numDisplayedPrices < displayedPrices.length);
        }
        int ii;
        // Insertion sort keeping ascending order, with equal values placed after existing ones.
        // For example, [1, 2, 4] plus 3 shifts 4 up to give [1, 2, 3, 4].
        for (ii = numDisplayedPrices; ii > 0 && displayedPrices[ii - 1] > c; ii--) {
            displayedPrices[ii] = displayedPrices[ii - 1];
        }
        displayedPrices[ii] = c;
        numDisplayedPrices++;
    }

    public final RenderingContext getRenderingContext() {
        return renderContext;
    }

    public final Dimension getSize() {
        return renderContext.getSize();
    }

    public final FontMetrics getFontMetrics() {
        return renderContext.getFontMetrics2(control.getFont());
    }

    public final boolean isPrinting() {
        return renderContext.isPrinting();
    }

    public final boolean isPrinterFriendly() {
        return renderContext.isPrinterFriendly();
    }

    public final boolean isPrinterFriendlyPrinting() {
        return renderContext.isPrinting() && renderContext.isPrinterFriendly();
    }
}
