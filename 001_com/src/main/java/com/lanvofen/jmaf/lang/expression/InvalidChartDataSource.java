/*
 * Chart data source made of an empty time series and one InvalidChartDataSourceOtherStuff, which
 * serves as its format definition, ergonomic name and time zone offset. Each getter returns a
 * clone; for the info object, clone raises the reference count and returns the same instance, so
 * all callers share it. The fields and the default field come straight from the series. release
 * disposes the series and drops one info reference.
 */
package com.lanvofen.jmaf.lang.expression;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.util.EmptyTimeSeries;

public final class InvalidChartDataSource implements ChartDataSource
{
	private TimeSeries series;
	private InvalidChartDataSourceOtherStuff info;

	public InvalidChartDataSource (final String name, final ChartProperties p)
		{
		series = new EmptyTimeSeries (2, p);
		info = new InvalidChartDataSourceOtherStuff (name);
		}
	
	public final TimeSeries getTimeSeries ()
		{
		return (TimeSeries) series.clone();
		}
	
	public final LiveFormatDef getFormatDef ()
		{
		return (LiveFormatDef) info.clone();
		}
	
	public final ErgonomicName getErgonomicName ()
		{
		return (ErgonomicName) info.clone();
		}
		
	public final TimeZoneOffset getTimeZoneOffset ()
		{
		return (TimeZoneOffset) info.clone();
		}
        
        public final TimeSeriesField[] getFields ()
        {
        return series.getFields();
        }
        
        public final TimeSeriesField getDefaultField ()
        {
        return series.getDefaultField();
        }
	
	public final void release ()
		{
		series.dispose();
		info.dispose();
		}
}
