package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.jmaf.charts.DataViewLine;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.util.ConstDateTime;

/**
 * One single-entry array and one DataViewLine are reused. Each call overwrites them, so a caller
 * must not keep the result across calls.
 */
final class Ray$MyDataViewLinesProvider implements DataViewLinesProvider {
    private Ray ray;
    private DataViewLine[] lines;

    Ray$MyDataViewLinesProvider(Ray ray) {
        this.ray = ray;
        lines = new DataViewLine[1];
        lines[0] = new DataViewLine();
    }

    public final DataViewLine[] getDataViewLines(ConstDateTime cdt) {
        Layer layer = ray.getLayer();
        // This is NaN when the ray has no value at that date, and it is formatted as it is.
        double value = ray.lineObject.getLineValueAt(cdt);
        lines[0].setLine(
                Ray.languageManager.getText("comp.chart.tool.ray"),
                layer.getVerticalScale().getFormatDefinition().getFormatDefinition().format(value),
                layer.getBackground(), ray.lineObject.getColor());
        lines[0].setVisualObject(ray.lineObject);
        return lines;
    }

}
