/*
 * Marks items where StandardFields.hasYearlyLow, or a field passed to the second constructor, is
 * true, with an undirected "L" marker whose tooltip comes from StandardFields.yearlyLow. Its draw
 * order of 5 stacks it above flagged lower-ordered markers on the same item, including the
 * yearly-high marker.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;

public final class YearlyLowMetadataPlot extends MetadataPlotBase
{
  public YearlyLowMetadataPlot(ChartDataSource dataSource, LayerObject layerObject)
  {
    super(dataSource, layerObject, StandardFields.hasYearlyLow);
  }

  public YearlyLowMetadataPlot(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource, layerObject, field);
  }

  @Override
  public final int getId()
  {
    return 5;
  }

  @Override
  protected final int getDrawOrderIndex()
  {
    return 5;
  }

  @Override
  protected final boolean isDirectional()
  {
    return false;
  }

  @Override
  protected final String getMarkerSign()
  {
    return "L";
  }

  @Override
  public final TimeSeriesField getDirectionField()
  {
    // Stays null because isDirectional is false, so neither draw nor findHit reads it.
    return null;
  }

  @Override
  public final TimeSeriesField getDescriptionField()
  {
    return StandardFields.yearlyLow;
  }
}
