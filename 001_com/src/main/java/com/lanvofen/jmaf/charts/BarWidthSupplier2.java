package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * Lets the bar width vary with time; the time passed in must not be null.
 */
public interface BarWidthSupplier2 {
    /**
     * Retrieves a calculated bar width that is appropriate to use for this time.
     * @param time the time (must not be null)
     * @return the bar width.
     */
    int barWidthFor(ConstDateTime time);
}
