/*
 * Marks items where StandardFields.hasOpinion, or a field passed to the second constructor, is
 * true, with an undirected "O" marker whose tooltip comes from StandardFields.opinion. Its draw
 * order of 1 stacks it one slot above a flagged order-0 split marker on the same item, below
 * markers of higher order.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;

public final class OpinionMetadataPlot extends MetadataPlotBase
{
  public OpinionMetadataPlot(ChartDataSource dataSource, LayerObject layerObject)
  {
    super(dataSource, layerObject, StandardFields.hasOpinion);
  }

  public OpinionMetadataPlot(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource, layerObject, field);
  }

  @Override
  public final int getId()
  {
    return 1;
  }

  @Override
  protected final int getDrawOrderIndex()
  {
    // Also raises the count that countOverlaps gives the yearly-high and yearly-low plots on
    // shared items.
    return 1;
  }

  @Override
  protected final boolean isDirectional()
  {
    return false;
  }

  @Override
  protected final String getMarkerSign()
  {
    return "O";
  }

  @Override
  protected final TimeSeriesField getDirectionField()
  {
    return null;
  }

  @Override
  protected final TimeSeriesField getDescriptionField()
  {
    return StandardFields.opinion;
  }
}
