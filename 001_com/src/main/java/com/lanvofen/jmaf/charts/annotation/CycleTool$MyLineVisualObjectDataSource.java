package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.BarWidthSupplier2;
import com.lanvofen.jmaf.charts.MinMaxFinder;
import com.lanvofen.jmaf.charts.XCoordinateMapper;
import com.lanvofen.jmaf.charts.YCoordinateMapper;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;

/**
 * Routes the control line's data requests to its CycleTool.
 */
final class CycleTool$MyLineVisualObjectDataSource
        implements LineVisualObjectDataSource
{
    private CycleTool tool;

    CycleTool$MyLineVisualObjectDataSource(CycleTool tool)
    {
        this.tool = tool;
    }

    public final void computeData(XCoordinateMapper xCoordinates, YCoordinateMapper yCoordinates,
            BarWidthSupplier2 barWidth, FormatDefinition format, LineVisualObjectData data)
    {
        // The format argument is ignored.
        tool.computeData(xCoordinates, yCoordinates, barWidth, data);
    }

    public final void findMinMax(MinMaxFinder minMax, DateTime firstVisibleTime, DateTime length)
    {
        tool.extendMinMax(minMax, firstVisibleTime, length);
    }

    public final void findMinMaxWithValue(MinMaxFinder minMax, DateTime firstVisibleTime, DateTime length,
            double referenceValue)
    {
        // referenceValue is ignored; the range comes from the tool alone.
        tool.extendMinMax(minMax, firstVisibleTime, length);
    }

    public final boolean isVisible(XCoordinateMapper xCoordinates)
    {
        // Always reported as visible.
        return true;
    }
}
