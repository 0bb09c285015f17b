/*
 * Presents another ChartDataSource under a display name chosen by the caller. The time series,
 * format, time zone offset, fields and default field are forwarded to the wrapped source on every
 * call, so later changes in the source show through. Only the ergonomic name is replaced.
 */
package com.lanvofen.jmaf.charts.study.util;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;

//---------------------------------------------------------------------------
/**
 * Wrapper class allowing renaming of a data source object
 */
public final class RenamedChartDataSource implements ChartDataSource {
//---------------------------------------------------------------------------
    private ChartDataSource source;
    /**
     * Used as both name strings of the ErgonomicName built on each call.
     */
    private String displayName;

//---------------------------------------------------------------------------
    public RenamedChartDataSource(String displayName, ChartDataSource source) {
        // The source is held by reference and is not checked for null, so a null source only
        // throws when a forwarded getter is first called.
        this.source = source;
        this.displayName = displayName;
    }
    
//---------------------------------------------------------------------------
    @Override
    public final TimeSeries getTimeSeries() {
        return source.getTimeSeries();
    }

//---------------------------------------------------------------------------
    @Override
    public final LiveFormatDef getFormatDef() {
        return source.getFormatDef();
    }

//---------------------------------------------------------------------------
    @Override
    public final ErgonomicName getErgonomicName() {
        // A new SimpleErgonomicName is built on every call, with the display name in both text
        // slots and 0 as the third argument, so each call returns a fresh object rather than a
        // shared one.
        return new SimpleErgonomicName(displayName, displayName, 0);
    }

//---------------------------------------------------------------------------
    @Override
    public final TimeZoneOffset getTimeZoneOffset() {
        return source.getTimeZoneOffset();
    }

//---------------------------------------------------------------------------
    @Override
    public final TimeSeriesField[] getFields() {
        return source.getFields();
    }

//---------------------------------------------------------------------------
    @Override
    public final TimeSeriesField getDefaultField() {
        return source.getDefaultField();
    }

//---------------------------------------------------------------------------
}

//---------------------------------------------------------------------------
// End of File
