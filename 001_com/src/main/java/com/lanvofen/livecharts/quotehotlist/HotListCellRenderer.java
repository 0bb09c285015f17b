/*
 * Draws each hot list cell by hand in paint(): the symbol goes at the left and its value is
 * right-aligned. getTableCellRendererComponent only records the item, row, column and selection
 * for the paint that follows, because the one renderer instance is reused for every cell. paint
 * fills the background and strips whitespace from the value. When the model reports decimals it
 * formats the value to two places, then truncates the value and then the symbol with ellipses
 * until both fit. The shared CellBorder reads the recorded row and column back from the renderer.
 * It draws grid lines on the right and bottom of each cell, except the last column and the last
 * row of the model.
 */
package com.lanvofen.livecharts.quotehotlist;

import com.lanvofen.livecharts.hotlists.data.HotList;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public final class HotListCellRenderer extends DefaultTableCellRenderer
{
    /**
     * Zero insets shared by every border, so the grid lines take no space from the text area.
     */
    static Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Static and shared; "12.5" becomes "12.50" and "3" becomes "3.00".
     */
    private static DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private CellBorder cellBorder = null;
    /**
     * Gap in pixels, used at the left edge, between symbol and value, and at the right edge.
     */
    private static int padding = 2;
    QuoteHotListProperties properties;
    HotListModel model;

    private HotList.Item item = null;
    int row;
    int column;
    private boolean selected;

    /**
     * Non-numeric text comes back unchanged, so a value like "n/a" is drawn as is, while "1e3"
     * becomes "1000.00".
     */
    private static String formatNumber(final String value)
    {
        try
        {
            return decimalFormat.format(Double.parseDouble(value));
        }
        catch (NumberFormatException nfe)
        {
            return value;
        }
    }

    public HotListCellRenderer(QuoteHotListProperties properties, HotListModel model)
    {
        this.properties = properties;
        this.model = model;
        // The border keeps a back reference to this renderer so paintBorder can read the row and
        // column stored for the cell being drawn.
        cellBorder = new CellBorder(this);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Non-null cell values must be HotList.Item; empty cells give null and get only the
        // background fill.
        item = (HotList.Item) value;
        this.row = row;
        this.column = column;
        this.selected = isSelected;
        setBorder(cellBorder);
        return this;
    }

    @Override
    public void paint(Graphics g)
    {
        // super.paint draws the default label first; the fill below then covers the content area
        // before the custom text is drawn.
        super.paint(g);

        final int availableWidth = getWidth();
        final int availableHeight = getHeight();

        if (availableWidth > 0 && availableHeight > 0)
        {
            final Graphics2D g2 = (Graphics2D) g;

            g2.setColor(selected ? properties.selectionBackground : properties.background);
            // With the grid on, the last pixel column and row stay unfilled, because CellBorder
            // draws its lines at width - 1 and height - 1.
            g2.fillRect(0, 0, (properties.showGrid ? availableWidth - 1 : availableWidth), properties.showGrid ? availableHeight - 1 : availableHeight);

            if (item != null)
            {
                final int preferredWidth = availableWidth - (properties.showGrid ? 1 : 0);
                final int preferredHeight = availableHeight - (properties.showGrid ? 1 : 0);

                g2.setFont(properties.font);
                g2.setColor(selected ? properties.selectionForeground : properties.foreground);
                FontMetrics fontMetrics = g2.getFontMetrics(properties.font);
                // Baseline that centers the text vertically, e.g. height 19, max ascent 14 and max
                // descent 4 give (19 + 14 - 4) / 2 = 14.
                final int fontHeight = (preferredHeight + fontMetrics.getMaxAscent() - fontMetrics.getMaxDescent()) / 2;
                String sym = item.getSymbol();
                String val = item.getValue();

                if (!CommonUtils.isEmpty(val))
                {
                    // Strips every whitespace character, e.g. "1 234.5" becomes "1234.5" and then
                    // "1234.50" when decimals are on.
                    val = val.replaceAll("\\s", "");

                    if (model.hasDecimals)
                    {
                        val = formatNumber(val);
                    }
                }

                String symbolName = sym;
                String symbolValue = val;
                int valueWidth = fontMetrics.stringWidth(symbolValue);
                int symbolWidth;

                // Three paddings cover the left edge, the gap and the right edge, e.g. width 60,
                // symbol 30 and value 30 give 6 + 30 + 30 = 66 > 60, so the value is cut to fit
                // within 60 - 2 - 30 = 28 pixels.
                if (3 * padding + (symbolWidth = fontMetrics.stringWidth(symbolName)) + valueWidth > preferredWidth) // too wide, try to truncate
                {
                    if (!CommonUtils.isEmpty(symbolValue))
                    {
                        symbolValue = GuiUtil.truncateTextWithEllipsis(g2, symbolValue, properties.font, preferredWidth - padding - symbolWidth, padding);

                        if (CommonUtils.isEmpty(symbolValue)) // no room left for the value
                        {
                            symbolName += "...";
                            valueWidth = 0;
                        }
                        else
                        {
                            valueWidth = fontMetrics.stringWidth(symbolValue);

                            // Checked again because the truncated value, with its ellipsis, can
                            // still overflow once all three paddings are counted.
                            if (3 * padding + fontMetrics.stringWidth(symbolName) + valueWidth > preferredWidth)
                            { // still too much, only show symbol
                                symbolValue = null;
                                symbolName += "...";
                                valueWidth = 0;
                            }
                        }
                    }

                    // Only two paddings are counted here. When the value was dropped, valueWidth
                    // is 0 and only the symbol with its edges must fit.
                    if (2 * padding + fontMetrics.stringWidth(symbolName) + valueWidth > preferredWidth)
                    { // still too much symbol, truncate it
                        symbolName = GuiUtil.truncateTextWithEllipsis(g2, symbolName, properties.font, preferredWidth, padding);

                        if (symbolName.endsWith("....")) // avoid a doubled ellipsis
                        {
                            symbolName = sym + "...";
                        }
                    }
                }

                // now draw if necessary
                g2.drawString(symbolName, padding, fontHeight);

                // Null only when the value was dropped above.
                if (symbolValue != null)
                {
                    // Right-aligned, e.g. width 60 and value width 20 draw at x = 60 - 20 - 2 =
                    // 38.
                    g2.drawString(symbolValue, preferredWidth - fontMetrics.stringWidth(symbolValue) - padding, fontHeight);
                }
            }
        }
    }

    /**
     * Holds no per-cell state of its own; it relies on getTableCellRendererComponent having stored
     * the row and column just before painting.
     */
    final static class CellBorder implements Border
    {
        private HotListCellRenderer renderer;

        CellBorder(HotListCellRenderer renderer)
        {
            this.renderer = renderer;
        }

        public Insets getBorderInsets(Component c)
        {
            return insets;
        }

        public boolean isBorderOpaque()
        {
            return false;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            g.setColor(renderer.properties.gridColor);

            // The model's fixed grid counts are used, not the number of items, so the last grid
            // column and row get no right or bottom line even when their cells are empty.
            if (renderer.properties.showGrid && renderer.column != renderer.model.getColumnCount() - 1)
            {
                g.drawLine(width - 1, 0, width - 1, height - 1);
            }

            if (renderer.properties.showGrid && renderer.row != renderer.model.getRowCount() - 1)
            {
                g.drawLine(0, height - 1, width - 1, height - 1);
            }
        }
    }
}
