package com.lanvofen.jmaf.charts;

/**
 * Implemented to provide event notification for
 * VerticalScale events.
 */
public interface VerticalScaleObserver {
    /**
     * Provides notification that a VerticalScale
     * has had its enabled range changed. Additionally
     * invoked when the VerticalScale's range
     * becomes invalid by virtue of the enabled
     * ordinates max value falling below the enabled
     * ordinates min value. In this latter case,
     * we expect the holder of the VerticalScales
     * internal data to perform a reset: ie
     * send a reset() message to the VerticalScale.
     * If these invalid states continue to occur, it
     * is a probable effect of data out of line
     * of the visible time range of the DataView
     * being included in the current calculation of min/max.
     * Ie a time scale higher or lower value is being considered.
     */
    public void onScaleChanged();

    /**
     * Signals a reset of the vertical scale object.  Usually
     * implies a canonical change in our value and/or verticalScale
     * of associated subobjects whoose data is invalid up until
     * the point a repaint is actually done.
     */
    public void onScaleReset();
}
