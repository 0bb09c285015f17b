package com.lanvofen.jmaf.charts.background;

import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.ImageBackgroundPainter;
import com.lanvofen.jmaf.charts.RenderingContext;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

public class TiledImage extends ImageBackgroundPainter
{
	/**
	 * Constructor
	 * 
	 * @param image Image used for painting of the background
	 */
	public TiledImage(Image image)
	{
		super(image);
	}


	/**
	 * Constructor
	 * 
	 * @param image Image used for painting of the background
	 * @param alpha Tranceparency of the image
	 */
	public TiledImage(Image image, double alpha) 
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
		
		Color bgc = (renderingContext.isPrinting() && 
			renderingContext.isPrinterFriendly()) ? 
			PrintUtils.white : component.getBackground();
		g.setColor(bgc);
		g.fillRect(0, 0, d.width, d.height);
		
		// Paint the image in the client area			
		int width = image.getWidth(component);
		int height = image.getHeight(component);
		if (width>0 && height>0) 
		{
			Point pt = component.getLocation();
			Rectangle bb = chartSpace.getLayerGroupsScreenBoundingRectangle();
			// Integer division snaps the first tile onto the grid that starts at bb.x. Example:
			// bb.x=10, pt.x=75, width=30 gives 65/30*30=60, so x=70.
			int x = bb.x + (pt.x - bb.x)/width*width;
			int y = bb.y + (pt.y - bb.y)/height*height;

			// Tiles are drawn through the given graphics g with the alpha
			// composite. The previous composite is restored afterwards.
			Graphics2D g2d = (Graphics2D)g;
			Composite cmp = g2d.getComposite();
			g2d.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, (float)alpha));
			// Rows and columns continue until the whole visible size d is covered.
			while (y<pt.y+d.height)
			{
				int xx = x;
				while (xx<pt.x+d.width)
				{
					// Transparent image pixels are drawn in the background color bgc.
					g2d.drawImage(image, xx - pt.x, y - pt.y, bgc, component);
					xx+=width;
				}
				y+=height;
			}
			g2d.setComposite(cmp);
		}
	}	     
}
