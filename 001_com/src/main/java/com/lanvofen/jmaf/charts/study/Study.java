/*
 * Interface every study meets: it listens for name and time-zone changes, acts as a proxying data
 * source, and exposes its name, header cells, string forms and whether it spans several layers.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.charts.ProxyingChartDataSource;

import java.util.Enumeration;

public abstract interface Study extends ErgonomicNameListener, TimeZoneOffsetListener, ProxyingChartDataSource
{
  public abstract ErgonomicName getErgonomicName();

  public abstract Enumeration getHeaderCells();

  public abstract String toFullString();

  public abstract String describeWithPlots();

  public abstract boolean isMultiLayerStudy();
}
