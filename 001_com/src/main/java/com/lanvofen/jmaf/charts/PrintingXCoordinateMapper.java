/*
 * Maps dates to x positions for a printed chart by using a time scale's coordinate map against the
 * printable area's width. With no stretch period, the time scale's reference x lands on the right
 * edge of the printable area. With stretching, the on-screen x is scaled by the ratio of printable
 * width to the time scale's width.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;

import java.awt.Dimension;

public final class PrintingXCoordinateMapper extends ChameleonPanel implements XCoordinateMapper {
    private TimeScaleControl timeScale;
    private Dimension printableArea;

    PrintingXCoordinateMapper(final Layer layer, final Dimension printableArea) {
        super();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(layer != null);
            Debug.requireTrue(printableArea != null);
        }
        this.timeScale = layer.getTimeScale();
        this.printableArea = printableArea;
    }

    PrintingXCoordinateMapper(final TimeScaleControl timeScale, final Dimension printableArea) {
        super();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(timeScale != null);
            Debug.requireTrue(printableArea != null);
        }
        this.timeScale = timeScale;
        this.printableArea = printableArea;
    }

    @Override
    public final int stepToX(final int pixelDelta, final DateTime result) {
        final int width = this.printableArea.width;
        // Turns a pixel delta into a coordinate-map x, stores the date found there in result, and
        // returns the x of that date. Example: width 800, reference 1000 and delta 750 give map x
        // 950; the result is 800 plus that date's x minus 1000.
        final int deltaWithBlank = pixelDelta - width + this.timeScale.getReferenceXInCoordinateMap();
        result.setTo(this.timeScale.getCoordinateMap().getDateTimeOf(deltaWithBlank));
        return width + this.timeScale.getCoordinateMap().getXOf(result) - this.timeScale.getReferenceXInCoordinateMap();
    }

    @Override
    public final int dateToX(final ConstDateTime date) {
        final StretchPeriod stretchPeriod = this.getStretchPeriod();
        if (stretchPeriod == StretchPeriod.none) {
            // For example, printable width 800, reference x 1000 and a date at map x 990 give x
            // 790, ten pixels left of the right edge.
            return this.printableArea.width + this.timeScale.getCoordinateMap().getXOf(date) - this.timeScale.getReferenceXInCoordinateMap();
        }
        // scale the on-screen position to the printable width
        return this.timeScale.dateToX(date) * this.printableArea.width / this.timeScale.getSize().width;
    }

    @Override
    public final StretchPeriod getStretchPeriod() {
        return this.timeScale.getStretchPeriod();
    }
}
