/*
 * One layer of a study that spans several layers, forwarding its property editor, name changes,
 * status, activation and layer events to the owning MultiLayerStudy. attachToLayer wires the
 * stored plots, output-series observers and status listeners into a layer, and detachFromLayer
 * undoes the same steps. addPlot, replacePlot and removeAllPlots keep the plot list, the layer and
 * the study's plot color listeners in step. dispose releases output series, plots, name, time zone
 * and format, and isDisposed checks most of these.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.VisualObject;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.jmaf.util.CompositeStatus;
import com.lanvofen.util.Debug;

import java.awt.Color;
import java.util.Enumeration;

public abstract class StudyLayerObject extends SingleLayerStudy implements PropertyEditorCollection
{
    @Override
    public StudyDefinition getStudyDefinition()
    {
        return null;
    }

    /**
     * Returns true even though this object is a single layer, marking it as one part of a
     * multi-layer study.
     */
    @Override
    public boolean isMultiLayerStudy()
    {
        return true;
    }

    /**
     * Owning study, set once in the constructor and checked for null when asserts are on; most
     * callbacks here forward to it.
     */
    private MultiLayerStudy study;

    public MultiLayerStudy getStudy()
    {
        return study;
    }

    public StudyLayerObject( MultiLayerStudy study,
                             LiveFormatDef formatDef,
                             ErgonomicName name,
                             TimeZoneOffset timeZoneOffset )
    {
        super( formatDef, name, timeZoneOffset );

        if ( Debug.assertsEnabled )
            Debug.assertTrue( study != null );

        this.study = study;
    }

    /**
     * Delegates to the owning study instead of offering a per-layer editor.
     */
    public PropertyEditor getPropertyEditor()
    {
        return study.getPropertyEditor();
    }

    @Override
    public final void attachToLayer( Layer layer )
    {
        this.layer = layer;

        // The 5 passed here is passed again to resetVerticalFormat and resetTimeZone in
        // detachFromLayer, and the two places must keep the same value.
        this.layer.setVerticalFormat( formatDef, 5 );
        this.layer.setTimeZone( timeZoneOffset, 5 );

        // addPlot only stores plots while no layer is connected, so plots added earlier reach the
        // layer here.
        for ( int ii = 0, sz = plots.size(); ii < sz; ii++ )
        {
            this.layer.addVisualObject( (VisualObject)plots.get( ii ) );
        }

        for ( int ii = 0; ii < getOutputSeries().length; ii++ )
        {
            getOutputSeries()[ii].addObserver( this );
        }

        // Output series, time zone and format all report into the owning study's composite status,
        // so this layer's state feeds the study's overall status.
        CompositeStatus myStatus = study.getStatus();
        for ( int ii = 0; ii < getOutputSeries().length; ii++ )
            getOutputSeries()[ii].addStatusListener( myStatus );
        timeZoneOffset.addStatusListener( myStatus );
        formatDef.addStatusListener( myStatus );

        // Called last, so the study is told only after this layer is fully wired.
        study.onLayerConnected( this );
    }

    @Override
    public final void detachFromLayer()
    {
        // Mirrors attachToLayer step by step; the layer must still be set because every step below
        // uses it.
        for ( int ii = 0, sz = plots.size(); ii < sz; ii++ )
        {
            layer.detachVisualObject( (Plot)plots.get( ii ) );
        }

        for ( int ii = 0; ii < getOutputSeries().length; ii++ )
        {
            getOutputSeries()[ii].removeObserver( this );
        }

        CompositeStatus myStatus = study.getStatus();
        for ( int ii = 0; ii < getOutputSeries().length; ii++ )
        {
            getOutputSeries()[ii].removeStatusListener( myStatus );
        }

        // Must run before layer is set to null, since both resets go through the layer.
        layer.resetVerticalFormat( formatDef, 5 );
        layer.resetTimeZone( timeZoneOffset, 5 );

        layer = null;


        timeZoneOffset.removeStatusListener( myStatus );
        formatDef.removeStatusListener( myStatus );

        // The study is told last, after this layer has unhooked its plots, observers and
        // listeners.
        study.onStudyDetached( this );
    }

    @Override
    public void dispose()
    {
        // Each series is disposed and its array slot nulled before the array itself is dropped,
        // which is one of the conditions isDisposed checks.
        if ( getOutputSeries() != null )
        {
            for ( int ii = 0; ii < getOutputSeries().length; ii++ )
            {
                getOutputSeries()[ii].dispose();
                getOutputSeries()[ii] = null;
            }
            setOutputSeries( null );
        }

        for ( int ii = 0; ii < plots.size(); ii++ )
        {
            ( (Plot)plots.get( ii ) ).dispose();
        }
        plots.clear();

        if ( ergonomicName != null )
        {
            ergonomicName.removeErgonomicNameListener( this );
            ergonomicName.dispose();
            ergonomicName = null;
        }

        if ( timeZoneOffset != null )
        {
            timeZoneOffset.dispose();
            timeZoneOffset = null;
        }

        if ( formatDef != null )
        {
            formatDef.dispose();
            formatDef = null;
        }
    }

    @Override
    public final boolean isDisposed()
    {
        // Counts as disposed only when output series, plots, time zone and format are all
        // released; ergonomicName is not part of the check.
        if ( getOutputSeries() == null &&
             plots.isEmpty() &&
             timeZoneOffset == null &&
             formatDef == null )

            return true;
        else
            return false;
    }

    @Override
    public void onErgonomicNameChanged( ErgonomicName ergonomicName )
    {
        study.onErgonomicNameChanged( ergonomicName );
    }

    @Override
    public String getName()
    {
        // A layer is not expected to answer this: with asserts on the call fails, otherwise it
        // returns null.
        if ( Debug.assertsEnabled )
            Debug.assertTrue( false );
        return null;
    }

    @Override
    public String getParameters()
    {
        return null;
    }

    public final void reset()
    {
    }

    @Override
    public String getHeaderCellText()
    {
        // Flagged as unexpected when asserts are on, yet still answers with the owning study's
        // header text.
        if ( Debug.assertsEnabled )
            Debug.assertTrue( false );
        return study.getHeaderCellText();
    }

    @Override
    public Enumeration getHeaderCells()
    {
        if ( Debug.assertsEnabled )
            Debug.assertTrue( false );
        return study.getHeaderCells();
    }

    @Override
    public final void activate()
    {
        // Activation and deactivation are handled by the study, which receives this layer so it
        // knows which one changed.
        study.onLayerActivated( this );
    }

    @Override
    public final void deactivate()
    {
        study.onLayerDeactivated( this );
    }

    @Override
    public Color getHeaderCellColor()
    {
        if ( Debug.assertsEnabled )
            Debug.assertTrue( false );
        return null;
    }

    @Override
    public String getNonColorProperties()
    {
        return null;
    }

    @Override
    public void setProperties( String properties )
    {
    }

    @Override
    public final void addPlot( Plot plot )
    {
        // Preconditions: the plot is non-null and not already in the list; with checks off a
        // duplicate would be stored twice.
        if ( Debug.parametersChecked )
        {
            Debug.requireTrue( plot != null );
            Debug.requireTrue( !plots.contains( plot ) );
        }

        plots.add( plot );
        // When no layer is attached, the plot is only stored and attachToLayer adds it later.
        if ( isConnectedToALayer() )
        {
            layer.addVisualObject( plot );
        }

        // The color listener is registered whether or not a layer is connected, and the study then
        // resyncs colors across its plots.
        study.attachPlotColorListener( plot );
        study.syncPlotColor();
    }

    @Override
    public final void replacePlot( Plot oldPlot, Plot newPlot )
    {
        study.detachPlotColorListener( oldPlot );

        if ( isConnectedToALayer() )
        {
            layer.detachVisualObject( oldPlot );
        }

        // newPlot takes oldPlot's position so plot order is kept; replacing the second of three
        // plots gives index 1, so newPlot goes back in at 1. If oldPlot is not in the list,
        // indexOf gives -1 and add throws IndexOutOfBoundsException.
        int index = plots.indexOf( oldPlot );
        plots.remove( oldPlot );
        plots.add( index, newPlot );
        if ( isConnectedToALayer() )
        {
            layer.addVisualObject( newPlot );
        }

        study.attachPlotColorListener( newPlot );
        study.syncPlotColor();
    }

    @Override
    public final String toString()
    {
        if ( Debug.assertsEnabled )
            Debug.assertTrue( false );
        return null;
    }

    @Override
    public final String toFullString()
    {
        if ( Debug.assertsEnabled )
            Debug.assertTrue( false );
        return null;
    }

    @Override
    protected void setStatus( int status )
    {
        // Status goes to the owning study together with this layer as its source.
        study.setStatus( status, this );
    }

    @Override
    protected final void removeAllPlots()
    {
        // Each plot is detached from the layer, if one is connected, and from the study's color
        // listener; the list is cleared and colors are resynced only once, after the loop.
        for ( int ii = 0, sz = plots.size(); ii < sz; ii++ )
        {
            Plot plot = (Plot) plots.get( ii );

            if ( isConnectedToALayer() )
            {
                layer.detachVisualObject( plot );
            }
            study.detachPlotColorListener( plot );
        }
        plots.clear();
        study.syncPlotColor();
    }

    @Override
    protected void setHeaderText( String newText )
    {
    }
}
