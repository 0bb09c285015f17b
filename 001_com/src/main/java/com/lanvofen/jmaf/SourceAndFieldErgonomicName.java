/*
 * Names a chart series by its source name, adding "." and the field name unless the field alone is
 * implied by the source.
 */
package com.lanvofen.jmaf;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;

public final class SourceAndFieldErgonomicName extends CompoundErgonomicName
{
    public SourceAndFieldErgonomicName(ChartDataSource src, TimeSeriesField field)
    {
        // The suffix is dropped only when the field is the default and the sole field; a source
        // with two fields gives name + "." + field name even for the default.
        super((src.getDefaultField() == field && src.getFields().length == 1)
                ? new Object[]{src.getErgonomicName()} : new Object[]{src.getErgonomicName(), ".", field.getName()});
    }

    public SourceAndFieldErgonomicName(TimeSeries series, ErgonomicName baseName, TimeSeriesField field)
    {
        super(series.getDefaultField() == field
                ? new Object[]{baseName} : new Object[]{baseName, ".", field.getName()});
    }
}
