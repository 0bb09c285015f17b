/*
 * Draws lines and rectangle outlines thicker than one pixel with AWT. A thick line is filled as a
 * six-corner polygon around both end points. The rectangle routines build four such lines, and all
 * of them share two static corner arrays.
 */
package com.lanvofen.util.awt;

import com.lanvofen.util.Debug;

import java.awt.Graphics;

/**
 * Various line drawing routines.
 */
public abstract class  ThickLine {

    /**
    * Draw a thick rectangle outline, always two pixels wide.
    */
    public static final void drawThickRectangle(final Graphics g, int startX, int startY, int endX, int endY, int lineWidth) {
        // endX and endY serve as width and height offsets from the start corner. Both shrink by 2
        // before the sides are drawn, so a width of 10 puts the right side at startX + 8.
        endY -= 2;
        endX -= 2;

        // Every side uses a width of 2, so the lineWidth argument plays no part in the result.
        ThickLine.drawThickLine(g, startX, startY, startX + endX, startY, 2);
        ThickLine.drawThickLine(g, startX, startY + endY, startX + endX, startY + endY, 2);
        ThickLine.drawThickLine(g, startX, startY, startX, startY + endY, 2);
        ThickLine.drawThickLine(g, startX + endX, startY, startX + endX, startY + endY, 2);
    }

    /**
     * Passes its width and height on as the offsets that drawThickRectangle expects.
     */
    public static final void drawRect(final Graphics g, int startX, int startY, int width, int height, int lineWidth) {
        drawThickRectangle(g, startX, startY, width, height, lineWidth);
    }

    /**
     * Draw a thick line.
     */
    public static final void drawThickLine(final Graphics g, int startX, int startY, int endX, int endY, int lineWidth) {
        if (Debug.parametersChecked) {
            Debug.requireTrue(g != null);
            Debug.requireTrue(lineWidth > 0);
        }

        // A one-pixel line needs no polygon.
        if (lineWidth == 1) {
            g.drawLine(startX, startY, endX, endY);
            return;
        }

        // Swapping both points makes start the leftmost end, which leaves only two slope cases
        // below.
        if (startX > endX) {
            int tempX = startX;
            startX = endX;
            endX = tempX;

            int tempY = startY;
            startY = endY;
            endY = tempY;
        }

        // Each end point gets a square reaching x before it and z after it. For lineWidth 5, x is
        // 2 and z is 3, which covers five pixels.
        int x = lineWidth / 2;
        int z = (lineWidth - x);

        // When the line rises to the right, the hull of the two end squares uses the top-left,
        // bottom-left and bottom-right corners at the start, then the bottom-right, top-right and
        // top-left corners at the end.
        if (startY > endY) {
            xs[0] = startX - x;
            ys[0] = startY - x;

            xs[1] = startX - x;
            ys[1] = startY + z;

            xs[2] = startX + z;
            ys[2] = startY + z;

            xs[3] = endX + z;
            ys[3] = endY + z;

            xs[4] = endX + z;
            ys[4] = endY - x;

            xs[5] = endX - x;
            ys[5] = endY - x;
        } else {
            // For a falling or flat line, the hull uses the top-right, top-left and bottom-left
            // corners at the start, then the bottom-left, bottom-right and top-right corners at
            // the end.
            xs[0] = startX + z;
            ys[0] = startY - x;

            xs[1] = startX - x;
            ys[1] = startY - x;

            xs[2] = startX - x;
            ys[2] = startY + z;

            xs[3] = endX - x;
            ys[3] = endY + z;

            xs[4] = endX + z;
            ys[4] = endY + z;

            xs[5] = endX + z;
            ys[5] = endY - x;
        }

        g.fillPolygon(xs, ys, 6);
    }

    /**
     * Shared by every call; each call fills all six entries before fillPolygon reads them.
     */
    private static int[] xs = new int[6];
    private static int[] ys = new int[6];
}
