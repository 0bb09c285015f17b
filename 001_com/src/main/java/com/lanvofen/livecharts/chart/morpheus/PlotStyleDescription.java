/*
 * Fixed set of named plot styles, each pairing an identifier with the ActionInfo that selects that
 * bar type; both constructors are private, so the six constants are the only instances. toString
 * gives the localized label, and equals lets a style match its identifier text.
 */
package com.lanvofen.livecharts.chart.morpheus;

import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.i18n.LanguageManager;

public final class PlotStyleDescription
{

	 private String id;

	 private ActionInfo actionInfo;

	 private PlotStyleDescription(String id, ActionInfo actionInfo)
	 {
		super();
		this.id = id;
		this.actionInfo = actionInfo;
	 }

	 private static LanguageManager languageManager = LanguageManager.getInstance();

	 public final static PlotStyleDescription barPlot = new PlotStyleDescription("Bar Plot", ActionInfo.CHART_BARTYPE_BAR);

	 public final static PlotStyleDescription candlestickPlot = new PlotStyleDescription("Candlestick Plot", ActionInfo.CHART_BARTYPE_CANDLE);

	 public final static PlotStyleDescription linePlot = new PlotStyleDescription("Line Plot", ActionInfo.CHART_BARTYPE_LINE);

	 public final static PlotStyleDescription histogramPlot = new PlotStyleDescription("Histogram Plot", ActionInfo.CHART_BARTYPE_HISTOGRAM);

	 public final static PlotStyleDescription areaPlot = new PlotStyleDescription("Area Plot", ActionInfo.CHART_BARTYPE_AREA);

	 public final static PlotStyleDescription levelPlot = new PlotStyleDescription("Level Plot", ActionInfo.CHART_BARTYPE_LEVEL);

	 private PlotStyleDescription(String id)
	 {
		this(id, null);
	 }

	 public final String getId()
	 {
		return id;
	 }

	 public final ActionInfo getActionInfo()
	 {
		return actionInfo;
	 }

	 @Override
	 public final String toString()
	 {
		// Spaces become three underscores to form the resource key, so barPlot looks up
		// comp.chart.plot.Bar___Plot.
		return languageManager.getText("comp.chart.plot." + id.replaceAll(" ", "___"));
	 }

	 @Override
	 public final boolean equals(Object o)
	 {
		// A String matches when it equals the id ignoring case, so linePlot.equals("line plot") is
		// true.
		if (o instanceof String)
		{
		  return id.equalsIgnoreCase(o.toString());
		} else
		{
		  // Any other argument falls back to Object identity comparison.
		  return super.equals(o);
		}

	 }
}
