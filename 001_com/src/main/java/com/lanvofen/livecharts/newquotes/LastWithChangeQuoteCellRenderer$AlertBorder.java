package com.lanvofen.livecharts.newquotes;

import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.EmptyBorder;

/**
 * Empty border with 2 pixels on the left and 6 on the right; the markers are drawn inside that
 * right strip.
 */
final class LastWithChangeQuoteCellRenderer$AlertBorder extends EmptyBorder
{
    private LastWithChangeQuoteCellRenderer renderer;
    
    LastWithChangeQuoteCellRenderer$AlertBorder(final LastWithChangeQuoteCellRenderer renderer) {
        super(0, 2, 0, 6);
        this.renderer = renderer;
    }
    
    @Override
    public final void paintBorder(final Component component, final Graphics graphics, final int x, final int y, final int width, final int height) {
        // Alert marker in the top-right corner
        if (this.renderer.hasAlert) {
            graphics.setColor((this.renderer.table.isPrinting() && (this.renderer.table.isUsePrintFriendlyColors() ? 1 : 0) != 0) ? PrintUtils.black : this.renderer.alertColor);
            // Cells taller than 12 pixels draw the alert marker one pixel lower, from y 1 to 5
            // instead of 0 to 4.
            final int markerBottom = (height > 12) ? 5 : 4;
            graphics.drawLine(width - 5, markerBottom - 4, width - 5, markerBottom);
            graphics.drawLine(width - 2, markerBottom - 4, width - 2, markerBottom);
            graphics.drawLine(width - 4, markerBottom - 2, width - 3, markerBottom - 2);
        }
        // Warning marker in the bottom-right corner
        if (this.renderer.hasWarning) {
            graphics.setColor((this.renderer.table.isPrinting() && (this.renderer.table.isUsePrintFriendlyColors() ? 1 : 0) != 0) ? PrintUtils.black : this.renderer.alertColor);
            // Cells taller than 10 pixels start the warning marker 6 pixels from the bottom, else
            // 5; height 16 draws from y 10 to 14.
            final int markerTop = (height > 10) ? (height - 6) : (height - 5);
            graphics.drawLine(width - 5, markerTop + 4, width - 5, markerTop);
            graphics.drawLine(width - 4, markerTop + 4, width - 2, markerTop + 4);
        }
    }
}
