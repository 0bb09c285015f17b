/*
 * Maps prices to y positions for printing, using the vertical scale's minimum, maximum and margins
 * but the printable area's height. Each call chooses logarithmic or linear mapping from the
 * scale's current setting, so a change to the scale shows up on the next call.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.applets.VerticalScaleMath;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;

import java.awt.Dimension;

public final class PrintingYCoordinateMapper extends ChameleonPanel implements YCoordinateMapper {
    private VerticalScaleControl verticalScale;
    private Dimension printableArea;

    PrintingYCoordinateMapper(final Layer layer, final Dimension printableArea) {
        super();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(layer != null);
            Debug.requireTrue(printableArea != null);
        }
        this.verticalScale = layer.getVerticalScale();
        this.printableArea = printableArea;
    }

    PrintingYCoordinateMapper(final VerticalScaleControl verticalScale, final Dimension printableArea) {
        super();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(verticalScale != null);
            Debug.requireTrue(printableArea != null);
        }
        this.verticalScale = verticalScale;
        this.printableArea = printableArea;
    }

    @Override
    public final int mapToY(final double price) {
        if (this.verticalScale.isLogarithmic()) {
            // Only the height comes from the printable area; the price range and margins are still
            // those of the vertical scale.
            return VerticalScaleMath.logValueToY(price, this.verticalScale.getMinPrice(), this.verticalScale.getMaxPrice(), this.verticalScale.getTopMargin(), this.verticalScale.getBottomMargin(), this.printableArea.height);
        }
        return VerticalScaleMath.linearValueToY(price, this.verticalScale.getMinPrice(), this.verticalScale.getMaxPrice(), this.verticalScale.getTopMargin(), this.verticalScale.getBottomMargin(), this.printableArea.height);
    }
}
