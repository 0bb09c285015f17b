/*
 * Builds a real ChartPanel and gives its first vertical scale a size so it can lay out labels. It
 * then registers a data provider whose bars span 188 to 194 and fits the scale to them. The test
 * checks that the displayed prices are recomputed from the fitted range rather than left at those
 * of the empty chart.
 */
package com.lanvofen.jmaf.charts;

import static org.junit.Assert.assertTrue;

import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;

import java.util.Collections;
import java.util.Enumeration;

import org.junit.Test;

/**
 * A chart's price scale: when data arrive, the layer fits the scale to the visible data, and the
 * labels (and grid lines) follow the new range.
 */
public class VerticalScaleControlTest
{
    @Test
    public void ticksFollowTheRangeFittedToTheVisibleData()
    {
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
        ChartPanel chart = new ChartPanel(Aggregation.daily, 1, null, null, false, null, false, false, 0, null);
        VerticalScaleControl scale = chart.getVerticalScale(0);
        scale.setSize(50, 400);
        assertTrue(scale.getNumDisplayedPrices() > 1);   // the empty chart's 0..100
        // bars between 188 and 194 arrive
        scale.addDataProvider(new VerticalScaleDataProvider() {
            // Answers the same range whether the whole series or, through findMinMaxVisible, only
            // the visible part is asked for. The fit therefore sees 188..194 whatever the time
            // scale shows.
            public void findMinMax(MinMaxFinder finder) {
                finder.updateMin(188);
                finder.updateMax(194);
            }

            public void findMinMaxVisible(MinMaxFinder finder, TimeScaleRenderingContext tsrc, XCoordinateMapper xMapper) {
                findMinMax(finder);
            }

            public Enumeration getOrnaments() {
                return Collections.enumeration(Collections.emptyList());
            }
        });
        scale.scaleToVisibleData();
        int count = scale.getNumDisplayedPrices();
        assertTrue(count > 1);
        // Every label must lie within one unit of the data on either side, 187 to 195, which
        // allows for any padding the scale adds around the data.
        for (int i = 0; i < count; i++)
            assertTrue(scale.getDisplayedPrices()[i] + " outside the range", scale.getDisplayedPrices()[i] >= 187 && scale.getDisplayedPrices()[i] <= 195);
    }
}
