/*
 * Value pair of a reference time and a bar width. getReferenceTime hands out the held DateTime
 * itself, so a caller that changes it changes the stored step.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;

/**
 * One step of the time scale zoom: the reference time and the bar width to show it with. The
 * time scale keeps these on its zoom stack to undo zooms.
 */
public final class ZoomStepInfo {
    private final DateTime referenceTime;
    private final int barWidth;

    public ZoomStepInfo(ConstDateTime referenceTime, int barWidth) {
        // A copy, because callers go on moving the time they passed.
        this.referenceTime = new DateTime(referenceTime);
        // Stored as given; the constructor makes no range check.
        this.barWidth = barWidth;
    }

    public final DateTime getReferenceTime() {
        return referenceTime;
    }

    public final int getBarWidth() {
        return barWidth;
    }
}
