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

public class ProportionalImage extends ImageBackgroundPainter
{
	/**
	 * Constructor
	 * 
	 * @param image Image used for painting of the background
	 */
	public ProportionalImage(Image image)
	{
		super(image);
	}


	/**
	 * Constructor
	 * 
	 * @param image Image used for painting of the background
	 * @param alpha Tranceparency of the image
	 */
	public ProportionalImage(Image image, double alpha) 
	{
		super(image, alpha);
	}
	
	
	/**
	 * Paints the chart background image
	 */
	public final void paint(Graphics g, Component component,
		 ChartSpace chartSpace, RenderingContext renderingContext)
	{
		// A component that is not showing is skipped, background fill included.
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
		int height = image.getHeight(component);
		// getWidth and getHeight return -1 while the image is still loading, so nothing is drawn
		// until both are known.
		if (width>0 && height>0) 
		{
			Point pt = component.getLocation();
			Rectangle bb = chartSpace.getLayerGroupsScreenBoundingRectangle();
			int x = bb.x - pt.x;
			int y = bb.y - pt.y;
			int w = bb.width;
			int h = bb.height;
			// Cross-multiplying compares the aspect ratios without division. Example: a 200x100
			// image in a 300x300 box gives 60000 vs 30000, so the width fills and h = 150, centred
			// with y += 75.
			if (width*h < height*w)
			{
				w = width*h/height;
				x += (bb.width - w)/2;
			}
			else
			{
				h = height*w/width;
				y += (bb.height - h)/2;
			}	
			drawScaled(g, component, x, y, w, h, renderingContext);
		}
	}
}
