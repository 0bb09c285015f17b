/*
 * Earnings marker plot. The base class selects bars by the flag field passed to it, and these
 * overrides give it the id, the place in the stack, the letter, the tooltip field and a null
 * direction field. The three-argument constructor swaps in a different flag field and leaves
 * everything else as it is.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;

/**
 * Draws an "E" on bars where hasEarnings is true; the tooltip shows the earnings field. Draw order 3
 * stacks it above the split, opinion and dividend markers on the same bar. It has no arrow.
 */
public final class EarningsMetadataPlot extends MetadataPlotBase
{
  public EarningsMetadataPlot(ChartDataSource dataSource, LayerObject layerObject)
  {
    super(dataSource, layerObject, StandardFields.hasEarnings);
  }

  public EarningsMetadataPlot(ChartDataSource dataSource, LayerObject layerObject, TimeSeriesField field)
  {
    super(dataSource, layerObject, field);
  }

  @Override
  public final int getId()
  {
    // The id equals the draw order index; DividendMetadataPlot uses 2 for both.
    return 3;
  }

  @Override
  protected final int getDrawOrderIndex()
  {
    return 3;
  }

  @Override
  protected final boolean isDirectional()
  {
    return false;
  }

  @Override
  protected final String getMarkerSign()
  {
    return "E";
  }

  @Override
  protected final TimeSeriesField getDirectionField()
  {
    return null;
  }

  @Override
  protected final TimeSeriesField getDescriptionField()
  {
    return StandardFields.earnings;
  }
}
