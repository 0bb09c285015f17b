package com.lanvofen.jmaf.util;

import java.util.StringTokenizer;

/**
 * Not immutable
 */
public final class DateTimeParser
{

    /**
     * Templates come from format. Parsed fields stay 0 until set.
     */
    private DateTimeFormat format;
    private int day = 0;
    private int month = 0;
    private int year = 0;
    private int hour = 0;
    private int minute = 0;
    private int second = 0;

    private DateTimeParser (DateTimeFormat format)
    {
        this.format = format;
    }

    public final static class DateFormatException
            extends Exception
    {
        public DateFormatException ()
        {
            super("Date format is invalid.");
        }

        public DateFormatException (String description)
        {
            super("Date format is invalid : " + description + ".");
        }
    }

    public final static class TimeFormatException
            extends Exception
    {
        public TimeFormatException ()
        {
            super("Time format is invalid.");
        }

        public TimeFormatException (String description)
        {
            super("Time format is invalid : " + description + ".");
        }
    }

    /**
     * Constructs the datetime object using the date and time strings representation, and the specified
     * datetime format
     */
    public static DateTime parse (
            final String dateString,
            final String timeString,
            DateTimeFormat format
    )
            throws DateFormatException, TimeFormatException
    {
        // initialize class variables
        DateTimeParser dtp = new DateTimeParser(format);
        String dfstring = format.getDateTemplate();

        // '.' wins over '-', and '/' is the fallback. "DD.MM.YYYY" splits on '.'.
        String separator = "/";
        if (dfstring.indexOf('.') != -1) {
            separator = ".";
        } else if (dfstring.indexOf('-') != -1) {
            separator = "-";
        }

        // now extract date and time individually
        // 1.) Extract the individual formats
        StringTokenizer st1 = new StringTokenizer(dfstring, separator);
        String dformat[] = new String[st1.countTokens()];
        for (int i = 0; st1.hasMoreTokens(); i++) {
            dformat[i] = st1.nextToken();
        }

        // 2.) Extract the date and time strings
        StringTokenizer st2 = new StringTokenizer(dateString, separator);
        int numFields = st2.countTokens();
        // The input may have fewer fields than the template but at least two. Fields are matched
        // by position from the left, so "3/15" against "MM/DD/YY" omits the year.
        if (numFields < 2 || numFields > dformat.length) {
            throw new DateFormatException();
        }

        // 3.) Extract the individual date properties
        int date = 0;
        int field = 0;
        while (st2.hasMoreTokens()) {
            try {
                // Every field must be an integer, even one whose template token is not MM, DD, YY
                // or YYYY. Such a value is parsed and then ignored.
                date = Integer.parseInt(st2.nextToken());
            } catch (Exception e) {
                throw new DateFormatException();
            }

            if (dformat[field].equalsIgnoreCase("MM")) {
                if (date <= 0 || date > 12) {
                    throw new DateFormatException();
                }
                dtp.month = date;
            } else if (dformat[field].equalsIgnoreCase("DD")) {
                if (date <= 0 || date > 31) {
                    throw new DateFormatException();
                }
                dtp.day = date;
            } else if (dformat[field].equalsIgnoreCase("YY") || dformat[field].equalsIgnoreCase("YYYY")) {
                dtp.year = date;
                if (dformat[field].equalsIgnoreCase("YY")) {
                    // Two-digit years pivot at 50: "50" gives 2050, "51" gives 1951.
                    if (dtp.year <= 50)
                    {
                        dtp.year += 2000;
                    } else {
                        dtp.year += 1900;
                    }
                }
                // Accepted years run from 1951 to 2050, four-digit input included.
                if (dtp.year <= 1950 || dtp.year > 2050) {
                    throw new DateFormatException();
                }
            }
            ++field;
        }

        // Use the current year if the year is missing
        if (dtp.year == 0) {
            // A missing year takes the current year in GMT.
            dtp.year = DateTime.getCurrentUTCTime().getYear();
        }

        // 4.) Check for validity of number of days in given month
        if (dtp.day > DateTime.getMonthLengthsFor(dtp.year)[dtp.month])
        {
            throw new DateFormatException();
        }

        // Extract the time and populate the time properties
        dtp.parseTime(timeString);

        // and now return TIME
        DateTime t = new DateTime(dtp.year, dtp.month, dtp.day, dtp.hour, dtp.minute, dtp.second);

        return t;
    }

    /**
     * Parses the time string according to the format's time template
     * and sets the hour, minute and second.
     */
    private void parseTime (final String timeString) throws TimeFormatException
    {
        // now extract time individually
        // 1.) Extract the individual formats
        String timeFormatString = format.getTimeTemplate();

        boolean isAM = false;
        boolean isPM = false;

        if (timeFormatString.endsWith("AM") || timeFormatString.endsWith("PM")) {
            // Drops the marker and the one character before it. "HH:MM AM" becomes "HH:MM".
            timeFormatString = timeFormatString.substring(0, timeFormatString.length() - 3);
        }

        String timeString_ = timeString;

        // Check if there is a AM or PM flag
        if (timeString_.endsWith("AM") || timeString_.endsWith("am") ||
            timeString_.endsWith("PM") || timeString_.endsWith("pm")) {
            if (timeString_.endsWith("PM") || timeString_.endsWith("pm")) {
                isPM = true;
            } else {
                isAM = true;
            }
            // The input's marker and any spaces before it are removed, so "3:45 PM" and "3:45PM" leave "3:45".
            timeString_ = timeString_.substring(0, timeString_.length() - 2).trim();
        }

        StringTokenizer st1 = new StringTokenizer(timeFormatString, ":");
        String tformat[] = new String[st1.countTokens()];

        for (int i = 0; st1.hasMoreTokens(); i++) {
            tformat[i] = st1.nextToken();
        }

        // 2.) Extract the time
        StringTokenizer st2 = new StringTokenizer(timeString_, ":");
        int numFields = st2.countTokens();
        if (numFields < 2 || numFields > tformat.length) {
            throw new TimeFormatException();
        }

        // 3.) Extract the individual components
        int time = 0;
        int i = 0;
        while (st2.hasMoreTokens()) {
            try {
                time = Integer.parseInt(st2.nextToken());
            } catch (Exception e) {
                throw new TimeFormatException();
            }

            if (tformat[i].equalsIgnoreCase("HH")) {
                if (time < 0 || time > 23) {
                    throw new TimeFormatException();
                }
                // Tag on AM or PM is present
                if (isAM || isPM) {
                    // With a marker present, the hour must be 1 to 12, on top of the 0 to 23
                    // check.
                    if (time <= 0 || time > 12) {
                        throw new TimeFormatException();
                    }
                }

                this.hour = time;
                // 12 PM is noon, 12 AM is midnight
                if (isPM && this.hour != 12) {
                    this.hour += 12;
                }
                if (isAM && this.hour == 12) {
                    this.hour = 0;
                }
            } else if (tformat[i].equalsIgnoreCase("MM")) {
                if (time < 0 || time > 60) {
                    throw new TimeFormatException();
                }
                this.minute = time;
            } else if (tformat[i].equalsIgnoreCase("SS")) {
                if (time < 0 || time > 60) {
                    throw new TimeFormatException();
                }
                this.second = time;
            }
            ++i;
        }
    }
}
