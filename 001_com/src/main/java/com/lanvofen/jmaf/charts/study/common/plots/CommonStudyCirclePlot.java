/*
 * Draws a study field as circles through CirclePlot and keeps the plot colour tied to a named
 * colour property of the study. The options array names study properties by position: index 0 is
 * the colour and index 1 is the line stroke. A colour set on the plot is written to the study. A
 * colour change reported by the study is applied to the plot without being written back.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.CirclePlot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.IStudyPropertyListener;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class CommonStudyCirclePlot
        extends CirclePlot implements IStudyPropertyListener
{
    //___________________________________________________________ State Members
    private CommonStudy study;
    /**
     * Property names are read from the study by position; a null or shorter array leaves the
     * missing settings at their defaults.
     */
    private String[] options;

    //______________________________________________________________ Connstructor
    public CommonStudyCirclePlot(CommonStudy study,
                                  TimeSeriesField field,
                                  String... options)
    {
        // Red is used both when no colour property name is given and when the study has no value
        // under that name.
        super(
        new RenamedChartDataSource(study.getName(), study), study,
        field,
        (options != null && options.length > 0)
                ? study.getColorProperty(options[0], Color.red)
                : Color.red
        );
        this.options = options;
        // Runs after options is assigned, because onPropertyChanged reads options as soon as the
        // study reports a change.
        setCommonStudy(study);
        //read attrs
        if (options != null && options.length > 1) {//read stroke
            setStroke(study.getLineStrokeProperty(options[1], LineStrokeDef.THIN).toBasicStroke());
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
        // study is still null while the super constructor runs, so a setColor call made from there
        // changes only the plot.
        if (study != null && options != null && options.length > 0) {
            study.setPropertyValue(options[0], color);
        }
    }
    public final void onPropertyChanged(String propertyName, Object value) {
        if (options.length > 0 && propertyName.equals(options[0])) {
            // Goes through super.setColor so a change coming from the study is not pushed back to
            // it; the equality check skips a redundant update.
            if ((value instanceof Color) && !getColor().equals(value)) {
                super.setColor((Color) value);
            }
        }
    }

}
