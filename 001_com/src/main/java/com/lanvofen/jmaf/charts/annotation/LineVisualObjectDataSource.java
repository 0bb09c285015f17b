/*
 * Contract through which a line's owner supplies geometry and range: computeData fills the given
 * holder from the mappers, isVisible decides whether drawing proceeds after that, and the min/max
 * methods let the owner widen the vertical range for a time span.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

public interface LineVisualObjectDataSource {
    void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barWidthSupplier, FormatDefinition format, LineVisualObjectData data);
    boolean isVisible(XCoordinateMapper xCoordinateMapper);
    void findMinMax(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime);
    void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime, double minContribution);
}
