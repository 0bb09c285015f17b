/*
 * Draws a study field as a histogram with a base colour plus separate up and down colours. Each
 * setting is tied to a study property named in options by position: 0 base colour, 1 stroke, 2 up
 * colour, 3 down colour, and 4 a boolean for using the previous close. Each of the three colours
 * is pushed to the study when it is set on the plot. A study change to any of them is applied
 * through the superclass setter, so it does not loop back to the study.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.HistogramPlot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.IStudyPropertyListener;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class CommonStudyHistogramPlot
        extends HistogramPlot implements IStudyPropertyListener
{
    //___________________________________________________________ State Members
    private CommonStudy study;
    private String[] options;

    //______________________________________________________________ Connstructor
    public CommonStudyHistogramPlot(CommonStudy study,
                                     TimeSeriesField field,
                                     String... options)
    {
        // The up and down colours start as red and are replaced below when their property names
        // are given.
        super(
        new RenamedChartDataSource(study.getName(), study), study,
        field,
        (options != null && options.length > 0)
                ? study.getColorProperty(options[0], Color.red)
                : Color.red, Color.red, Color.red
        );
        this.options = options;
        // Registers before the up and down colours are read, with options already set for the
        // callback.
        setCommonStudy(study);
        //read attrs
        if (options != null && options.length > 1) {//read stroke
            setStroke(study.getLineStrokeProperty(options[1], LineStrokeDef.THIN).toBasicStroke());
        }
        if (options != null && options.length > 2) {
            // Defaults to the base colour resolved from options[0]. Because this goes through the
            // override, the resolved colour is also written to the study under options[2].
            setUpColor(study.getColorProperty(options[2], getColor()));
        }
        if (options != null && options.length > 3) {
            // Like the up colour, a missing value takes the base colour and is then stored under
            // options[3].
            setDownColor(study.getColorProperty(options[3], getColor()));
        }
        if (options != null && options.length > 4) {
            // Defaults to false when the study holds no value for the name.
            setUsingPrevClose(study.getBooleanProperty(options[4], false));
        }
    }

    //___________________________________________________________ Access Methods
    public final void setCommonStudy(CommonStudy study) {
        this.study = study;
        study.addPropertyListener(this);
    }

    @Override
    public final void setColor(Color color) {
        super.setColor(color);
        if (study != null && options != null && options.length > 0) {
            study.setPropertyValue(options[0], color);
        }
    }
    @Override
    public final void setUpColor(Color color) {
        super.setUpColor(color);
        // Writes only when a property name exists at index 2 and the study is set.
        if (study != null && options != null && options.length > 2) {
            study.setPropertyValue(options[2], color);
        }
    }
    @Override
    public final void setDownColor(Color color) {
        super.setDownColor(color);
        // Writes only when a property name exists at index 3 and the study is set.
        if (study != null && options != null && options.length > 3) {
            study.setPropertyValue(options[3], color);
        }
    }
    public final void onPropertyChanged(String propertyName, Object value) {
        // The branches are tried in order and only one runs, so a name that appears at several
        // indices updates only the first matching colour.
        if (options.length > 0 && propertyName.equals(options[0])) {
            if ((value instanceof Color) && !getColor().equals(value)) {
                super.setColor((Color) value);
            }
        }
        else if (options.length > 2 && propertyName.equals(options[2])) {
            if ((value instanceof Color) && !getUpColor().equals(value)) {
                super.setUpColor((Color) value);
            }
        }
        else if (options.length > 3 && propertyName.equals(options[3])) {
            if ((value instanceof Color) && !getDownColor().equals(value)) {
                super.setDownColor((Color) value);
            }
        }
    }

}
