/*
 * Builds a chart study whose output is one Function evaluated over one or more base time series.
 * The main constructor turns index-paired arrays of series and fields into a single
 * FunctionSeries, publishes it as the study's only output series, and adds one LinePlot that draws
 * the shared lineField of that output. The unary and binary constructors pack their arguments into
 * one- or two-element arrays and delegate to it. A HeaderControl made with the study is added to
 * the layer group's symbol headers in attachToLayer and removed in detachFromLayer, so attaching
 * must come before detaching.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.HeaderControl;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.LinePlot;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.lang.BinaryFunction;
import com.lanvofen.jmaf.lang.Function;
import com.lanvofen.jmaf.lang.UnaryFunction;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;

/**
 * Base class for Mathematical operation studies.
 */
public class FunctionStudy extends SingleTimeSeriesStudy implements MainObject
{
    /**
     * Static, so every FunctionStudy's LinePlot draws the same default field of FunctionSeries.
     */
    private static TimeSeriesField lineField = FunctionSeries.defaultField;
    private Function function;
    /**
     * Field initializers run only after the super constructor returns, so any overridden method
     * the superclass calls during construction sees this as null; attachHeaderCell checks for that
     * case.
     */
    private HeaderControl headerControl = new HeaderControl(this);

    public FunctionStudy(
        TimeSeries[] baseSeriesArray,
        TimeSeriesField[] baseFields,
        Function function,
        LiveFormatDef sourceFormatInfo,
        ErgonomicName seriesName,
        TimeZoneOffset zoneOffset)
    {
        super(sourceFormatInfo, seriesName, zoneOffset);

        // These checks run only when Debug.parametersChecked is set; otherwise bad input goes
        // straight on to FunctionSeries.
        if (Debug.parametersChecked) 
        {
            // verify non-null
            Debug.requireTrue(baseSeriesArray != null);
            Debug.requireTrue(function != null);
            Debug.requireTrue(sourceFormatInfo != null);
            Debug.requireTrue(seriesName != null);
            Debug.requireTrue(baseFields != null);

            // verify array lengths
            Debug.requireTrue(baseSeriesArray.length == baseFields.length);
            Debug.requireTrue(baseSeriesArray.length > 0);
        
            // verify all not null         
            for (int i = 0; i < baseSeriesArray.length; i++)
            {
                Debug.requireTrue(baseSeriesArray[i] != null);
            }    
            for (int i = 0; i < baseFields.length; i++)
            {
                Debug.requireTrue(baseFields[i] != null);
            }                   
        }

        this.function = function;
        // The study keeps the function for getFunction, and the FunctionSeries combines it with
        // the same arrays.
        TimeSeries result = new FunctionSeries(
            baseSeriesArray,
            baseFields,
            function);
        setOutputSeries(new TimeSeries[] {result});
        // This is the only plot the constructor adds, and getMainPlot reads the plot list at index
        // 0.
        addPlot(new LinePlot(this, this, lineField));
    }

    /**
     * 
     * @return FunctionSeries type object used internally by the study.
     */
    public FunctionSeries getOutputFunctionSeries()
    {
        // The cast holds because the constructor stores a FunctionSeries as the sole output; it
        // would throw if the output were replaced by another series type.
        return (FunctionSeries) getOutputSeries()[0];
    }

    public FunctionStudy(
        TimeSeries baseSeries,
        TimeSeriesField baseField,
        UnaryFunction function,
        LiveFormatDef sourceFormatInfo,
        ErgonomicName seriesName,
        TimeZoneOffset zoneOffset)
    {
        // A unary function works on one series, so the call becomes one-element arrays for the
        // shared constructor.
        this(
            new TimeSeries[] {baseSeries},
            new TimeSeriesField[] {baseField},
            function,
            sourceFormatInfo,
            seriesName,
            zoneOffset);
    }

    public FunctionStudy(
        TimeSeries baseSeries1,
        TimeSeriesField baseField1,
        TimeSeries baseSeries2,
        TimeSeriesField baseField2,
        BinaryFunction function,
        LiveFormatDef sourceFormatInfo,
        ErgonomicName seriesName,
        TimeZoneOffset zoneOffset)
    {
        // Order is kept: series 1 and field 1 go to index 0, series 2 and field 2 to index 1.
        this(
            new TimeSeries[] {baseSeries1, baseSeries2},
            new TimeSeriesField[] {baseField1, baseField2},
            function,
            sourceFormatInfo,
            seriesName,
            zoneOffset);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public final String toString()
    {
        return null;
    }

    @Override
    public final String toFullString()
    {
        return null;
    }

    /**
     * @see Study#getName()
     */
    @Override
    public String getName()
    {
        return null;
    }

    /**
     * @see Study#getParameters()
     */
    @Override
    public String getParameters()
    {
        return null;
    }

    /**
     * @see Study#getNonColorProperties()
     */
    @Override
    public String getNonColorProperties()
    {
        return null;
    }

    /**
     * @see Study#setProperties(String)
     */
    @Override
    public void setProperties(String parms)
    {
    }

    public final void noOp()
    {
    }

    /* (non-Javadoc)
     * @see com.lanvofen.jmaf.charts.MainObject#getMainPlot()
     */
    public Plot getMainPlot()
    {
        return (Plot) plots.get(0);
    }

    public void setMainPlot(Plot plot)
    {
        // The old plot is fetched before the replacement and disposed of only after replacePlot
        // has swapped it out of the study.
        Plot oldMainPlot = getMainPlot();
        replacePlot(oldMainPlot, plot);
        oldMainPlot.dispose();
    }

    @Override
    protected final void attachHeaderCell()
    {
        // Guards against the construction-time case where the superclass calls this before
        // headerControl is initialized.
        if (headerControl != null)
        {
            headerControl.addPanel((ChameleonPanel) headerCell);
            headerCell.setLayerObject(this);
        }
    }

    @Override
    protected final void detachHeaderCell()
    {
        // Unlike attachHeaderCell, this has no null check, so it relies on headerControl already
        // existing.
        headerControl.removeCell(headerCell);
    }

    /**
     * @see SingleTimeSeriesStudy#updateHeaderColor()
     */
    @Override
    protected final void updateHeaderColor()
    {
        super.updateHeaderColor();
    }

    @Override
    public final void attachToLayer(Layer layer)
    {
        super.attachToLayer(layer);
        // super.attachToLayer must run first, because it sets this.layer, which is read here.
        this.layer.getLayerGroup().addSymbolHeader(headerControl);
    }

    @Override
    public final void detachFromLayer()
    {
        // The header is removed while this.layer is still set, before super.detachFromLayer runs.
        layer.getLayerGroup().removeSymbolHeader(headerControl);
        super.detachFromLayer();
    }

    @Override
    public void dispose()
    {
        super.dispose();
        // Runs after the superclass cleanup and clears the layer object the header control refers
        // to.
        headerControl.setLayerObject(null);
    }

    /**
     * @see com.lanvofen.jmaf.charts.study.Study#getStudyDefinition()
     */
    @Override
    public StudyDefinition getStudyDefinition()
    {
        return new StudyDefinition(2);
    }

    public Function getFunction()
    {
        return function;
    }
}
