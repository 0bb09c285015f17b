/*
 * Marks items where StandardFields.hasSplit, or a field passed to the second constructor, is true,
 * with an "S" marker and a direction triangle. The side of the triangle comes from
 * StandardFields.splitDirection, where 1 puts it above. Tooltips show StandardFields.split, and
 * draw order 0 means the opinion, yearly-high and yearly-low markers never lift it.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;

public final class SplitMetadataPlot extends MetadataPlotBase
{
  public SplitMetadataPlot(ChartDataSource dataSource, LayerObject layerObject)
  {
    super(dataSource, layerObject, StandardFields.hasSplit);
  }

  public SplitMetadataPlot(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource, layerObject, field);
  }

  @Override
  public final int getId()
  {
    return 0;
  }

  @Override
  protected final int getDrawOrderIndex()
  {
    return 0;
  }

  @Override
  protected final boolean isDirectional()
  {
    return true;
  }

  @Override
  protected final String getMarkerSign()
  {
    return "S";
  }

  @Override
  public final TimeSeriesField getDirectionField()
  {
    // An integer field is read here, and only the value 1 selects the upward arrow.
    return StandardFields.splitDirection;
  }

  @Override
  public final TimeSeriesField getDescriptionField()
  {
    return StandardFields.split;
  }
}
