/*
 * Draws a study field through LevelPlot and binds its colour to a study colour property named by
 * options[0], with options[1] naming the stroke property. A colour set on the plot is stored in
 * the study. A colour the study reports is applied locally and not stored again.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.LevelPlot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.IStudyPropertyListener;
import com.lanvofen.jmaf.charts.study.util.RenamedChartDataSource;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class CommonStudyLevelPlot
        extends LevelPlot implements IStudyPropertyListener
{
    //___________________________________________________________ State Members
    private CommonStudy study;
    /**
     * Positional property names: 0 is the colour and 1 is the stroke; missing entries keep the
     * defaults.
     */
    private String[] options;

    //______________________________________________________________ Connstructor
    public CommonStudyLevelPlot(CommonStudy study,
                                  TimeSeriesField field,
                                  String... options)
    {
        // The colour is red when there is no property name at index 0 or no value stored under it.
        super(
        new RenamedChartDataSource(study.getName(), study), study,
        field,
        (options != null && options.length > 0)
                ? study.getColorProperty(options[0], Color.red)
                : Color.red
        );
        this.options = options;
        // Comes after options is assigned, because a notification makes onPropertyChanged read
        // options.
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
        // The null check on study covers calls made while the super constructor runs, before study
        // is assigned.
        if (study != null && options != null && options.length > 0) {
            study.setPropertyValue(options[0], color);
        }
    }
    public final void onPropertyChanged(String propertyName, Object value) {
        if (options.length > 0 && propertyName.equals(options[0])) {
            // Skips an equal colour and uses super.setColor, so the study's own change is not
            // written back to it.
            if ((value instanceof Color) && !getColor().equals(value)) {
                super.setColor((Color) value);
            }
        }
    }

}
