/*
 * Lists the plot styles a study output can use and maps each one to its plot class. createPlot
 * builds the matching plot for the study, field and options. toString returns a label looked up by
 * key through the shared LanguageManager, so the text shown for a constant follows the active
 * language instead of the constant name.
 */
package com.lanvofen.jmaf.charts.study.common.plots;

import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.util.i18n.LanguageManager;

public enum CommonStudyPlotType
{

    line ()
    {
        @Override
        public final Plot createPlot(CommonStudy study,
                TimeSeriesField field,
                String... options) {
            // line gives a CommonStudyLinePlot.
            return new CommonStudyLinePlot(study, field, options);
        }

	    @Override
	    public final String toString()
	    {
		    // The label comes from the language text under this key, not from the constant name.
		    return languageManager.getText("comp.chart.plottype.line");
	    }
    },
    square ()
    {
        @Override
        public final Plot createPlot(CommonStudy study,
                TimeSeriesField field,
                String... options) {
            // square gives a CommonStudySquarePlot.
            return new CommonStudySquarePlot(study, field, options);
        }

	    @Override
	    public final String toString()
	    {
		    return languageManager.getText("comp.chart.plottype.squares");
	    }
    },
    circle ()
    {
        @Override
        public final Plot createPlot(CommonStudy study,
                TimeSeriesField field,
                String... options) {
            // circle gives a CommonStudyCirclePlot.
            return new CommonStudyCirclePlot(study, field, options);
        }

	    @Override
	    public final String toString()
	    {
		    return languageManager.getText("comp.chart.plottype.circles");
	    }
    },
    level ()
    {
        @Override
        public final Plot createPlot(CommonStudy study,
                TimeSeriesField field,
                String... options) {
            // level gives a CommonStudyLevelPlot.
            return new CommonStudyLevelPlot(study, field, options);
        }

	    @Override
	    public final String toString()
	    {
		    return languageManager.getText("comp.chart.plottype.level");
	    }
    },
    histogram ()
    {
        @Override
        public final Plot createPlot(CommonStudy study,
                TimeSeriesField field,
                String... options) {
            // histogram gives a CommonStudyHistogramPlot, which reads up to five options.
            return new CommonStudyHistogramPlot(study, field, options);
        }

	    @Override
	    public final String toString()
	    {
		    return languageManager.getText("comp.chart.plottype.histogram");
	    }
    };

	/**
	 * Declared after the constants but read only when toString runs, by which time enum
	 * initialisation has finished.
	 */
	protected static final LanguageManager languageManager = LanguageManager.getInstance();

	//___________________________________________________________ Access Methods
	public abstract Plot createPlot(CommonStudy study,
			TimeSeriesField field, String... options);

}
