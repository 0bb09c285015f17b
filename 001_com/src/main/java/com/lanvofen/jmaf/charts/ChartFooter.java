package com.lanvofen.jmaf.charts;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.HorizontalDivider;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

/**
 * Implementation of the ChartFooter component. Currently this is very similar to a Status Bar,
 * but it can be customized at a more low level.
 */
public final class ChartFooter extends ChameleonPanel implements ChartPropertiesListener {
    
    /** Title separator enumeration: NONE, COMMA, OR SEMICOLON */
    private SeparatorEnum separator = SeparatorEnum.COMMA;
    private Color separatorColor = Color.black;

    /** The chart space */
    private final ChartSpace chartSpace;
    private ArrayList data;
    private Font boldFont = null;

    /**
     * Default constructor.
     * @param chartSpace The ChartSpace target.
     */
    public ChartFooter(ChartSpace chartSpace) {
        this.chartSpace = chartSpace;
        chartSpace.getChartProperties().addListener(this);

        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Gets the height of this footer so that developers know how big to make room for it.
     */
    public final int getNeededHeight() {
        final Font font = getFont();
        FontMetrics fontMetrics = getFontMetrics2(font);

        // Figure out rectangle needed. And adjust for the separator.
        return computeHeight(fontMetrics);
    }

    /**
     * @param fm the font metrics to use.
     * @return the height needed for the specified font metrics.
     */
    public final int computeHeight(FontMetrics fm) {
        // Font height plus room for the separator: NONE adds 1, COMMA 2, SEMICOLON 3. For example,
        // a font height of 15 with COMMA gives 17.
        int height = fm.getHeight();

        if(separator == SeparatorEnum.NONE)
            height += 1;
        else if(separator == SeparatorEnum.COMMA)
            height += 2;
        else {
            if(Debug.assertsEnabled) {
                Debug.assertTrue(separator == SeparatorEnum.SEMICOLON);
            }
            height += 3;
        }

        return height;
    }

    @Override
    public final void paint(Graphics g) {
        // Screen painting: printing false, so the printer-friendly colors never apply on this
        // path.
        paintFooter(new BaseRenderingContext(g, getSize(), false, false));
    }

    public void paintFooter(RenderingContext rc) {
        Dimension size = rc.getSize();

        // Zero width or height draws nothing, not even the background.
        if (size.width == 0 || size.height == 0) {
            return;
        }

        Graphics g = rc.getGraphics();

        // Use std painter
        chartSpace.getBackgroundPainter().paint(g, getRealPanel(), chartSpace, rc);

        final Graphics2D g2d = (Graphics2D) g;
        // Saved here and restored at the end, but only when text is drawn; a null data list
        // returns first.
        Object rh = g2d.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        GuiUtil.setActiveTextAntialiasing(g2d);
        
        // Decide which colors to use
        Color foreColor = rc.isPrinting() && rc.isPrinterFriendly() ? PrintUtils.black : getForeground();
        Color sepColor =  rc.isPrinting() && rc.isPrinterFriendly() ? PrintUtils.gray168 : this.separatorColor;

        // Draw line separator
        final int width = size.width;

        // Draw either a comma or a semicolon, or do nothing:
        if(separator == SeparatorEnum.COMMA) {
            // COMMA draws a single line along the top edge; SEMICOLON draws the divider from
            // HorizontalDivider.
            g2d.setColor(sepColor);
            g2d.drawLine(0, 0, width, 0);
        } else if (separator == SeparatorEnum.SEMICOLON) {
            g2d.setColor(sepColor);
            HorizontalDivider.drawDivider(g, 0, 0, width);
        } else {
            if(Debug.assertsEnabled) {
                Debug.assertTrue(separator == SeparatorEnum.NONE);
            }
        }

        // With no data, only the background and separator are drawn.
        if(data == null) return;

        // Draw text footer data and/or symbol
        g2d.setColor(foreColor);
        g2d.setFont(getFont());
        FontMetrics fm = g2d.getFontMetrics();

        // Entries alternate: even indexes use the panel font and odd ones use boldFont when it is
        // set. Each entry advances x by its width plus 5, and an odd entry adds 3 more. For
        // example, at x=5, a 30-pixel entry moves x to 40, and then a 25-pixel odd entry moves it
        // to 73.
        int x = 5;
        int y = fm.getAscent() + 2;
        for (int i = 0; i < data.size(); i++) {
            if(i%2!=0 && boldFont != null) {
                g2d.setFont(boldFont);
            }
            else { 
                g2d.setFont(getFont());
            }
            // Every element of data must be a String.
            String str = (String)data.get(i);
            g2d.drawString(str, x, y);
            x += g2d.getFontMetrics().stringWidth(str) + 5;
            if(i%2!=0) {
                x += 3;
            }
        }
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, rh);
    }

    /**
     * Sets the separator by grouping characters as the footer text.
     * @param separator a SeparatorEnum value ( i.e. SEMICOLON, COMMA, or NONE)
     */
    public final void setSeparator(SeparatorEnum separator) {
        // Unlike setSeparatorColor, this does not repaint or change the needed height reported
        // before the call.
        this.separator = separator;
    }

    /**
     * Gets the separator being used by the grouping characters of the footer text.
     * @return a SeparatorEnum value ( i.e. SEMICOLON or COMMA, or NONE )
     */
    public final SeparatorEnum getSeparator() {
        return this.separator;
    }

    public final void setSeparatorColor(Color separatorColor) {
        this.separatorColor = separatorColor;
        repaint2();
    }

    public final Color getSeparatorColor() {
        return this.separatorColor;
    }

    public final void onPropertiesChanged(ChartProperties properties) {
        repaint2();
    }

    public final void onPropertiesReset(ChartProperties properties) {
        // Nothing
    }

    public final void setData(ArrayList data) {
        // The list is kept by reference; later changes to it appear only on the next repaint.
        this.data = data;
        repaint2();
    }
    
    public final void setBoldFont(Font font) {
        // Does not repaint.
        this.boldFont = font;
    }
}
