/*
 * Shows date strings as "dd MMM yyyy" text. Accepted inputs are yyyyMMdd model strings and several
 * typed forms. The static getDateFromView is also used by DateCellEditor for parsing. All formats
 * are static fields assigned in the constructor, so every new instance replaces them for all
 * users, and they are null until the first instance is made.
 */
package org.raltatix.renderers;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

import org.raltatix.core.ColumnRenderer;

public class DateCellRenderer implements ColumnRenderer {
    public static SimpleDateFormat viewFormat_;
    private static SimpleDateFormat ddMMMyyFormat_;
    private static SimpleDateFormat slashDateFormat_;
    private static SimpleDateFormat hyphenDateFormat_;
    public static SimpleDateFormat modelFormat_;

    private JLabel renderer_;

    public DateCellRenderer() {
        // This format and the model format stay lenient; the three two-digit-year formats below
        // are strict.
        viewFormat_ = new SimpleDateFormat("dd MMM yyyy");

        ddMMMyyFormat_ = new SimpleDateFormat("dd MMM yy");
        // Two-digit years fall within the 100 years starting 1 January 1980. For example, "85"
        // gives 1985, and "05" gives 2005.
        ddMMMyyFormat_.set2DigitYearStart(new Date(80, 0, 1));
        ddMMMyyFormat_.setLenient(false);

        slashDateFormat_ = new SimpleDateFormat("dd/MM/yy");
        // As with the "dd MMM yy" format, "05/03/85" parses as 5 March 1985.
        slashDateFormat_.set2DigitYearStart(new Date(80, 0, 1));
        slashDateFormat_.setLenient(false);

        hyphenDateFormat_ = new SimpleDateFormat("dd-MM-yy");
        hyphenDateFormat_.set2DigitYearStart(new Date(80, 0, 1));
        hyphenDateFormat_.setLenient(false);

        modelFormat_ = new SimpleDateFormat("yyyyMMdd");

        renderer_ = new JLabel();
        renderer_.setOpaque(true);
    }

    public JLabel render(String value) {
        // The label is shared across cells, so its background is reset on each call.
        renderer_.setBackground(Color.WHITE);
        String displayText = null;
        Date date = getDateFromView(value);
        if (date == null) {
            // INVALID_TOKEN is the marker text inherited from ColumnRenderer.
            displayText = INVALID_TOKEN;
        } else {
            try {
                displayText = viewFormat_.format(date);
            } catch (IllegalArgumentException iae) {
                displayText = INVALID_TOKEN;
            }
        }
        renderer_.setText(displayText);
        return renderer_;
    }

    /**
     * The formats are tried in a fixed order, and the first success wins. "30-10-70" matches the
     * hyphen form first. "19701030" fails that and then matches yyyyMMdd. Returns null if no
     * format parses.
     */
    public static Date getDateFromView(String view) {
        Date date = null;
        try {
            date = hyphenDateFormat_.parse(view);
        } catch (ParseException pae) {
            try {
                date = modelFormat_.parse(view);
            } catch (ParseException e) {
                try {
                    date = slashDateFormat_.parse(view);
                } catch (ParseException pe) {
                    try {
                        date = ddMMMyyFormat_.parse(view);
                    } catch (ParseException pe1) {
                        return null;
                    }
                }
            }
        }
        return date;
    }
}
