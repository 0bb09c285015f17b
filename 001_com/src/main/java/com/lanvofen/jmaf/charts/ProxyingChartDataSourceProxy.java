/*
 * Chains proxies: the constructor makes the input proxy its data source, while the link kept in
 * inputProxy is set separately through setInputProxy.
 */
package com.lanvofen.jmaf.charts;

/**
 * A proxy between a source's proxy and the studies built on it: it forwards the data of its input
 * proxy, and the studies hang off it. Rewiring the chart to another source then means pointing
 * this one proxy at the new input instead of rebuilding each study.
 */
public class ProxyingChartDataSourceProxy extends ChartDataSourceProxy implements ProxyingChartDataSource {

    /**
     * Null until setInputProxy is called, because the constructor does not set it.
     */
    private ChartDataSourceProxy inputProxy;

    /**
     * Forwards the data of the given proxy. The input link itself is set when the input adds this
     * proxy through addProxying.
     */
    public ProxyingChartDataSourceProxy(ChartDataSourceProxy input) {
        setDataSource(input);
    }

    public void setInputProxy(ChartDataSourceProxy proxy) {
        this.inputProxy = proxy;
    }

    public ChartDataSourceProxy getInputProxy() {
        return inputProxy;
    }
}
