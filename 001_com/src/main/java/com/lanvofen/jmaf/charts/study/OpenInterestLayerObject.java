/*
 * Builds a study layer that takes the open-interest field from an input data source, draws it as a
 * line plot, and also serves as a ChartDataSource for other consumers. The constructor wraps the
 * input series in a field subset, makes that the single output series, and gives the layer a
 * compound name built from the input's name. The ChartDataSource methods all read that output
 * series at index 0.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartDataSourceID;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeries;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.LinePlotStyle;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.util.AutoDisposer;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.awt.Color;

public final class OpenInterestLayerObject extends StudyLayerObject
        implements ChartDataSource {
    /**
     * The same field used to build the output series, and it is also the field the line plot
     * draws.
     */
    private static TimeSeriesField plotField = StandardFields.openInterest;
    private static final ChartDataSourceID dataSourceId = new ChartDataSourceID(
            "Data_Source");

    public OpenInterestLayerObject(MultiLayerStudy owner, ChartDataSource input,
                                   Color color) {
        // Starts with an empty ergonomic name, which setErgonomicName replaces once the input's
        // name is known.
        super(owner,
                new SimpleLiveFormatDef(new FormatDefinition(0, 1, 1,
                        true), 0), new SimpleErgonomicName("", "", 0),
                input.getTimeZoneOffset());

        TimeSeries ts = input.getTimeSeries();
        ErgonomicName inputErgoName = input.getErgonomicName();
        // Collects the objects obtained from the input, so that a failure part-way through
        // disposes them along with the partly built layer.
        AutoDisposer auto = new AutoDisposer();

        try {
            auto.add(ts);
            auto.add(inputErgoName);

            if (Debug.parametersChecked) {
                Debug.requireTrue(ts != null);
                Debug.requireTrue(inputErgoName != null);
            }

            setOutputSeries(new TimeSeries[]{
                    new FieldSubsetTimeSeries(ts, StandardFields.openInterest)});
            // After the series is wrapped, ts is taken out of the cleanup list and the wrapper is
            // added instead. A later failure therefore disposes the wrapper rather than the
            // wrapped series.
            auto.remove(ts);
            auto.add(getOutputSeries()[0]);

            // The plot reads from this layer through a source renamed "OI" rather than from the
            // input directly.
            RenamedChartDataSource outputSource = new RenamedChartDataSource("OI",
                    this);

            addPlot((new LinePlotStyle(color, plotField)).createPlot(
                    outputSource, this));
            setErgonomicName(new CompoundErgonomicName(new Object[]{"OI (",
                    inputErgoName, ")"}));
        } catch (Exception exc) {
            // On failure, disposes the base layer and everything still in the cleanup list, then
            // rethrows the exception wrapped. On success the list is simply dropped, and its
            // contents remain held by the objects built from them.
            super.dispose();
            auto.disposeAll();
            throw PackagedException.wrap(exc);
        }
    }

    // ChartDataSource interface
    //-------------------------------------------------------------------------
    public final TimeSeries getTimeSeries() {
        // Returns the clone() result of the output series, not the stored reference.
        return (TimeSeries) getOutputSeries()[0].clone();
    }

    //-------------------------------------------------------------------------
    public final ChartDataSourceID[] getChartDataSources() {
        return new ChartDataSourceID[]{dataSourceId};
    }

    //-------------------------------------------------------------------------
    public final TimeSeriesField[] getFields() {
        return getOutputSeries()[0].getFields();
    }

    //-------------------------------------------------------------------------
    public final TimeSeriesField getDefaultField() {
        return getOutputSeries()[0].getDefaultField();
    }
}
