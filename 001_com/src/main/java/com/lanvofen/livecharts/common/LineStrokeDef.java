/*
 * Line style made of a width and a two-value dash pattern. It is read from and written to comma
 * text such as "3,1,0" and turned into a BasicStroke for drawing.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.common.CommonUtils;

import java.awt.BasicStroke;

public class LineStrokeDef {

    public static final LineStrokeDef THIN = new LineStrokeDef(1, 1, 0);
    public static final LineStrokeDef THICK = new LineStrokeDef(3, 1, 0);

    private int width;
    private int dash1;
    private int dash2;

    public LineStrokeDef(int width, int dash1, int dash2) {
        this.width = width;
        this.dash1 = dash1;
        this.dash2 = dash2;
    }


    /**
     * Text with fewer than three comma items leaves the width and both dash values at 0; items
     * after the third are ignored.
     */
    public LineStrokeDef(String line) {
        String[] items = CommonUtils.splitByComma(line);
        if (items.length >= 3) {
            width = CommonUtils.toInt((Object) items[0], 1);
            dash1 = CommonUtils.toInt((Object) items[1], 1);
            dash2 = CommonUtils.toInt((Object) items[2], 0);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getDash1() {
        return dash1;
    }

    public int getDash2() {
        return dash2;
    }

    /**
     * Uses butt caps, bevel joins, a dash pattern of dash1 on and dash2 off, and a dash phase of
     * 1.
     */
    public final BasicStroke toBasicStroke() {
        return new BasicStroke(width,
                BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_BEVEL,
                1.0f, new float[]{dash1, dash2}, 1.0f);
    }

    public final boolean equals(Object obj) {
        if (obj instanceof LineStrokeDef) {
            LineStrokeDef def = (LineStrokeDef) obj;
            return width == def.width && dash1 == def.dash1 && dash2 == def.dash2;
        }
        return false;
    }

    public final String toString() {
        // Writes the same comma order that the text constructor reads.
        return "" + width + "," + dash1 + "," + dash2;
    }
}
