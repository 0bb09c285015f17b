/*
 * Renders the strike column of the option chain table. An OptionPair cell shows its strike price;
 * in draggable mode, a "##" call symbol marks an expiration header row, which shows its date
 * instead. In other modes the strike and expiration are joined into one text, and plain Double
 * values get two decimals. Colours follow the table properties: a white, black and light-gray
 * scheme when printing with print-friendly colours, and the quote table's up, down and grid
 * colours on screen.
 */
package com.lanvofen.livecharts.newoptions;

import com.lanvofen.jmaf.options.OptionPair;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.newquotes.QuoteTableProperties;
import com.lanvofen.livecharts.print.table.PrinterFriendlyTable;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A cell renderer for the option chain strike column.
 */
public final class StrikeTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * Pattern "0.00" always shows two decimals, for example 12.5 as 12.50.
     */
    private static final DecimalFormat priceFormat;

    static {
        priceFormat = new DecimalFormat("0.00");
    }

    private QuoteTableProperties tableProperties;
    /**
     * Two-digit-year date format for the expiration text in strike cells.
     */
    private final DateTimeFormat dateFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");

    public StrikeTableCellRenderer(QuoteTableProperties tableProperties) {
        this.tableProperties = tableProperties;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        boolean expirationCell = false;

        if (value instanceof OptionPair) {
            OptionPair pair = (OptionPair) value;
            if (tableProperties.draggable) {
                if ("##".equals(pair.getCallSymbol())) {
                    value = dateFormat.formatDate(pair.getExpiration());
                    expirationCell = true;
                } else {
                    value = pair.getStrikePrice();
                }
            } else {
                // Joins the strike's Double text, three spaces and the date, so a 45.0 strike
                // shows as 45.0 followed by the formatted expiration.
                value = pair.getStrikePrice() + "   " + dateFormat.formatDate(pair.getExpiration());
            }
        } else if (value instanceof Double)
            value = priceFormat.format(value);

        // The superclass sets the text and its default colours first; the font and colours chosen
        // below are applied afterwards and override them.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Assumes the renderer is installed only on a PrinterFriendlyTable; any other table fails
        // this cast.
        PrinterFriendlyTable t = (PrinterFriendlyTable) table;
        boolean rotating = t.isPrinting() && t.isUsePrintFriendlyColors();

        Color background, foreground;
        Font font = tableProperties.plainFont;
        if (rotating) {
            background = PrintUtils.white;
            foreground = PrintUtils.black;
            if (tableProperties.showGridLines) {
                // Rows are shaded in bands of columnBorderWidth rows, with odd bands shaded. With
                // a width of 3, rows 3 to 5 are shaded and rows 0 to 2 are not; a width of 0 or
                // less counts as 1, giving alternate rows.
                if (!isSelected && ((row / (tableProperties.columnBorderWidth > 0 ? tableProperties.columnBorderWidth : 1)) % 2 == 1)) {
                    background = PrintUtils.lightGray235;
                }
            }
            if (expirationCell)
                font = tableProperties.italicFont;
        } else {
            if (expirationCell) {
                background = tableProperties.gridColor;
                foreground = tableProperties.summaryTextColor;
                font = tableProperties.italicFont;
            } else {
                background = GuiUtil.blendColors(tableProperties.background, tableProperties.upBackground);
                foreground = tableProperties.upText;
            }
            if (tableProperties.showGridLines) {
                if (!isSelected && ((row / (tableProperties.columnBorderWidth > 0 ? tableProperties.columnBorderWidth : 1)) % 2 == 1))
                    background = tableProperties.downBackground;
            }
            // On screen, selection is blended over whatever background was chosen, stripe or
            // expiration colour included. When printing, selection only keeps the row from being
            // striped.
            if (isSelected)
                background = GuiUtil.blendColors(background, tableProperties.totalsTextColor);
        }
        setFont(font);
        setBackground(background);
        setForeground(foreground);

        return this;
    }
}
