/*
 * Declares a setter and getter pair for an input ChartDataSourceProxy.
 */
package com.lanvofen.jmaf.charts;

public interface ProxyingChartDataSource
{
    void setInputProxy(ChartDataSourceProxy proxy);

    ChartDataSourceProxy getInputProxy();
}
