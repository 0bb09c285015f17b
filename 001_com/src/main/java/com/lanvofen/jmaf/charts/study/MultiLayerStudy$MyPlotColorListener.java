package com.lanvofen.jmaf.charts.study;

import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

////////////////////////////////////////////////////////////////////////////////
//class MyPlotColorListener
////////////////////////////////////////////////////////////////////////////////
final class MultiLayerStudy$MyPlotColorListener implements LivePropertyListener {
    /**
     * Forwards color changes of any watched plot to the study. The study re-reads layer 0's first
     * plot, whichever plot fired.
     */
    private MultiLayerStudy study;

    //-------------------------------------------------------------------------
    MultiLayerStudy$MyPlotColorListener(MultiLayerStudy study) {
        this.study = study;
    }

    // LivePropertyListener interface
    //-------------------------------------------------------------------------
    public final void onPropertyChanged(LiveProperty src) {
        study.syncPlotColor();
    }
}
