/*
 * Draws one OHLC bar each time CommonPlotBase calls drawBar with the bar's pixel positions and a
 * drawing style. The useful width from BarWidthCalculator sets the centre line and the right end
 * of the close tick. A price that is not defined is just skipped, so a bar may be drawn in part.
 * matches keeps only the colour in step with another bar plot.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.BarWidthCalculator;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Open-high-low-close bars: a vertical line from high to low, the open as a tick to the left and
 * the close as a tick to the right, in the colour CommonPlotBase sets before each bar.
 */
public final class StandardBarPlot extends CommonPlotBase {

    public StandardBarPlot(ChartDataSource dataSource, LayerObject owner, Color color) {
        super(dataSource, owner);
        setColor(color);
    }

    /**
     * Copies the data source and colour, attached to the given owner.
     */
    public StandardBarPlot(StandardBarPlot plot, LayerObject owner) {
        // The new plot shares the same data source object as the one copied.
        this(plot.getDataSource(), owner, plot.getColor());
    }

    /**
     * Style 3 doubles the vertical line, as CandlestickPlot doubles its wick.
     */
    @Override
    protected final void drawBar(Graphics g, int openY, int closeVsOpen, int closeVsPrevClose,
                                 int yHigh, int yLow, int yClose, int x, int width, int drawingStyle) {
        // Example: useful width 7 at x 100 puts the centre at 103, the open tick from 100 to 103
        // and the close tick from 103 to 106.
        int usefulWidth = BarWidthCalculator.getUsefulBarWidth(width);
        int center = x + usefulWidth / 2;

        if (Price.isDefined(yHigh) && Price.isDefined(yLow)) {
            g.drawLine(center, yHigh, center, yLow);
            // The second line is drawn only when the full width leaves room beyond the useful
            // width, so style 3 thickens only bars that have spare pixels.
            if (drawingStyle == 3 && usefulWidth < width) {
                g.drawLine(center + 1, yHigh, center + 1, yLow);
            }
        }
        if (Price.isDefined(openY)) {
            g.drawLine(x, openY, center, openY);
        }
        if (Price.isDefined(yClose)) {
            g.drawLine(center, yClose, x + usefulWidth - 1, yClose);
        }
    }

    /**
     * Another bar plot gives this one its colour.
     */
    public final boolean matches(Plot plot) {
        if (plot instanceof StandardBarPlot) {
            setColor(((StandardBarPlot) plot).getColor());
            return true;
        }
        return false;
    }
}
