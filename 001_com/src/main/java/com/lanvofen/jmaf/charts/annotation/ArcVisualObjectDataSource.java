/*
 * Supplies an arc's geometry and value range: computeGeometry maps the arc into pixel coordinates
 * and stores them in the given holder through setGeometry, and collectMinMax feeds its values
 * within a date span into a MinMaxFinder.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;

public interface ArcVisualObjectDataSource {
    public void computeGeometry(final XCoordinateMapper xMapper, final YCoordinateMapper yMapper,
                                final BarWidthSupplier2 barWidthProvider, final ArcVisualObjectData data);

    public void collectMinMax(final MinMaxFinder minMax, final DateTime startDate, final DateTime endDate);
}
