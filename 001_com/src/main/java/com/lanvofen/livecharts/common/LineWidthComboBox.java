package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * LineWidthComboBox is a custom combo box that shows line widths as items
 * in a combo box.
 */
public final class LineWidthComboBox extends LCComboBox
{
    /**
     * LineWidthComboBox is a custom combo box that shows line widths as items
     * in a combo box.
     */
    public LineWidthComboBox()
    {
        // Widths of 1 to 6 px, held as Integer items; LineStrokeDefPanel casts the selection to
        // Integer.
        super(new Integer[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4),
              Integer.valueOf(5), Integer.valueOf(6)});
    }

    /**
     * Implementation - draws a line width of the given value.
     * @param g Grapics
     * @param comp Component to paint on
     * @param value Object value stored inside the combo box. In this case it is
     * a Integer.
     * @param isSelected boolean true of the corresponding cell in the combo box
     * is selected.
     */
    @Override
    protected void paintCellExtras(Graphics g, Component comp, Object value,
                                   boolean isSelected)
    {
        final LCProperties props = LCProperties.getInstance();

        final int width = comp.getWidth();
        final int height = comp.getHeight();

        if (value instanceof Integer)
        {
            int lineWidth = ((Integer) value).intValue();

            // The background is painted first so the band is drawn over the selection or edit
            // colour.
            g.setColor(props.getColor(isSelected ? "UI_SELECT_BG" : "UI_EDIT_BG"));
            g.fillRect(0, 0, width, height);

            g.setColor(props.getColor(isEnabled() ?
            							(isSelected ? "UI_SELECT_FG" : "UI_FG") :
                                        "UI_DIS_FG"));

            final int yOffset = height/2;

            Graphics2D g2d = (Graphics2D) g;
            // Draws a filled band lineWidth rows tall, centred using integer division. With height
            // 20, width 3 covers rows 9 to 11 and width 4 covers rows 8 to 11.
            g2d.fillRect(2, yOffset - lineWidth / 2, width - 4, lineWidth);
        }
    }

    /**
     * Gets the preferred size of a combo box. 
     * @return Dimension
     */
    @Override
    public Dimension getPreferredSize()
    {
        // Same fixed 70 px width as LineStyleComboBox, so both boxes in LineStrokeDefPanel are the
        // same width.
        return new Dimension(70, super.getPreferredSize().height);
    }
}
