/*
 * One header line made of Text pieces drawn left to right. BorderPrintInfo and
 * BorderAroundPrintable read its live list to measure and draw the line.
 */
package com.lanvofen.livecharts.print.border;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TextRow {
    private List texts = new ArrayList();

    public final TextRow addText(String value, Font font, Color color) {
        texts.add(new Text(value, font, color));
        return this;
    }

    public final List getTexts() {
        return texts;
    }

    /**
     * The line height is the tallest font height among its texts, or 0 for an empty row.
     */
    public final int measureHeight(Graphics g) {
        int rowHeight = 0;
        for (Iterator ti = texts.iterator(); ti.hasNext();) {
            Text nextText = (Text) ti.next();
            rowHeight = Math.max(rowHeight, g.getFontMetrics(nextText.getFont()).getHeight());
        }
        return rowHeight;
    }
}
