/*
 * Border for comment cells that reserves a left strip maxFlashCount plus two pixels wide and fills
 * that strip with the divider color, or with a light gray when the table prints with
 * print-friendly colors.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

final class BufferColumnBorder extends EmptyBorder {
    private CommentCellRenderer renderer;

    BufferColumnBorder(CommentCellRenderer inRenderer) {
        // A negative maxFlashCount is clamped to zero, so the left inset is at least 2; e.g.
        // maxFlashCount 6 gives a left inset of 8 and a right inset of 2. The inset is fixed here,
        // so a new border is needed when the count changes.
        super(0, Math.max(inRenderer.quoteTable.getQuoteTableProperties().maxFlashCount, 0) + 2, 0, 2);
        renderer = inRenderer;
    }

    @Override
    public void paintBorder(Component inComponent, Graphics inGraphics, int inX, int inY, int inWidth, int inHeight) {
        final QuoteTableProperties qtp = renderer.quoteTable.getQuoteTableProperties();
        if (qtp.maxFlashCount > 0) {
            boolean usePrintFriendlyColors = renderer.quoteTable.isPrinting() && renderer.quoteTable.isUsePrintFriendlyColors();
            final Color background = usePrintFriendlyColors ? PrintUtils.lightGray190 :
                    qtp.dividerColor;
            inGraphics.setColor(background);
            // Only the first maxFlashCount pixels are filled, leaving the extra 2 pixels of inset
            // unpainted as padding before the text.
            inGraphics.fillRect(0, 0, qtp.maxFlashCount, inHeight);
        }
    }
}
