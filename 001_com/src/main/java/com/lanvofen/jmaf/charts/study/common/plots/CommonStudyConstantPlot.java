/*
 * Shows a fixed level through ConstantPlot, with the level, colour and stroke taken from study
 * properties named in options. Index 0 is the colour, index 1 the stroke and index 2 a double for
 * the level. Colour changes flow both ways between plot and study, but a change that comes from
 * the study is not written back.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.plot.ConstantPlot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.IStudyPropertyListener;
import com.lanvofen.livecharts.common.LineStrokeDef;

import java.awt.Color;

public final class CommonStudyConstantPlot
        extends ConstantPlot implements IStudyPropertyListener
{
    //___________________________________________________________ State Members
    private CommonStudy study;
    private String[] options;

    //______________________________________________________________ Connstructor
    public CommonStudyConstantPlot(CommonStudy study,
                                  String... options)
    {
        // The level defaults to 0.0 and the colour to red when a name is missing or has no value.
        // For example, an options array holding only a colour name draws the level at 0.0.
        super(
        study, (options != null && options.length > 2)
                ? study.getDoubleProperty(options[2], 0.0)
                : 0.0,
        (options != null && options.length > 0)
                ? study.getColorProperty(options[0], Color.red)
                : Color.red
        );
        this.options = options;
        // Options is assigned first because the listener callback reads it.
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
        // study is null during the super constructor, so no write-back happens from there.
        if (study != null && options != null && options.length > 0) {
            study.setPropertyValue(options[0], color);
        }
    }
    public final void onPropertyChanged(String propertyName, Object value) {
        if (options.length > 0 && propertyName.equals(options[0])) {
            // super.setColor avoids writing the change back to the study; an equal colour is
            // skipped.
            if ((value instanceof Color) && !getColor().equals(value)) {
                super.setColor((Color) value);
            }
        }
    }

}
