package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCLineStroke;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * LineStyleComboBox is a custom combo box that shows line styles as items
 * in a combo box.
 */
public final class LineStyleComboBox extends LCComboBox
{
    /**
     * These strokes are shared by every instance. Each is built from a two-value dash string,
     * because LineStrokeDefPanel only selects styles whose dash array has two elements.
     */
    private static LCLineStroke solidStroke = new LCLineStroke("1,0");
    private static LCLineStroke longDashStroke = new LCLineStroke("9,4");
    private static LCLineStroke dashStroke = new LCLineStroke("4,2");
    private static LCLineStroke dotStroke = new LCLineStroke("1,2");
    private static LCLineStroke shortDotStroke = new LCLineStroke("1,1");

    public LineStyleComboBox()
    {
        // Item order here is the display order.
        super(new LCLineStroke[] { solidStroke, longDashStroke, dashStroke,
            dotStroke, shortDotStroke });
    }

    /**
     * Implementation - draws a line style of the given value.
     * @param g Grapics
     * @param comp Component to paint on
     * @param value Object value stored inside the combo box. In this case it is
     * a LCLineStroke.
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

        if (value instanceof LCLineStroke)
        {
            LCLineStroke lineStroke = (LCLineStroke) value;

            // The background is painted first so the stroke is drawn over the selection or edit
            // colour.
            g.setColor(props.getColor(isSelected ? "UI_SELECT_BG" : "UI_EDIT_BG"));
            g.fillRect(0, 0, width, height);

            g.setColor(props.getColor(isEnabled() ?
                                      (isSelected ? "UI_SELECT_FG" : "UI_FG") :
                                      "UI_DIS_FG"));

            final int yOffset = height/2;

            Graphics2D g2d = (Graphics2D) g;
            // The previous stroke is restored because the same Graphics goes on to paint the rest
            // of the cell.
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(lineStroke);
            // This leaves a 2 px margin on the left and 4 px on the right, e.g. x from 2 to 66 in
            // a 70 px wide cell.
            g2d.drawLine(2, yOffset, width - 4, yOffset);
            g2d.setStroke(oldStroke);
        }
    }

    /**
     * Gets the preferred size of a combo box.
     * @return Dimension
     */
    @Override
    public Dimension getPreferredSize()
    {
        // The width is fixed at 70 px; only the height comes from the superclass.
        return new Dimension(70, super.getPreferredSize().height);
    }
}
