package com.lanvofen.livecharts.webfeed.parser;

import com.lanvofen.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Provides functionality to parse date/time strings.
 * <p>
 * Date formats can be set programmatically.
 */
public class DateParser {
    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(DateParser.class);
    /**
     * Array of supported date formats.
     */
    private static String[] dateFormats = new String[]{
        "yyyy-MM-dd'T'kk:mm:ss'Z'",
        "yyyy-MM-dd'T'kk:mm:ssz",
        "yyyy-MM-dd'T'kk:mm:ss",
        "EEE, d MMM yy kk:mm:ss z",
        "EEE, d MMM, yy kk:mm:ss z",
        "EEE, d MMM yyyy kk:mm:ss z",
        "EEE MMM  d kk:mm:ss zzz yyyy",
        "EEE, dd MMMM yyyy kk:mm:ss",
        "yyyy-MM-dd kk:mm:ss.0",
        "-yy-MM",
        "-yyMM",
        "yy-MM-dd",
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy-D",
        "-yyMM",
        "yyyyMMdd",
        "yyMMdd",
        "yyyy",
        "yyD",
        "EEE, dd MMM yyyy kk:mm"
    };
    /**
     * Defines the english locale to be used for parsing dates.
     */
    private static final Locale englishLocale = Locale.ENGLISH;

    /**
     * Parses the given string that contains the date.
     * <p>
     * The configured date formats are tried in order, first with the English locale
     * and then, if the default locale is not English, with the default locale.
     *
     * @return <code>Date</code> instance of resolved date, or the current date if <code>strDate</code> is empty or cannot be parsed.
     * @param strDate String containing the date.
     */
    public static Date parse(final String strDate) {

        // A null or blank string yields the current time, never null.
        if (strDate == null  || strDate.trim().length() == 0) {
            LOGGER.info("Date string is empty! Using current date.");
            return new Date(); }

        String data = strDate;
        Date rv = null;
        boolean done = false;
        // The array must hold at least one pattern, because the first one is used to build the
        // formatter.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormats[0], englishLocale);
        // Patterns without a zone are read as GMT in this pass.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // An offset such as +02:00 becomes GMT+02:00 so the z pattern can read it. A trailing
        // single-letter zone plus T, such as " PT", becomes " PST".
        data = data.replaceAll("([-+]\\d\\d:\\d\\d)", "GMT$1").replaceAll(" ([ACEMP])T$", " $1ST");

        // Order matters: parse accepts a matching prefix and ignores trailing text, so longer
        // patterns must come before shorter ones such as "yyyy".
        for (String dateFormat1 : dateFormats) {
            try {
                simpleDateFormat.applyPattern(dateFormat1);
                rv = simpleDateFormat.parse(data);
                done = true;
                break;
            } catch (Exception e) {
                // try the next format
            }
        }
        // The second pass runs only when the default language is not English. It uses the default
        // locale and the default time zone, not GMT.
        if (!done && !Locale.getDefault().getLanguage().equals(englishLocale.getLanguage())) {
            SimpleDateFormat simpleDateFormatLocale = new SimpleDateFormat();
            for (String dateFormat : dateFormats) {
                try { simpleDateFormatLocale.applyPattern(dateFormat);
                      rv = simpleDateFormatLocale.parse(data);
                      done = true;
                      break;
                } catch (Exception e) {
                    // try the next format
                }
            }
        }
        // An unrecognised string is logged and replaced by the current time instead of failing.
        if (!done) {
            LOGGER.warn("Date \"" + strDate + "\" is not recognized! Using current date.");
            rv = new Date();
        }
        return rv;
    }

    /**
     * Sets the configured date formats.
     *
     * @param dateFormatsProp An array of the date formats to set.
     */
    public static void setDateFormats(String[] dateFormatsProp) {
        // Replaces the patterns for all later calls; the array is used as given, not copied.
        dateFormats = dateFormatsProp;
    }
}
