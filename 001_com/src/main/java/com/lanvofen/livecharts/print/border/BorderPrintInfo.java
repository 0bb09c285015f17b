/*
 * Collects the header content that BorderAroundPrintable draws: an optional centred title, a list
 * of TextRow lines and the spacing between them. It also measures the height those lines need at a
 * given width. Text always goes onto the last row, so a caller builds a line with addRow followed
 * by addText calls, or uses addKeyValues for one labelled line per pair.
 */
package com.lanvofen.livecharts.print.border;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class BorderPrintInfo {

    private static final LanguageManager languageManager = LanguageManager.getInstance();
    public static final Color footerBackground = Color.WHITE;
    public static final Color textColor = Color.BLACK;
    private static Font headerTitleFont = new Font("Arial", Font.PLAIN, 14);
    public static final Font labelFont = new Font("Arial", Font.BOLD, 10);
    public static final Font bodyFont = new Font("Arial", Font.PLAIN, 10);
    private static final Text emptyText = null;
    private Text headerTitle = null;
    private List headerBodyRows = new ArrayList();
    private int headerTitleBodyGap = 10;
    private int headerRowsGap = 1;
    private String printTime;

    public BorderPrintInfo() {
        // printTime is still null during construction, so every instance starts with a row at
        // index 0. That row holds the localized print-time label in bold and the current time in
        // the body font.
        if (printTime == null) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss, MM/dd/yyyy");
            printTime = df.format(new Date());
            TextRow tr = new TextRow();
            tr.addText(languageManager.getText("print.printtime").concat(": "), labelFont, textColor);
            tr.addText(printTime, bodyFont, textColor);
            headerBodyRows.add(0, tr);
        }
    }

    public final int getHeaderTitleBodySpace() {
        // No gap is counted without a title, so the header height leaves no space below an absent
        // title.
        return headerTitle != null ? headerTitleBodyGap : 0;
    }

    public final int getHeaderRowsSpace() {
        return headerRowsGap;
    }

    public final Text getHeaderTitle() {
        return headerTitle;
    }

    public final BorderPrintInfo setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle != null ? new Text(headerTitle, BorderPrintInfo.headerTitleFont, BorderPrintInfo.textColor) : null;
        return this;
    }

    public final List getHeaderBodyRows() {
        return headerBodyRows;
    }

    public final BorderPrintInfo addRow() {
        headerBodyRows.add(new TextRow());
        return this;
    }

    public final BorderPrintInfo addPlainText(String text) {
        return addText(text, bodyFont, textColor);
    }

    public final BorderPrintInfo addText(String text, Font font, Color color) {
        // After construction the list already holds the print-time row, so text added before any
        // addRow call lands on that row.
        if (headerBodyRows.isEmpty()) {
            addRow();
        }
        ((TextRow) headerBodyRows.get(headerBodyRows.size() - 1)).addText(text, font, color);
        return this;
    }

    public final int measureHeight(Graphics g, int bodyWidth) {
        int headerHeight = 0;
        for (Iterator ri = headerBodyRows.iterator(); ri.hasNext();) {
            TextRow nextRow = (TextRow) ri.next();
            int rowHeight = nextRow.measureHeight(g);
            headerHeight += rowHeight + headerRowsGap;
            int x = 0;
            for (Iterator ti = nextRow.getTexts().iterator(); ti.hasNext();) {
                Text nextText = (Text) ti.next();
                int textWidth = g.getFontMetrics(nextText.getFont()).stringWidth(nextText.getValue());
                // A text that would pass bodyWidth starts a new line and adds another row height
                // plus gap, the same rule the drawing code uses.
                if (x + textWidth > bodyWidth) {
                    x = 0;
                    headerHeight += rowHeight + headerRowsGap;
                }
                x += textWidth;
            }
        }
        // The gap after the last line is dropped. For example, two unwrapped rows 13 high with a
        // gap of 1 give 14 + 14 - 1 = 27.
        return headerHeight != 0 ? headerHeight - headerRowsGap : 0;
    }

    public final BorderPrintInfo addKeyValues(String[] keys, String[] values) {
        Font labelFont = BorderPrintInfo.labelFont;
        Font textFont = BorderPrintInfo.bodyFont;
        Color textColor = BorderPrintInfo.textColor;
        Color labelColor = BorderPrintInfo.textColor;

        // Keys and values are paired by index, so arrays of different lengths are rejected.
        if (keys.length != values.length) {
            throw new IllegalArgumentException("Different number of keys and values!");
        }

        for (int i = 0; i < keys.length; i++) {
            // A pair whose value CommonUtils.isEmpty reports as empty is skipped entirely, label
            // included.
            if (!CommonUtils.isEmpty((Object) values[i])) {
                addRow();
                String label = keys[i];
                // A label already ending in a colon (ignoring surrounding spaces) only gets a
                // trailing space; any other label gets ": ", so both "Name" and "Name:" print as
                // "Name: ".
                label = label.trim().endsWith(":") ? label + " " : label + ": ";
                addText(label, labelFont, labelColor);
                addText(values[i], textFont, textColor);
            }
        }

        return this;
    }
}
