package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * This border paints 52-week markers and trend arrows using the state the owning renderer left for
 * the cell being painted.
 */
final class TimeSalesCellRenderer$PriceBorder extends AbstractBorder
{

    private TimeSalesCellRenderer renderer;

    TimeSalesCellRenderer$PriceBorder(TimeSalesCellRenderer renderer)
    {
    	super();
        this.renderer = renderer;
    }

    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {

        // Markers appear only for 52-week highs or lows. Plain HIGH and LOW affect only the
        // background.
        boolean showHiLo =
                (renderer.properties.show52Ind && ((renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52) || (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW52)));
        // mode 2 draws the trend as an arrow at the right edge of the cell
        boolean showTrend = (renderer.properties.trend == 2 && renderer.trend != 0);

        if (!showHiLo && !showTrend)
        {
            return;
        }

        // When printing, markers and arrows use the print foreground instead of green or red.
        Color highLoColor = renderer.foregroundColor;
        if (showHiLo)
        {
            if (!renderer.printing)
            {

                if (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52)
                {
                    highLoColor = TimeSalesCellRenderer.upColor;
                }
                else
                {
                    highLoColor = TimeSalesCellRenderer.downColor;
                }

                if (renderer.properties.highlightHighLow)
                {
                    Color shadeColor;
                    // On a highlighted background, the colour is darkened or lightened by 64,
                    // depending on GuiUtil.isDarker against the cell background.
                    if (GuiUtil.isDarkerThan(highLoColor, renderer.backgroundColor))
                    {
                        shadeColor = GuiUtil.darken(highLoColor, 64);
                    }
                    else
                    {
                        shadeColor = GuiUtil.brighten(highLoColor, 64);
                    }
                    highLoColor = shadeColor;
                }
            }

            if (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52)
            {
                // The high marker sits at the top-left corner and the low marker 7 pixels above
                // the bottom.
                g.drawImage(ResourceManager.HIGH52_IMAGE.getImage(highLoColor), 2, 2, null);
            }
            else if (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW52)
            {
                g.drawImage(ResourceManager.LOW52_IMAGE.getImage(highLoColor), 2,
                        height - 7, null);
            }
        }

        if (showTrend)
        {
            if (!renderer.printing)
            {
                // A trend other than 1 here is non-zero, so it draws the down colour and arrow.
                if (renderer.trend == 1)
                {
                    highLoColor = TimeSalesCellRenderer.upColor;
                }
                else
                {
                    highLoColor = TimeSalesCellRenderer.downColor;
                }

                if (renderer.properties.highlightHighLow)
                {
                    Color shadeColor;
                    // The arrow is shaded only when it points the same way as the high or low the
                    // price reached.
                    if (renderer.highLowPrice != null && ((renderer.trend == 1 && (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52 || renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH))
                            || (renderer.trend == -1 && (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW52 || renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW))))
                    {
                        if (GuiUtil.isDarkerThan(highLoColor, renderer.backgroundColor))
                        {
                            shadeColor = GuiUtil.darken(highLoColor, 64);
                        }
                        else
                        {
                            shadeColor = GuiUtil.brighten(highLoColor, 64);
                        }
                        highLoColor = shadeColor;
                    }
                }


            }

            // The arrow is placed 10 pixels from the right and roughly centred vertically. For
            // example, a cell height of 16 gives y = 4.
            g.drawImage((renderer.trend == 1 ? ResourceManager.TREND_UP_IMAGE : ResourceManager.TREND_DOWN_IMAGE)
                    .getImage(highLoColor), c.getWidth() - 10, c.getHeight() / 2 - 4, null);

        }
    }

    public final Insets getBorderInsets(Component c)
    {
        // A right inset of 11 in mode 2 keeps text clear of the arrow. Otherwise it is 2, matching
        // the padding border. Both overloads must agree.
        return new Insets(0, 2, 0, renderer.properties.trend == 2 ? 11 : 2);
    }

    public final Insets getBorderInsets(Component c, Insets insets)
    {
        insets.left = 2;
        insets.bottom = 0;
        insets.top = 0;
        insets.right = renderer.properties.trend == 2 ? 11 : 2;
        return insets;
    }
}
