/*
 * A layer object that is also a proxiable, disposable data source, with a getter and a setter for
 * its main plot.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.util.Disposable;

public interface MainObject
	extends LayerObject, ProxiableChartDataSource, Disposable
{

	public abstract Plot getMainPlot();

	public abstract void setMainPlot(Plot plot);
}
