/*
 * Creates metadata marker plots by name, limited to the names enabled by the session property
 * chart.metadataplots, a comma-separated list that defaults to six names. Every public method
 * loads this list lazily and caches it in plotNames. While the property yields no names, plotNames
 * stays null and the property is read again on each call.
 */
package com.lanvofen.jmaf.charts.plot.metadata;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.util.Arrays;
import java.util.List;

public final class MetadataPlotFactory
{
  private static List plotNames = null;

  private static void loadPlotNames()
  {
    if (plotNames == null)
    {
      String propertyName = "chart.metadataplots";
      String defaultValue = "split,opinion,dividend,earnings,yearlyhigh,yearlylow";
      String stringList = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getProperty(propertyName, defaultValue);
      String[] array = CommonUtils.splitByComma(stringList);
      if (array.length > 0)
      {
        // Arrays.asList gives a fixed-size list, and getAvailableMetadataPlots returns this same
        // list.
        plotNames = Arrays.asList(array);
      }
    }
  }

  public static boolean isMetadataPlotsAvailable()
  {
    loadPlotNames();
    return ((plotNames != null) && (plotNames.size() > 0));
  }

  public static List getAvailableMetadataPlots()
  {
    loadPlotNames();
    return plotNames;
  }

  public static MetadataPlotBase createPlot(String name, ChartDataSource dataSource, LayerObject layerObject)
  {
    loadPlotNames();
    // contains is case-sensitive, so a name must match the configured spelling exactly before the
    // case-insensitive branches below. This line needs plotNames to be loaded, which
    // isMetadataPlotsAvailable confirms.
    if (!plotNames.contains(name))
    {
      return null;
    }

    // A name that is enabled in the list but matches no branch returns null.
    if ("split".equalsIgnoreCase(name))
    {
      return new SplitMetadataPlot(dataSource, layerObject);
    }
    else if ("opinion".equalsIgnoreCase(name))
    {
      return new OpinionMetadataPlot(dataSource, layerObject);
    }
    else if ("dividend".equalsIgnoreCase(name))
    {
      return new DividendMetadataPlot(dataSource, layerObject);
    }
    else if ("earnings".equalsIgnoreCase(name))
    {
      return new EarningsMetadataPlot(dataSource, layerObject);
    }
    else if ("yearlyhigh".equalsIgnoreCase(name))
    {
      return new YearlyHighMetadataPlot(dataSource, layerObject);
    }
    else if ("yearlylow".equalsIgnoreCase(name))
    {
      return new YearlyLowMetadataPlot(dataSource, layerObject);
    }
    else
    {
      return null;
    }
  }
}
