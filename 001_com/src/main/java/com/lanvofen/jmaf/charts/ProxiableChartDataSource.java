/*
 * Describes a chart data source that can store and return a ChartDataSourceProxy and report
 * whether it can be proxied.
 */
package com.lanvofen.jmaf.charts;

public interface ProxiableChartDataSource extends ChartDataSource
{
    void setProxy(ChartDataSourceProxy proxy);

    ChartDataSourceProxy getProxy();

    boolean isProxyable();
}
