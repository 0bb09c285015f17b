/*
 * Tiles an image, loaded once in the constructor, horizontally along the top of the panel, then
 * outlines the panel with a rectangle in the configured color when the border width is positive.
 */
package com.lanvofen.livecharts.ui;

import com.lanvofen.livecharts.resources.ResourceManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

public class BackgroundImagePanelUI extends PanelUI {

	private Image image;
	private Color backgroundColor;
	private int borderWidth;

	public BackgroundImagePanelUI(String imageFile, Color backgroundColor, int borderWidth) {
		image = ResourceManager.loadImage(imageFile);
		this.backgroundColor = backgroundColor;
		this.borderWidth = borderWidth;
	}

	public void paint(Graphics g, JComponent c) {
		g.setColor(backgroundColor);
		// w takes the image width inside the condition below. A width of zero or less skips tiling
		// and keeps the loop step positive. Example: a 40-pixel image on a 100-pixel panel is
		// drawn at x = 0, 40 and 80.
		int w;
		// tile the image horizontally across the component
		if (image != null && (w = image.getWidth(c)) > 0)
			for (int i = 0; i < c.getWidth(); i += w)
				g.drawImage(image, i, 0, c);

		if (borderWidth > 0) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(backgroundColor);
			Stroke drawingStroke = new BasicStroke(borderWidth);
			// The previous stroke is restored after the outline so later painting with this
			// Graphics is not drawn thick.
			Stroke savedStroke = g2.getStroke();
			g2.setStroke(drawingStroke);
			g2.drawRect(0, 0, c.getWidth() - 1, c.getHeight() - 1);
			g2.setStroke(savedStroke);
		}
	}

}
