/*
 * Dividend marker plot. MetadataPlotBase gets the flag field that selects bars, and these
 * overrides supply the id, the stacking position, the letter drawn, the field the tooltip
 * describes and the lack of a direction field. The second constructor lets a caller choose another
 * flag field and keeps everything else the same.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;

/**
 * Draws a "D" on bars where hasDividend is true; the tooltip shows the dividend field. Draw order 2
 * stacks it above the split, opinion markers on the same bar. It has no arrow.
 */
public final class DividendMetadataPlot extends MetadataPlotBase
{
  public DividendMetadataPlot(ChartDataSource dataSource, LayerObject layerObject)
  {
    super(dataSource, layerObject, StandardFields.hasDividend);
  }

  public DividendMetadataPlot(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource, layerObject, field);
  }

  @Override
  public final int getId()
  {
    // The id equals the draw order index; EarningsMetadataPlot uses 3 for both.
    return 2;
  }

  @Override
  protected final int getDrawOrderIndex()
  {
    return 2;
  }

  @Override
  protected final boolean isDirectional()
  {
    return false;
  }

  @Override
  protected final String getMarkerSign()
  {
    return "D";
  }

  @Override
  protected final TimeSeriesField getDirectionField()
  {
    return null;
  }

  @Override
  protected final TimeSeriesField getDescriptionField()
  {
    return StandardFields.dividend;
  }
}
