package com.lanvofen.jmaf.charts;

import java.util.Enumeration;

/**
 * Provide information used by the vertical scale control.
 *
 */
public interface VerticalScaleDataProvider {
    /**
     * Used by time scaling objects which need to find
     * the min/max in their defined subrange.
     */
    public void findMinMax(MinMaxFinder finder);

    /**
     * Used by time scaling objects which need to
     * find the min/max values currently displayed
     * within their DataView.
     */
    public void findMinMaxVisible(MinMaxFinder finder,
                                  TimeScaleRenderingContext tsrc,
                                  XCoordinateMapper xMapper);

    /**
     * Returns an Enumeration of VerticalScaleOrnament instances.
     */
    public Enumeration getOrnaments();
}
