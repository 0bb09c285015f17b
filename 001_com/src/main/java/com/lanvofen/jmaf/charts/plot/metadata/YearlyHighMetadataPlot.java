/*
 * Marks items where StandardFields.hasYearlyHigh, or a field passed to the second constructor, is
 * true, with an undirected "H" marker whose tooltip comes from StandardFields.yearlyHigh. Its draw
 * order of 4 stacks it above flagged lower-ordered markers on the same item, such as split and
 * opinion markers.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;

public final class YearlyHighMetadataPlot extends MetadataPlotBase
{
  public YearlyHighMetadataPlot(ChartDataSource dataSource, LayerObject layerObject)
  {
    super(dataSource, layerObject, StandardFields.hasYearlyHigh);
  }

  public YearlyHighMetadataPlot(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource, layerObject, field);
  }

  @Override
  public final int getId()
  {
    return 4;
  }

  @Override
  protected final int getDrawOrderIndex()
  {
    return 4;
  }

  @Override
  protected final boolean isDirectional()
  {
    return false;
  }

  @Override
  protected final String getMarkerSign()
  {
    return "H";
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
    return StandardFields.yearlyHigh;
  }
}
