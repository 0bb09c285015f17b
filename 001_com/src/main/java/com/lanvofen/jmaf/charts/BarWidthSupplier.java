package com.lanvofen.jmaf.charts;

/**
 * Thin factory for bar widths.
 */
public class BarWidthSupplier {

    /**
     * The package-private constructor limits creation to this package. Subclasses may override
     * getBarWidth.
     */
    BarWidthSupplier() {
    }

    /**
     * Returns a bar width. This implementation simply returns the requested bar width.
     * @param desiredBarWidth desired/proposed bar width.
     * @return actual bar width.
     */
    public int getBarWidth(int desiredBarWidth) {
        return desiredBarWidth;
    }
}
