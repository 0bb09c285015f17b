package com.lanvofen.jmaf.charts.background;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ImageBackgroundPainter;
import com.lanvofen.jmaf.charts.RenderingContext;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class StretchedImage extends ImageBackgroundPainter
{
    /**
	 * Constructor
	 * 
	 * @param image Image used for painting of the background
	 */
	public StretchedImage(Image image)
	{
		super(image);
	}
	
	
	/**
	 * Constructor
	 * 
	 * @param image Image used for painting of the background
	 * @param alpha Tranceparency of the image
	 */
	public StretchedImage(Image image, double alpha) 
	{
		super(image, alpha);
	}
	
	
	/**
	 * Paints the chart background image
	 */
	public final void paint(Graphics g, Component component,
		 ChartSpace chartSpace, RenderingContext renderingContext)
	{
		if ( !component.isShowing() )
			return;

		Dimension d = (renderingContext.isPrinting()) ? 
			renderingContext.getSize() : component.getSize();
		
		g.setColor((renderingContext.isPrinting() && 
			renderingContext.isPrinterFriendly()) ? 
			PrintUtils.white : component.getBackground());
		g.fillRect(0, 0, d.width, d.height);

		// Paint the image in the client area			
		int width = image.getWidth(component);
		// Only the width is checked. It is -1 while the image is still loading.
		if (width>0) 
		{
			Point pt = component.getLocation();
			Rectangle bb = chartSpace.getLayerGroupsScreenBoundingRectangle();
			// The image fills the whole bounding rectangle and is stretched regardless of its
			// aspect ratio. Subtracting the component location makes the coordinates relative to
			// the component.
			drawScaled(g, component, 
				bb.x - pt.x, bb.y - pt.y, 
				bb.width, bb.height, renderingContext);
		}
	}	
}
