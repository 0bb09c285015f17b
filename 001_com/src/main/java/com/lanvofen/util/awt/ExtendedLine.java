/*
 * Draws a thick line through ThickLine, optionally extended past either endpoint. Extended lines
 * are clipped with Cohen–Sutherland region codes to a fixed 10000-by-10000 rectangle at the origin
 * before drawing. Lines that are not extended are drawn unclipped.
 */
package com.lanvofen.util.awt;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Draws a line that may be extended far beyond the screen in either direction.
 * The extended line is clipped to a fixed bounds rectangle before it is drawn.
 */
public abstract class ExtendedLine {
	private static final Rectangle clipBounds = new Rectangle(0, 0, 10000, 10000);
	
	public final static void drawClippedLine(Graphics g, 
			int x1, int y1, int x2, int y2,
			boolean extendStart, boolean extendEnd, int width) {		
		// A zero-length segment is drawn as a one-pixel diagonal so that it stays visible.
		if (x1 == x2 && y1 == y2) {
			ThickLine.drawThickLine(g, x1,y1,x1+1,y1+1, width);
			return;
		}

		if (!extendStart && !extendEnd) {
			ThickLine.drawThickLine(g, x1,y1,x2,y2, width);
			return;
		}

		Rectangle bounds = clipBounds;
		
		long xstart = x1;
		long ystart = y1;
		long xend = x2;
		long yend = y2;
		// Extension pushes the endpoint along the segment's direction by Integer.MAX_VALUE steps
		// in long arithmetic. For a line from (0,0) to (1,0), xend becomes 2147483647.
		if (extendEnd) {
			xend = x1 + (long)(x2-x1)*(Integer.MAX_VALUE);
			yend = y1 + (long)(y2-y1)*(Integer.MAX_VALUE);
		}

		if (extendStart) {
			xstart = x2 + (long)(x1-x2)*(Integer.MAX_VALUE);
			ystart = y2 + (long)(y1-y2)*(Integer.MAX_VALUE);
		}
		byte out0 = computeOutCode(xstart, ystart, bounds);
		byte out1 = computeOutCode(xend, yend, bounds);
		// Each pass moves one outside endpoint onto the edge its code names. Continuing the
		// example, code 8 gives x=10000 and y=0, which counts as inside.
		while (out0 != 0 || out1 != 0) {
			// Both endpoints lie outside on a shared side, so no part is visible and nothing is
			// drawn.
			if ((out0 & out1) != 0) return;

			byte out = out0 > 0 ? out0 : out1;
			long x = 0;
			long y = 0;

			if ((out & 1) == 1) {
				y = bounds.y + bounds.height;
				x = (long)(xstart + (double)(xend-xstart)*(y-ystart)/(yend-ystart));
			} else if ((out & 2) == 2) {
				y = bounds.y;
				x = (long)(xstart + (double)(xend-xstart)*(y-ystart)/(yend-ystart));
			} else if ((out & 8) == 8) {
				x = bounds.x + bounds.width;
				y = (long)(ystart + (double)(yend-ystart)*(x-xstart)/(xend-xstart));
			} else if ((out & 4) == 4) {
				x = bounds.x;
				y = (long)(ystart + (double)(yend-ystart)*(x-xstart)/(xend-xstart));
			}

			if (out == out0 ) {
				xstart = x;
				ystart = y;
				out0 = computeOutCode(xstart, ystart, bounds);
			} 
			else {
				xend = x;
				yend = y;
				out1 = computeOutCode(xend, yend, bounds);
			}
		} 
		ThickLine.drawThickLine(g, (int)xstart, (int)ystart, (int)xend, (int)yend, width);
	}

	// Region code of a point: 1 below, 2 above, 8 right of, 4 left of the bounds
	private final static byte computeOutCode(long x, long y, Rectangle bounds) {
		byte code = 0;

		if (y > bounds.y + bounds.height) {
			code = 1;
		} else if (y < bounds.y) {
			code = 2;
		}
		if (x > bounds.x + bounds.width) {
			code += 8;
		} else if (x < bounds.x) {
			code += 4;
		}
		return code;
	}

}
