/*
 * Builds the plots for a study from a list of descriptors. Each CommonStudyPlotInfo carries a plot
 * type, a series field and options that name study properties. createPlots walks the descriptors
 * in order and picks a plot class for each. A missing type gives a fixed-level plot when there is
 * no field, or a horizontal line at the latest value when there is one. A type given as a String
 * is read from a study property, so a plot style stored in the study decides the class.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;

import java.util.Collection;
import java.util.LinkedList;

public final class CommonStudyPlotFactory
{
    public static final class CommonStudyPlotInfo
    {
        /**
         * Holds either a CommonStudyPlotType or the name of a study property that stores one; null
         * selects a constant plot.
         */
        Object type;
        /**
         * Null together with a null type gives CommonStudyConstantPlot, and non-null gives
         * CommonStudyConstantLinePlot.
         */
        TimeSeriesField field;
        String options[];
        
        public CommonStudyPlotInfo(CommonStudyPlotType type,
                                    TimeSeriesField field,
                                    String... options)
        {
            this.type = type;
            this.field = field;
            this.options = options;
        }
        public CommonStudyPlotInfo(String type,
                                    TimeSeriesField field,
                                    String... options)
        {
            this.type = type;
            this.field = field;
            this.options = options;
        }
        /**
         * Leaves type and field null, which createPlots turns into a CommonStudyConstantPlot
         * driven only by options.
         */
        public CommonStudyPlotInfo(String... options)
        {
            this.options = options;
        }
    }
        
    //___________________________________________________________ State Members
    private CommonStudyPlotInfo[] infos;
	
	
	//______________________________________________________________ Connstructor
    public CommonStudyPlotFactory(CommonStudyPlotInfo[] infos) {
        this.infos = infos;
    }

    //___________________________________________________________ Access Methods
    public final Plot[] createPlots(CommonStudy study) {
        Collection<Plot> plots = new LinkedList<Plot>();
        
        // A null descriptor array gives an empty result.
        if (infos != null) {
            for (CommonStudyPlotInfo info : infos) {
                if (info.type == null) {
                    if (info.field == null) {
                        plots.add(new CommonStudyConstantPlot(study, info.options));
                    }
                    else {
                        plots.add(new CommonStudyConstantLinePlot(study, info.field, info.options));
                    }
                }
                else {
                    CommonStudyPlotType type;
                    Object infoType = info.type;
                    if (infoType instanceof CommonStudyPlotType) {
                        type = (CommonStudyPlotType) infoType;
                    }
                    else if (infoType instanceof String) {
                        // Reads the plot type stored under that property name, falling back to
                        // line.
                        type = study.getPlotTypeProperty
                            ((String) infoType, CommonStudyPlotType.line);
                    }
                    else {
                        // Any other kind of type object also falls back to line.
                        type = CommonStudyPlotType.line;
                    }
                    plots.add(type.createPlot(study, info.field, info.options));
                }
            }
        }
        // The plots are returned in the same order as the descriptors.
        return plots.toArray(new Plot[plots.size()]);
    }

}
