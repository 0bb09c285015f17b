package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.BarWidthCalculator;

final class Ray$MyLineVisualObjectDataSource implements LineVisualObjectDataSource {
    private Ray ray;

    Ray$MyLineVisualObjectDataSource(Ray ray) {
        this.ray = ray;
    }

    public final void computeData(XCoordinateMapper xCoordinateMapper, YCoordinateMapper yCoordinateMapper, BarWidthSupplier2 barWidthSupplier, FormatDefinition format, LineVisualObjectData data) {
        // Each x is moved to the middle of its bar: bar x 100 with useful width 7 gives 103. The
        // flags extend the line past the end point only, never past the start.
        data.setCoordinates(
                xCoordinateMapper.dateToX(ray.startPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(ray.startPoint.getDateTime())) / 2,
                yCoordinateMapper.getYCoordinate(ray.startPoint.getValue()),
                xCoordinateMapper.dateToX(ray.endPoint.getDateTime()) + BarWidthCalculator.getUsefulBarWidth(barWidthSupplier.barWidthFor(ray.endPoint.getDateTime())) / 2,
                yCoordinateMapper.getYCoordinate(ray.endPoint.getValue()),
                false, true
        );
    }


    /**
     * Always true, so draw never skips a ray.
     */
    public final boolean isVisible(XCoordinateMapper xCoordinateMapper) {
        return true;
    }

    public final void findMinMax(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime) {
        ray.extendMinMax(minMaxFinder, minimumTime, maximumTime);
    }

    /**
     * minContribution is ignored; this behaves exactly like findMinMax.
     */
    public final void findMinMaxWithValue(MinMaxFinder minMaxFinder, DateTime minimumTime, DateTime maximumTime, double minContribution) {
        ray.extendMinMax(minMaxFinder, minimumTime, maximumTime);
    }

}
