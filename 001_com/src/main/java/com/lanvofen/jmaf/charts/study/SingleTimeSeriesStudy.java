/*
 * Single-series study that also acts as a chart data source: the first output series supplies the
 * time series, its fields and its default field, under one fixed source id. It stores a proxy and
 * can be proxied only while attached to a layer.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceID;
import com.lanvofen.jmaf.charts.ChartDataSourceProxy;
import com.lanvofen.jmaf.charts.ProxiableChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;

public abstract class SingleTimeSeriesStudy extends SingleLayerStudy
  implements ChartDataSource, ProxiableChartDataSource
{
  private static final ChartDataSourceID dataSourceId = new ChartDataSourceID("Data_Source");

  private ChartDataSourceProxy proxy;

  public SingleTimeSeriesStudy(LiveFormatDef def, ErgonomicName name, TimeZoneOffset offset)
  {
    super(def, name, offset);
  }

  /**
   * Returns a clone of the first output series, which must already be set.
   */
  public TimeSeries getTimeSeries()
  {
    return (TimeSeries)getOutputSeries()[0].clone();
  }

  public ChartDataSourceID[] getChartDataSources() {
    return new ChartDataSourceID[] { dataSourceId };
  }

  public TimeSeriesField[] getFields()
  {
    return getOutputSeries()[0].getFields();
  }

  public TimeSeriesField getDefaultField()
  {
    return getOutputSeries()[0].getDefaultField();
  }

  public void setProxy(ChartDataSourceProxy proxy)
  {
    this.proxy = proxy;
  }

  public ChartDataSourceProxy getProxy()
  {
    return this.proxy;
  }

  /**
   * True exactly while layer is non-null, that is, between attachToLayer and detachFromLayer.
   */
  public final boolean isProxyable()
  {
    if (this.layer != null) {
      return true;
    }
    return false;
  }
}
