/*
 * Supplies chart data for one symbol from a session. Time series come from the session's
 * ChartSession facet for the symbol and chart properties; format, ergonomic name and time zone
 * come from the SymbolPropertiesSession facet. Both facets are looked up once, in the constructor.
 * The field list is fixed and shared by all instances, and the default field is
 * StandardFields.defaultValue, the first entry in that list.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.session.Session;

public final class SessionChartDataSource implements ChartDataSource {
    private ChartSession chartSession;
    private SymbolPropertiesSession symbolProperties;
    private RawSymbolName symbolName;
    private ChartProperties chartProperties;
    private static final TimeSeriesField[] fields;

    public SessionChartDataSource(final RawSymbolName symbolName, final Session session, final ChartProperties chartProperties) {
        super();
        this.symbolName = symbolName;
        this.chartSession = (ChartSession)session.getFacet(ChartSession.class);
        this.symbolProperties = (SymbolPropertiesSession)session.getFacet(SymbolPropertiesSession.class);
        this.chartProperties = chartProperties;
    }

    @Override
    public final TimeSeries getTimeSeries() {
        return this.chartSession.getTimeSeriesFor(this.symbolName, this.chartProperties);
    }

    @Override
    public final LiveFormatDef getFormatDef() {
        return this.symbolProperties.getFormatDefinitionFor(this.symbolName);
    }

    @Override
    public final ErgonomicName getErgonomicName() {
        return this.symbolProperties.getErgonomicNameFor(this.symbolName);
    }

    @Override
    public final TimeZoneOffset getTimeZoneOffset() {
        return this.symbolProperties.getTimeZoneOffsetFor(this.symbolName);
    }

    @Override
    public final TimeSeriesField[] getFields() {
        // The same shared array is returned on every call, so a caller that changes it changes it
        // for every instance.
        return SessionChartDataSource.fields;
    }

    @Override
    public final TimeSeriesField getDefaultField() {
        return StandardFields.defaultValue;
    }

    static {
        // StandardFields.defaultValue comes first, matching getDefaultField; the price fields and
        // the quantity fields follow it.
        fields = new TimeSeriesField[] { StandardFields.defaultValue, StandardFields.open, StandardFields.high, StandardFields.low, StandardFields.close, StandardFields.bid, StandardFields.ask, StandardFields.volume, StandardFields.openInterest, StandardFields.midpoint, StandardFields.average, StandardFields.tradeVolume };
    }
}
