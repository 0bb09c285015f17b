/*
 * Stands in on a chart for an expression that cannot be evaluated. Data, format and naming queries
 * go to an InvalidChartDataSource built from the expression text, and status queries go to that
 * source's time series. The header shows a download-status cell and a text cell carrying a
 * localized message with the expression. The plot draws nothing, and its "color" property is
 * watched so that the header text follows the plot colour. clone and dispose share one instance
 * under a reference count, and detachFromLayer must follow attachToLayer because it uses the
 * stored layer.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.Snapable;
import com.lanvofen.jmaf.lang.expression.InvalidChartDataSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.chart.ColorPropertyPanel;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.beans.EventSource;
import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;

public final class InvalidLayerObject implements StatusSource, ChartDataSource, LayerObject, MainObject, ProxiableChartDataSource, Disposable
{
	public InvalidLayerObject(String s, ChartProperties chartproperties)
	{
		// The creator holds the first reference; each clone adds one and each dispose removes one.
		refCount = 1;
		propertyMap = new Hashtable();
		plotColorListener = new MyPlotColorListener(this);
		dataSource = new InvalidChartDataSource(s, chartproperties);
		// Cached once for status calls and for the final dispose, while getTimeSeries asks the
		// data source again on every call.
		timeSeries = dataSource.getTimeSeries();
		headerControl = new HeaderControl(this);
		downloadHeaderCell = new DownloadHeaderCell(Color.black);
		statusCellPlugin = new StatusCellPlugin(downloadHeaderCell.getRealPanel(), this);
		simpleHeaderCell = new SimpleHeaderCell(Color.black);
		headerControl.addPanel((ChameleonPanel) downloadHeaderCell);
		downloadHeaderCell.setLayerObject(this);
		downloadHeaderCell.setPriority(10);
		headerControl.addPanel((ChameleonPanel) simpleHeaderCell);
		simpleHeaderCell.setLayerObject(this);
		simpleHeaderCell.setPriority(1);
		downloadHeaderCell.setAnimationForState(2);
		simpleHeaderCell.setText(languageManager.format3("common.invexpr", new Object[] {
			s
		}));
		plot = new MyVisualObject(this);
		Plot plot1 = plot;
		try
		{
			// Kept in propertyMap under the plot so that dispose can find this same property and
			// remove the listener from it.
			LiveProperty colorProperty = new LiveProperty((EventSource) plot1, "color");
			propertyMap.put(plot1, colorProperty);
			colorProperty.addListener(plotColorListener);
			// Sets the header colour once at the start, because the listener only reacts to later
			// changes.
			refreshHeaderColor();
		}
		catch(Exception exception)
		{
		}
	}

	public final void setProxy(ChartDataSourceProxy chartdatasourceproxy)
	{
		proxy = chartdatasourceproxy;
	}

	public final ChartDataSourceProxy getProxy()
	{
		return proxy;
	}

	/**
	 * True only while the object is attached to a layer.
	 */
	public final boolean isProxyable()
	{
		boolean flag;
		if(layer != null)
			flag = true;
		else
			flag = false;
		return flag;
	}

	// Reference counted: a clone shares this instance.
	public final Object clone()
	{
		refCount++;
		return this;
	}

	public final void dispose()
	{
		// Header, plot, data source and time series are released only by the last reference.
		if(refCount > 1)
		{
			refCount--;
			return;
		}
		// Runs only when this call drops the last reference, so earlier disposals leave the
		// header, the plot and the listener in place.
		headerControl.setLayerObject(null);
		Plot plot1 = plot;
		try
		{
			LiveProperty colorProperty;
			if((colorProperty = (LiveProperty)propertyMap.remove(plot1)) != null)
				colorProperty.removeListener(plotColorListener);
		}
		catch(Exception exception)
		{
		}
		// With the plot gone, getMainPlot returns null, isVisible returns false, setVisible and
		// refreshHeaderColor do nothing, and a later attachToLayer adds only the header.
		plot = null;
		refCount--;
		// The count is at most one on reaching here, so it becomes zero when this was the last
		// reference, and only then are the time series and data source released.
		if(refCount == 0)
		{
			timeSeries.dispose();
			dataSource.release();
		}
	}

	/**
	 * Adds the plot as a visual object of the layer, unless the plot was already disposed, and
	 * registers the header with the layer's group.
	 */
	public final void attachToLayer(Layer layer1)
	{
		layer = layer1;
		Plot plot1 = plot;
		if(plot1 != null)
			layer.addVisualObject((VisualObject) plot1);
		layer.getLayerGroup().addSymbolHeader(headerControl);
	}

	/**
	 * Undoes attachToLayer in reverse order. It needs a prior attach, because it dereferences the
	 * stored layer.
	 */
	public final void detachFromLayer()
	{
		layer.getLayerGroup().removeSymbolHeader(headerControl);
		Plot plot1 = plot;
		if(plot1 != null)
			layer.detachVisualObject(plot1);
		layer = null;
	}

	public final Layer getLayer()
	{
		return layer;
	}

	public final void activate()
	{
		downloadHeaderCell.select();
		simpleHeaderCell.select();
	}

	public final void deactivate()
	{
		downloadHeaderCell.deselect();
		simpleHeaderCell.deselect();
	}

	public final Plot getMainPlot()
	{
		return plot;
	}

	public final void setMainPlot(Plot plot1)
	{
	}

	public final TimeSeries getTimeSeries()
	{
		return dataSource.getTimeSeries();
	}

	public final LiveFormatDef getFormatDef()
	{
		return dataSource.getFormatDef();
	}

	public final ErgonomicName getErgonomicName()
	{
		return dataSource.getErgonomicName();
	}

	public final TimeZoneOffset getTimeZoneOffset()
	{
		return dataSource.getTimeZoneOffset();
	}

	public final TimeSeriesField[] getFields()
	{
		return dataSource.getFields();
	}

	public final TimeSeriesField getDefaultField()
	{
		return dataSource.getDefaultField();
	}

	public final int getStatus()
	{
		return timeSeries.getStatus();
	}

	public final OpinionInfoListener getStatusDescription()
	{
		return timeSeries.getStatusDescription();
	}

	public final void addStatusListener(StatusListener statuslistener)
	{
		timeSeries.addStatusListener(statuslistener);
	}

	public final void removeStatusListener(StatusListener statuslistener)
	{
		timeSeries.removeStatusListener(statuslistener);
	}

	/**
	 * Reads the colour through a new LiveProperty on each call. If that read throws, obj stays
	 * null and the header is given a null colour.
	 */
	final void refreshHeaderColor()
	{
		if(plot == null)
			return;
		Object obj = null;
		try
		{
			LiveProperty colorProperty = new LiveProperty((EventSource) plot, "color");
			obj = (Color)colorProperty.get();
		}
		catch(Exception exception)
		{
		}
		if(headerControl != null)
		{
			headerControl.setHeaderComponentsForegroundColor(((Color) (obj)));
			headerControl.repaint2();
		}
	}

	public final void setVisible(boolean flag)
	{
		Plot plot1 = plot;
		if(plot1 != null)
			plot1.setVisible(flag);
	}

	public final boolean isVisible()
	{
		Plot plot1 = plot;
		boolean flag;
		if(plot1 != null)
			flag = plot1.isVisible();
		else
			flag = false;
		return flag;
	}

	/**
	 * Always empty, even while the plot sits on a layer; callers reach the plot through
	 * getMainPlot instead.
	 */
	public final VisualObject[] getVisualObjects()
	{
		return new VisualObject[0];
	}

	private int refCount;
	private ChartDataSourceProxy proxy;
	private InvalidChartDataSource dataSource;
	private TimeSeries timeSeries;
	private HeaderControl headerControl;
	private DownloadHeaderCell downloadHeaderCell;
	private StatusCellPlugin statusCellPlugin;
	private SimpleHeaderCell simpleHeaderCell;
	private Plot plot;
	private Layer layer;
	private Hashtable propertyMap;
	private final MyPlotColorListener plotColorListener;

	/**
	 * Reacts to every change of the plot's colour property by recolouring the owner's header.
	 */
	static final class MyPlotColorListener
		implements LivePropertyListener
	{

		MyPlotColorListener(InvalidLayerObject invalidlayerobject)
		{
			super();
			owner = invalidlayerobject;
		}

		public final void onPropertyChanged(LiveProperty liveproperty)
		{
			InvalidLayerObject invalidlayerobject;
			(invalidlayerobject = owner).refreshHeaderColor();
		}

		private InvalidLayerObject owner;
	}

	/**
	 * A placeholder plot: it draws nothing, hits nothing, adds no min/max range, reports a value
	 * of 0 and returns the input point unchanged from snap. Its only editable state is colour,
	 * edited through a ColorPropertyPanel.
	 */
	static final class MyVisualObject extends VisualObjectWithStandardProperties
		implements Plot, Snapable
	{

		MyVisualObject(InvalidLayerObject invalidlayerobject)
		{
			super();
			layerObject = invalidlayerobject;
		}

		public final LayerObject getOwner()
		{
			return layerObject;
		}

		public final boolean hitTest(int i, int j, XCoordinateMapper xcoordinatemapper, YCoordinateMapper ycoordinatemapper, BarWidthSupplier2 barwidthsupplier2, FormatDefinition formatdefinition)
		{
			return false;
		}

		public final void updateMinMax(MinMaxFinder minmaxfinder, DateTime datetime, DateTime datetime1)
		{
		}

		public final void draw(Graphics g, XCoordinateMapper xcoordinatemapper, YCoordinateMapper ycoordinatemapper, ConstDateTime constdatetime, ConstDateTime constdatetime1, BarWidthSupplier2 barwidthsupplier2, FormatDefinition formatdefinition, int i, Color color, Color color1)
		{
		}

		public final void onAddedToLayer(Layer layer)
		{
		}

		public final void onRemovedFromLayer(Layer layer)
		{
		}

		public final VerticalScaleOrnament getVerticalScaleOrnament()
		{
			return null;
		}

		public final DataViewLine[] getLinesAt(ConstDateTime constdatetime)
		{
			return new DataViewLine[0];
		}

		public final int getZOrderPreference()
		{
			return 0;
		}

		public final Point snap(int i, int j, XCoordinateMapper xcoordinatemapper, YCoordinateMapper ycoordinatemapper, String s)
		{
			return new Point(i, j);
		}

		public final ChartDataSource getDataSource()
		{
			return null;
		}

		public final void dispose()
		{
		}

		public final double getValueAt(ConstDateTime constdatetime)
		{
			return 0.0D;
		}

		public final void updateMinMax(MinMaxFinder minmaxfinder, DateTime datetime, DateTime datetime1, double d)
		{
		}

		public final PropertyEditor getPropertyEditor()
		{
			return new ColorPropertyPanel(this);
		}

		/**
		 * Any other MyVisualObject counts as a match, and its colour is copied onto this one.
		 * Plots of any other type never match.
		 */
		public final boolean matches(Plot plot)
		{
			if(plot instanceof MyVisualObject)
			{
				setColor(((MyVisualObject)plot).getColor());
				return true;
			}
			return false;
		}

		private InvalidLayerObject layerObject;
	}
}
