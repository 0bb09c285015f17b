/*
 * Border that paints a title at its top with a horizontal rule beneath it, reserving room above
 * the content through its top inset. The top inset and the rule position both come from the title
 * font's line height, so changing the font with setFont moves both.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

//
// Custom heading border for LiveCharts applications.
//
public final class HeadingBorder
    extends AbstractBorder
{
    private String title; // Heading title.
    private Color color; // Title color.
    private Color borderColor; // Heading line color.
    private Font font; // Title font.

    public HeadingBorder(String title, Color color, Font font)
    {
        super();

        // Property defaults are loaded first, then the colour and font arguments replace them, so
        // in this constructor only the rule colour comes from properties.
        this.color = LCProperties.getInstance().getColor("UI_FG");
        this.borderColor = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        this.font = LCProperties.getInstance().getFont("HEADING_FONT");

        this.title = title;
        this.color = color;
        this.font = font;
    }

    public HeadingBorder(String title)
    {
        super();

        this.color = LCProperties.getInstance().getColor("UI_FG");
        this.borderColor = LCProperties.getInstance().getColor("CONTROLS_BORDER_COLOR");
        this.font = LCProperties.getInstance().getFont("HEADING_FONT");

        this.title = title;
    }

    public Insets getBorderInsets(Component c)
    {
        // The top inset is the title line height plus 8 px so content starts below the rule; for
        // example, a 16 px line height gives 24.
        int h = c.getFontMetrics(font).getHeight();
        return new Insets(h + 8, 2, 2, 2);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        int h = c.getFontMetrics(font).getHeight();
        insets.top = h + 8;
        insets.bottom = 2;
        insets.right = 2;
        insets.left = 2;

        return insets;
    }

    public boolean isBorderOpaque()
    {
        return true;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        final int margin = 2;
        final int padding = 4;

        FontMetrics fm = c.getFontMetrics(font);
        int h = fm.getHeight();

        // Drawing uses coordinates relative to the border's origin; the translation is undone at
        // the end so the caller's Graphics is left as it was.
        g.translate(x, y);

        g.setColor(color);
        g.setFont(font);

        // Swing paints with a Graphics2D, which this cast relies on to switch on text
        // antialiasing.
        Graphics2D g2 = (Graphics2D) g;
        GuiUtil.setActiveTextAntialiasing(g2);

        // The title starts 8 px in, with its baseline at leading plus ascent plus 3. The rule sits
        // at 4 plus the line height (y 20 for a 16 px font), 4 px above where the content begins,
        // and spans the width less 2 px on each side.
        g.drawString(title, 2 * padding, fm.getLeading() + fm.getAscent() + 3);
        g.setColor(borderColor);
        g.drawLine(margin, padding + h, width - margin - 1, padding + h);

        g.translate(-x, -y);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font font)
    {
        this.font = font;
    }
}
