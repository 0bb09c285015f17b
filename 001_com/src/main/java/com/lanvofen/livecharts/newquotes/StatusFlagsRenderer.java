/*
 * Paints a row of status-flag indicators in fixed-width slots, one per index present in a given
 * set, and maps a horizontal position back to a flag index for hit testing. paintFlags measures
 * the current font and stores the slot width and baseline in fields that totalFlagsWidth,
 * getFlagWidth, flagAt and drawFlagLabels read later, so those give zero or stale results until a
 * paint has run. Each StatusFlags draws its own indicator and receives this renderer.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.tuple.StatusFlags;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.Set;

/**
 * Class that draws status flags.
 *
 * @see StatusFlags
 */
public final class StatusFlagsRenderer
{
    /**
     * Slot width in pixels: the width of 'X' plus 4; zero until paintFlags runs.
     */
    private int flagWidth;

    private int baseline;

    public final void paintFlags(Graphics g, StatusFlags flags, Set flagsSet, Color[] flgColors, int x, int y)
    {
        // get font metrics
        FontMetrics fm = g.getFontMetrics();

        // compute flag rect
        flagWidth = fm.charWidth('X') + 4;

        // compute baseline position
        baseline = fm.getHeight() - fm.getDescent();

        // set start horizontal position
        int hpos = 0;

        // Indices missing from flagsSet take no space, so the nth drawn flag starts at x +
        // n*flagWidth + 2; a missing color falls back to black.
        for (int i = 0; i < StatusFlags.getNumberOfIndicators(); i++)
        {
            if (flagsSet.contains(i))
            {
                // set flag color
                g.setColor((i < flgColors.length) ? flgColors[i] : Color.black);

                // draw flag symbol
                if (flags != null)
                    flags.paintIndicators(g, this, i, x + hpos + 2, y + baseline);

                // update horizontal position
                hpos += flagWidth;
            }
        }
    }

    public final int totalFlagsWidth(Set indexes)
    {
        return indexes.size() * flagWidth;
    }

    public final int getFlagWidth()
    {
        return flagWidth;
    }

    public final int flagAt(int cellXPos, Set indexes)
    {
        if (flagWidth > 0)
        {
            if (indexes != null)
            {
                // compute flag position
                int fPos = cellXPos / flagWidth;

                // Example: with flagWidth 12, cellXPos 30 gives fPos 2; positions past the last
                // slot return -1.
                if (fPos >= 0 && fPos < indexes.size())
                {
                    Iterator iterator = indexes.iterator();
                    int flagIndex = -1;

                    // The loop takes fPos+1 entries, so flagIndex ends as the set's entry at slot
                    // fPos in iteration order.
                    while (iterator.hasNext() && fPos >= 0)
                    {
                        flagIndex = ((Integer) iterator.next()).intValue();
                        fPos--;
                    }

                    return flagIndex;
                } else
                    return -1;
            } else
                return -1;
        } else
            return -1;
    }

    public final void drawFlagLabels(Graphics g, char fr, char c, int x, int y)
    {
        // Compute label font size: two thirds of the current font, at least 5.
        Font currentFont = g.getFont();

        // Example: a 12-point font gives round(8.5) = 9.
        int labelFontSize = Math.round(2 * currentFont.getSize() / 3.0f + 0.5f);
        labelFontSize = Math.max(labelFontSize, 5);

        // ensure odd size
        int remains = labelFontSize % 2;
        // remains becomes 1 for even sizes, so an even size drops by one (10 becomes 9) and an odd
        // size is kept.
        remains = 1 - remains;

        Font f = new Font("Arial", Font.PLAIN, labelFontSize - remains);
        g.setFont(f);

        FontMetrics fm = g.getFontMetrics(f);

        int dWidth = fm.charWidth('D');

        // y - baseline is the top of the slot, so the first character sits near the top and the
        // second sits on the baseline, shifted right by the width of 'D'.
        g.drawString(String.valueOf(fr), x - 2, y - baseline + fm.getHeight() - fm.getDescent() - 1);
        g.drawString(String.valueOf(c), x + dWidth - 3, y);
        // Restores the caller's font, which paintFlags measured for its slot layout.
        g.setFont(currentFont);
    }
}
