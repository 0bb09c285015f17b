package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.charts.plot.Plot;
import com.lanvofen.jmaf.charts.plot.Snapable;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.chart.ColorPropertyPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Placeholder plot: it draws nothing, never reports a hit, adds no range, exposes no data source
 * and has no disposal work. Only its color is used, because the owner's header follows it.
 */
final class InvalidLayerObject$MyVisualObject extends VisualObjectWithStandardProperties
	implements Plot, Snapable
{

	InvalidLayerObject$MyVisualObject(InvalidLayerObject invalidlayerobject)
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

	/**
	 * Adds nothing, so this plot never widens the vertical scale.
	 */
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

	/**
	 * Returns the point unchanged, so snapping to this plot has no effect.
	 */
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

	/**
	 * Only the color can be edited.
	 */
	public final PropertyEditor getPropertyEditor()
	{
		return new ColorPropertyPanel(this);
	}

	/**
	 * Any other placeholder plot counts as a match, and this check copies that plot's color into
	 * this one.
	 */
	public final boolean matches(Plot plot)
	{
		if(plot instanceof InvalidLayerObject$MyVisualObject)
		{
			setColor(((InvalidLayerObject$MyVisualObject)plot).getColor());
			return true;
		}
		return false;
	}

	private InvalidLayerObject layerObject;
}
