/*
 * Static text helpers. One measures a string's pixel width in the current font. The other draws a
 * space-separated string part by part, each part in its own color, advancing x by the part width
 * plus one space width.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

public final class CompositeValueRenderer {

    public static int measureTextWidth(Graphics inGraphics, String inString) {
        final FontMetrics fontMetrics = inGraphics.getFontMetrics();
        final int width = fontMetrics.stringWidth(inString);
        return width;
    }

    public static void drawColoredText(Graphics inGraphics, String inString, Color[] inColors, int inX, int inY) {
        final String delim = " ";
        final FontMetrics fontMetrics = inGraphics.getFontMetrics();
        // inY is treated as the top of the text, so the baseline is top plus height minus descent.
        final int baseLine = inY + fontMetrics.getHeight() - fontMetrics.getDescent();
        int currentX = inX;
        final int delimWidth = fontMetrics.stringWidth(delim);
        final String[] substrings = CommonUtils.split(inString, delim);
        // with more parts than colors, each color covers two consecutive parts
        final int colorStride = substrings.length > inColors.length ? 2 : 1;
        for (int loop = 0; loop < substrings.length; loop++) {
            if (loop > 0) {
                currentX += delimWidth;
            }
            // E.g. four parts and two colors give stride 2: parts 0 and 1 use color 0, and parts 2
            // and 3 use color 1. With five parts, part 4 is clamped to the last color.
            inGraphics.setColor(inColors[Math.min(inColors.length - 1, loop / colorStride)]);
            inGraphics.drawString(substrings[loop], currentX, baseLine);
            currentX += fontMetrics.stringWidth(substrings[loop]);
        }
    }
}
