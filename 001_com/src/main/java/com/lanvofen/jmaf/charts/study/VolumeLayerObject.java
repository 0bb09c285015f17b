/*
 * Shows only the volume field of a data source's time series as a histogram, as one layer of a
 * MultiLayerStudy. The public constructor takes the series, name and time zone from the source and
 * builds the histogram style in the given color. The private constructor wraps the series in a
 * single-field view and adds a plot that reads from this object, which also serves as the plot's
 * ChartDataSource. If any step fails, everything created so far is disposed and the cause is
 * rethrown wrapped.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceID;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.HistogramPlotStyle;
import com.lanvofen.jmaf.charts.plot.PlotStyle2;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.util.AutoDisposer;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.awt.Color;

public final class VolumeLayerObject extends StudyLayerObject implements ChartDataSource
{
    /**
     * Every instance reports this single id as its only data source.
     */
    private static final ChartDataSourceID DATA_SOURCE_ID = new ChartDataSourceID( "Data_Source" );
    private static TimeSeriesField volumeField = StandardFields.volume;

    public final TimeSeries getTimeSeries()
    {
        return (TimeSeries) getOutputSeries()[0].clone();
    }

    public final ChartDataSourceID[] getChartDataSources()
    {
        return new ChartDataSourceID[] {DATA_SOURCE_ID};
    }

    public final TimeSeriesField[] getFields()
    {
        return getOutputSeries()[0].getFields();
    }

    public final TimeSeriesField getDefaultField()
    {
        return getOutputSeries()[0].getDefaultField();
    }

    public VolumeLayerObject( MultiLayerStudy study, ChartDataSource dataSrc, Color color )
    {
        this( study, dataSrc.getTimeSeries(),
              dataSrc.getErgonomicName(),
              dataSrc.getTimeZoneOffset(),
              new HistogramPlotStyle( color, volumeField ) );
    }

    private VolumeLayerObject( MultiLayerStudy study, TimeSeries timeSeries, ErgonomicName ergonomicName,
                               TimeZoneOffset timeZoneOffset,PlotStyle2 plotStyle )
    {
        // TODO - we do use fixed format def
        super( study,
               new SimpleLiveFormatDef( new FormatDefinition( 0, 1, 1, true ), 0 ),
               new CompoundErgonomicName( new Object[]{ "VOL (", ergonomicName, ")" } ),
               timeZoneOffset ) ;

        // The disposer holds what must be released if construction fails, and is filled before any
        // check or allocation that may throw.
        AutoDisposer ad = new AutoDisposer();
        try
        {
            ad.add( timeSeries );
            ad.add( ergonomicName );
            if ( Debug.parametersChecked )
            {
                Debug.requireTrue( timeSeries != null );
                Debug.requireTrue( ergonomicName != null );
                Debug.requireTrue( plotStyle != null );
            }

            setOutputSeries( new TimeSeries[]{
                new FieldSubsetTimeSeries( timeSeries, StandardFields.volume )
            } );
            // Once the volume-only wrapper exists, the disposer tracks the wrapper instead of the
            // raw series.
            ad.remove( timeSeries );
            ad.add( getOutputSeries()[0] );

            // The plot reads from this object under the name VOL, through RenamedChartDataSource.
            addPlot( plotStyle.createPlot( new RenamedChartDataSource( "VOL", this ), this ) );
        }
        catch( Exception aie )
        {
            // On failure the superclass state is disposed first, then the tracked objects, and the
            // cause is rethrown wrapped.
            super.dispose();
            ad.disposeAll();
            throw PackagedException.wrap( aie );
        }
    }
}
