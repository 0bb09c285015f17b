package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

final class SpeedResistanceArc$MyControlLineVisualObjectDataSource implements LineVisualObjectDataSource {
    private SpeedResistanceArc owner;

    SpeedResistanceArc$MyControlLineVisualObjectDataSource(SpeedResistanceArc speedResistanceArc) {
        owner = speedResistanceArc;
    }

    final public void computeData(XCoordinateMapper mapper, YCoordinateMapper valueMapper,
            BarWidthSupplier2 barWidths, FormatDefinition formatDefinition,
            LineVisualObjectData data) {
        int x1 = mapper.dateToX(owner.startPoint.getDateTime());
        // Offsets by half the raw bar width, whereas the arcs use half of getUsefulBarWidth.
        x1 += barWidths.barWidthFor(owner.startPoint.getDateTime()) / 2;
        int y1 = valueMapper.getYCoordinate(owner.startPoint.getValue());
        int x2 = mapper.dateToX(owner.endPoint.getDateTime());
        x2 += barWidths.barWidthFor(owner.endPoint.getDateTime()) / 2;
        int y2 = valueMapper.getYCoordinate(owner.endPoint.getValue());
        // The line runs from the start point to the end point, each taken at its bar center.
        data.setCoordinates(x1, y1, x2, y2, false, false);
    }

    final public void findMinMax(MinMaxFinder minMaxFinder, DateTime dateTime, DateTime dateTime1) {
        owner.extendMinMax(minMaxFinder, dateTime, dateTime1);
    }

    /**
     * The extra value is not used; min and max come from the annotation alone.
     */
    final public void findMinMaxWithValue(MinMaxFinder minMaxFinder,
            DateTime dateTime, DateTime dateTime1, double v) {
        owner.extendMinMax(minMaxFinder, dateTime, dateTime1);
    }

    /**
     * Always visible, whatever the mapper.
     */
    final public boolean isVisible(XCoordinateMapper mapper) {
        return true;
    }
}
