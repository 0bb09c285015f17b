package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.util.TimeSeriesProxy;
import com.lanvofen.jmaf.util.ErgonomicNamePlaceholder;
import com.lanvofen.jmaf.util.LiveFormatDefPlaceholder;
import com.lanvofen.jmaf.util.StringWithListener;
import com.lanvofen.jmaf.util.TimeZoneOffsetPlaceholder;
import com.lanvofen.util.Debug;
import com.lanvofen.util.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ChartDataSourceProxy implements ChartDataSource, Disposable, Cloneable {

    /**
     * These four holders are created once and never replaced. setDataSource and reset only change
     * their contents, so clones handed out earlier keep referring to the same holders.
     */
    private TimeSeriesProxy timeSeries = new TimeSeriesProxy();
    private ErgonomicNamePlaceholder ergonomicName = new ErgonomicNamePlaceholder();
    private LiveFormatDefPlaceholder formatDef = new LiveFormatDefPlaceholder();
    private TimeZoneOffsetPlaceholder timeZoneOffset = new TimeZoneOffsetPlaceholder();

    /** The object this chart data source proxy holds */
    private ProxiableChartDataSource proxiable;

    public StringWithListener proxiableName;

    /** the proxying data sources using this proxy as input */
    private List proxyingList = new ArrayList();


    /**
     * Copies the four parts from the given source into the holders. The parameter shadows the
     * proxiable field, which this method leaves unchanged.
     */
    /**
     * The source whose data the proxy forwards, as last set by setDataSource.
     */
    public ChartDataSource dataSource;

    public void setDataSource(ChartDataSource proxiable) {
        dataSource = proxiable;
        timeSeries.setTimeSeries(proxiable.getTimeSeries());
        ergonomicName.setErgonomicName(proxiable.getErgonomicName());
        formatDef.setLiveFormatDef(proxiable.getFormatDef());
        timeZoneOffset.setTimeZoneOffset(proxiable.getTimeZoneOffset());
    }

    public final void reset() {
        // Empties all four holders; the proxying list and proxiable are left as they are.
        timeSeries.setTimeSeries(null);
        ergonomicName.setErgonomicName(null);
        formatDef.setLiveFormatDef(null);
        timeZoneOffset.setTimeZoneOffset(null);
    }

    public void dispose() {
        // dispose placeholders and proxies
        timeSeries.dispose();
        ergonomicName.dispose();
        formatDef.dispose();
        timeZoneOffset.dispose();
    }


    @Override
    public Object clone() {
        timeSeries.clone();
        ergonomicName.clone();
        formatDef.clone();
        timeZoneOffset.clone();

        return this;
    }

    /**
     *
     * @return the underlying time series.
     */
    public TimeSeriesProxy getTimeSeries() {
        // Hands out a clone of the held proxy rather than the field itself; the other getters do
        // the same.
        return (TimeSeriesProxy) timeSeries.clone();
    }
    

    /**
     * @return the format definition of the underlying time series.
     */
    public LiveFormatDefPlaceholder getFormatDef() {
        return (LiveFormatDefPlaceholder) formatDef.clone();
    }

    /**
     * @return the suggested ergonomic name.
     */
    public ErgonomicNamePlaceholder getErgonomicName() {
        return (ErgonomicNamePlaceholder) ergonomicName.clone();
    }

    /**
     * @return the time zone offset of the data supplied by this provider.
     */
    public TimeZoneOffsetPlaceholder getTimeZoneOffset() {
        return (TimeZoneOffsetPlaceholder) timeZoneOffset.clone();
    }

    /**
     * @return the fields available.
     */
    public TimeSeriesField[] getFields() {
        // Delegates straight to the held proxy, with no clone.
        return timeSeries.getFields();
    }

    /**
     * @return the default field to use.
     */
    public TimeSeriesField getDefaultField() {
        return timeSeries.getDefaultField();
    }


    /**
     * Sets the proxiable chart data source, and registers the proxy to the proxiable.
     * @param proxiable the proxiable chart data source
     */
    public void setProxiable(ProxiableChartDataSource proxiable) {
        // Links both ways: this proxy keeps the proxiable, and the proxiable is told about this
        // proxy. A null argument throws here.
        this.proxiable = proxiable;

        // register proxy to the proxiable
        this.proxiable.setProxy(this);
    }

    /**
     * Removes the proxy. This proxy will no longer proxy its proxiable.
     */
    public final void detachProxiable() {
        // Requires a proxiable to be set; the back link is cleared before the field.
        this.proxiable.setProxy(null);

        this.proxiable = null;
    }

    /**
     * @return the proxied chart data source.
     */
    public ProxiableChartDataSource getProxiable() {
        return this.proxiable;
    }

    /**
     * Adds a proxying data source that uses this proxy as input.
     * @param proxyingDataSource the proxying data source
     */
    public final void addProxying(ProxyingChartDataSource proxyingDataSource) {
        // Each proxying source may be added only once. It is also given this proxy as its input.
        if(Debug.assertsEnabled) {
            Debug.assertTrue(!proxyingList.contains(proxyingDataSource));
        }

        // remember the input proxy
        proxyingList.add(proxyingDataSource);
        proxyingDataSource.setInputProxy(this);
    }

    /**
     * Removes the proxy from the proxying list.
     * @param proxyingDataSource the proxying data source
     */
    public final void removeProxying(ProxyingChartDataSource proxyingDataSource) {
        // The source must already be in the list; its input proxy is set to null after removal.
        if(Debug.assertsEnabled) {
            Debug.assertTrue(proxyingList.contains(proxyingDataSource));
        }
        
        // forget the input proxy
        proxyingList.remove(proxyingDataSource);
        proxyingDataSource.setInputProxy(null);
    }

    /**
     * @return whether the proxiable is ready to proxy its proxy
     */
    public final boolean isProxiableReady() {
        // Requires a proxiable to be set.
        return proxiable.isProxyable();
    }

    public List getProxyingList() {
        // Returns the live list, so changes made by callers bypass addProxying and removeProxying.
        return this.proxyingList;
    }

    /**
     * @return boolean indicating whether the proxy is proxying at least one proxying data source
     */
    public boolean isBeingProxied() {
        boolean beingProxied = false;
        if (proxyingList.size() > 0) {
            beingProxied = true;
        }
        return beingProxied;
    }

    public void setProxiableName(StringWithListener proxiableName) {
        this.proxiableName = proxiableName;
    }

    public StringWithListener getProxiableName() {
        return this.proxiableName;
    }
}
