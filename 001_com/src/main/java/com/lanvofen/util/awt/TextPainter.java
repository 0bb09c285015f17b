package com.lanvofen.util.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Helper routines for painting text
 */
public abstract class TextPainter
{
	/**
	 * Renders the text with a one-pixel frame on an offscreen image two pixels wider and taller
	 * than the text. It then XORs that image onto g. Empty text or a zero-height font draws
	 * nothing.
	 */
	public static void drawTextXor( Graphics g,
																																																		String text,
																																																		int nLeft,
																																																		int nTop,
																																																		Component parent,
																																																		Color crForeGround)
	{
		// Create a temporary offscreen image to do this in
		Font font = g.getFont();
		FontMetrics fm = g.getFontMetrics( font );
		int nWidth = fm.stringWidth( text );
		int nHeight = fm.getHeight();
		int nBaseline = fm.getAscent();

		if (nHeight > 0 && nWidth > 0)
		{
			Image img = parent.createImage( nWidth + 2, nHeight + 2 );
			Graphics gOffScreen = img.getGraphics();
			// Draw the text onto the off screen image
			gOffScreen.setColor( Color.white );
			gOffScreen.fillRect( 0, 0, nWidth + 2, nHeight + 2 );
			gOffScreen.setColor( Color.black );
			gOffScreen.drawRect( 0, 0, nWidth + 1, nHeight + 1 );
			gOffScreen.setFont( g.getFont() );
			gOffScreen.drawString( text, 1, nBaseline + 1 );

			// Paint the off screen image onto the device
			g.setXORMode( crForeGround );
			g.drawImage( img, nLeft, nTop, parent );
			// Later drawing on g would otherwise still use XOR mode.
			g.setPaintMode(); // Restore the graphics mode
			gOffScreen.dispose();
			img.flush(); // and throw image away
		}
	}
}
