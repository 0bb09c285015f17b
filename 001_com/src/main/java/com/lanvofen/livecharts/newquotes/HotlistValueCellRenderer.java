/*
 * Renders hotlist value cells. It optionally rounds the cell text to two decimals and paints the
 * text right-aligned through the superclass. When histograms are enabled, it then draws a bar
 * whose length is scaled against properties.maxValue. The bar is drawn in two greys when the
 * output is print-friendly, and otherwise as a gradient in the negative or positive colour.
 * Finally it records a preferred width on the cell.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.hotlists.HotlistPad;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.text.DecimalFormat;

import javax.swing.SwingConstants;

public final class HotlistValueCellRenderer extends DefaultQuoteCellRenderer
{

    /**
     * Pixel padding around the bar area and the gap kept between the bar and the inset.
     */
    private static int padding = 2;
    private static int gap = 3;

    private HotlistPad.HotlistProperties properties;

    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

    /**
     * Only text that Double.parseDouble accepts is rounded; "3.14159" becomes "3.14", while text
     * such as "1.2K" throws and is returned unchanged.
     */
    public static String formatTwoDecimals(String s)
    {
        try
        {
            double d = Double.parseDouble(s);
            return decimalFormat.format(d);
        }
        catch (NumberFormatException nfe)
        {
            // not a plain number, keep the text as it is
        }

        return s;
    }


    public HotlistValueCellRenderer(HotlistPad.HotlistProperties props)
    {
        properties = props;
    }

    /**
     * Paints the value right-aligned and, when bars are enabled, a bar
     * whose length is proportional to the magnitude of the value.
     */
    @Override
    public final void paint(Graphics g)
    {
        int hwidth, vwidth;

        QuoteTableModel.QuoteCell cell = this.cell;

        String text = getText();

        double value = 0;
        if (!CommonUtils.isEmpty(text))
        {
            // The value is parsed from the abbreviated text before rounding, so rounding never
            // changes the bar length; empty text leaves it at 0.
            value = FormatDefinition.parseAbbreviated(text, 0.0);

            if (properties.roundToTwoDecimals)
            {
                text = formatTwoDecimals(text);
                // The text is stored back so that super.paint draws the rounded form.
                setText(text);
            }
        }

        setHorizontalAlignment(SwingConstants.RIGHT);
        super.paint(g);

        if (!CommonUtils.isEmpty(text) && properties.showHistogram)
        {
            int h = getHeight();

            // The bar may use the cell width less the inset, padding on both sides and the gap;
            // its height is the cell height less padding on both sides.
            hwidth = getWidth() - properties.barInset - 2 * padding - gap;
            vwidth = h - 2 * padding;

            if (hwidth > 0 && vwidth > 0)
            {
                // Length is the magnitude relative to maxValue; for example hwidth 100, maxValue
                // 50 and value -20 give 40 pixels. A zero maxValue draws no bar.
                int width = (properties.maxValue == 0 ? 0 : (int)(Math.abs(value) * hwidth / properties.maxValue));

                if (width > 0)
                {
                    Graphics2D g2 = (Graphics2D)g;

                    if (printFriendly)
                    {
                        // In print mode only the sign matters, choosing between two greys; the bar
                        // starts at x = 2 and is centred vertically.
                        g2.setColor(value < 0 ? PrintUtils.lightGray220 : PrintUtils.lightGray190);
                        g2.fillRect(2, (h - vwidth) / 2, width, vwidth);
                    }
                    else
                    {
                        g2.setColor(value < 0 ? properties.negativeColor : properties.positiveColor);

                        Paint oldPaint = g2.getPaint();

                        Color color1;
                        Color color2;

                        // The gradient runs left to right across the bar, and its direction is
                        // flipped depending on whether the background is dark.
                        if (GuiUtil.isDarkColor(properties.backgroundColor))
                        {
                            color1 = GuiUtil.brighten(g2.getColor(), 25);
                            color2 = GuiUtil.darken(g2.getColor(), 25);
                        }
                        else
                        {
                            color1 = GuiUtil.darken(g2.getColor(), 25);
                            color2 = GuiUtil.brighten(g2.getColor(), 25);
                        }

                        g2.setPaint(new GradientPaint(0, 0, color1, width - 1, 0, color2, false));
                        g2.fillRect(2, (h - vwidth) / 2, width, vwidth);
                        // The previous paint is restored so that later drawing on the same
                        // graphics is not affected by the gradient.
                        g2.setPaint(oldPaint);
                    }
                }
            }
        }

        if (cell != null && properties.showHistogram)
        {
            // Preferred width plus 4 pixels for the default border or 10 for any other border,
            // plus 35, is stored on the cell captured at the start of paint.
            int width = ui.getPreferredSize(this).width;
            int buffs = (getBorder() == defaultBorder ? 4 : 10);

            cell.setCellWidth(width + buffs + 35);
        }
    }

}
