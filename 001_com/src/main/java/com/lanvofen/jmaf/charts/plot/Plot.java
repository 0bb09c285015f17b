/*
 * Contract for a chart plot: besides what RelativeStrengthable requires, it exposes its data
 * source, a dispose step and a match test against another plot.
 */
package com.lanvofen.jmaf.charts.plot;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.RelativeStrengthable;

public interface Plot extends RelativeStrengthable {
    public ChartDataSource getDataSource();
    public void dispose();
    public boolean matches(Plot plot);
}
