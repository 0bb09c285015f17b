/*
 * Handles period strings of the form "group/aggregation", such as "1Y/D" or "2D/15". The group
 * picks a stretch period, and the aggregation is D, W, M, TICK or a number of minutes. The fixed
 * periods are singletons compared by identity, and a group containing '-' is a custom date range.
 * isValidPeriod checks a string, normalizeString repairs one, and parse, getAggregation and
 * getNumericPart split one. getStartTime and getEndTime turn a period into a time window that ends
 * at or before a given maximum.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;

/**
 * Stretch period
 */
public class StretchPeriod {
  public static final StretchPeriod none = new StretchPeriod();

  /**
   * These are compared with == and reached only through parse, getLabel and the time methods.
   */
  private static StretchPeriod oneYear = new StretchPeriod();
  private static StretchPeriod twoYears = new StretchPeriod();
  private static StretchPeriod fiveYears = new StretchPeriod();
  private static StretchPeriod tenYears = new StretchPeriod();
  public static final StretchPeriod oneDayToday = new StretchPeriod();
  public static final StretchPeriod oneDayYesterday = new StretchPeriod();
  public static final StretchPeriod twoDays = new StretchPeriod();
  public static final StretchPeriod threeDays = new StretchPeriod();

  protected StretchPeriod() {
  }

  /**
   * Get the label for the period.
   *
   * @return The label.
   */
  public final String getLabel() {
    // Labels are matched by identity. A custom range is labeled as its first date, "-", then its
    // last date.
    if (this == none) return "";
    else if (this == oneYear) return "1Y";
    else if (this == twoYears) return "2Y";
    else if (this == fiveYears) return "5Y";
    else if (this == tenYears) return "10Y";
    else if (this == oneDayToday) return "1D(T)";
    else if (this == oneDayYesterday) return "1D(Y)";
    else if (this == twoDays) return "2D";
    else if (this == threeDays) return "3D";
    else if (this instanceof CustomStretchPeriod) {
      final CustomStretchPeriod s = (CustomStretchPeriod) this;
      final StringBuffer b = new StringBuffer();

      CustomStretchPeriod.appendDate(b, s.firstTime);
      b.append("-");
      CustomStretchPeriod.appendDate(b, s.lastTime);

      return b.toString();
    }
    else return "";
  }

  /**
   * Without '/', a plain minute count from 1 to 1440 is valid, and so are "tick", "d", "m" and
   * "w". So "60" passes, while "0", "1441" and a number too big for an int fail.
   */
  public static boolean isValidPeriod(String customPeriod) {
    customPeriod = customPeriod.toLowerCase();
    int index = customPeriod.indexOf('/');
    if (index == -1) {
      // tick, 1min, day, week, month
      if (customPeriod.matches("^\\d+") && !customPeriod.matches("^0+$")) {
        try {
          if (Integer.parseInt(customPeriod) <= 1440)
            return true;
          else
            return false;
        }
        catch (Exception e) {
          return false;
        }
      }
      else if (customPeriod.matches("^\\d+|tick|d|m|w$") && !customPeriod.matches("^0+$")) {
        return true;
      }
      else
        return false;
    }
    // no tick in this cases
    String sGroup = customPeriod.substring(0, index);
    String sPeriod = customPeriod.substring(index + 1);
    // 1Y and 2Y accept D, W or M, and 5Y and 10Y accept only W or M. The day groups 1D(T), 1D(Y),
    // 2D and 3D need a minute count from 1 to 1440.
    if ((sGroup.matches("^1y|2y$") && sPeriod.matches("^d|w|m$"))
        || (sGroup.matches("^5y|10y$") && sPeriod.matches("^w|m$")))
      return true;
    else if (sGroup.matches("^1d\\(t\\)|1d\\(y\\)|2d|3d$") && sPeriod.matches("^\\d+$")) {
      return CommonUtils.isValidMinutesOfDay(CommonUtils.toInt(sPeriod, -1), 1, 1440);
    }
    else if (sGroup.indexOf("-") != -1) {
      try {
        final CustomStretchPeriod period = CustomStretchPeriod.parse2(sGroup);
        if (!period.isIntraday() && sPeriod.matches("^d|w|m$"))
          return true;
        else if (!sPeriod.matches("^\\d+$"))
          return false;
        else
          return true;
      }
      catch (Exception xmm) {
        return false;
      }
    }
    else
      return false;
  }

  /**
   * Parse a period from the string.
   *
   * @param period The period string.
   * @return The period.
   */
  public static StretchPeriod parse(String period) {
    period = period.toLowerCase();

    final String sGroup;

    int index = period.indexOf('/');
    // Without '/', no stretch is chosen. For example, "2y/w" returns twoYears.
    if (index == -1) return none;

    sGroup = period.substring(0, index);
    final String sPeriod = sGroup.toUpperCase();

    if ("".equals(sPeriod)) return none;
    else if ("1Y".equalsIgnoreCase(sPeriod)) return oneYear;
    else if ("2Y".equalsIgnoreCase(sPeriod)) return twoYears;
    else if ("5Y".equalsIgnoreCase(sPeriod)) return fiveYears;
    else if ("10Y".equalsIgnoreCase(sPeriod)) return tenYears;
    else if ("1D(T)".equalsIgnoreCase(sPeriod)) return oneDayToday;
    else if ("1D(Y)".equalsIgnoreCase(sPeriod)) return oneDayYesterday;
    else if ("2D".equalsIgnoreCase(sPeriod)) return twoDays;
    else if ("3D".equalsIgnoreCase(sPeriod)) return threeDays;
    else {
      if (sPeriod.indexOf("-") != -1) {
        // Exceptions from parse2 are not caught here.
        return CustomStretchPeriod.parse2(sPeriod);
      }
      else {
        return none;
      }
    }
  }

  public static StretchPeriod custom(ConstDateTime dateTime1, ConstDateTime dateTime2) {
    return new CustomStretchPeriod(dateTime1, dateTime2);
  }

  public static Aggregation getAggregation(String value) {
    value = value.toLowerCase();

    final String aggregation;

    final int index = value.indexOf('/');
    if (index == -1) {
      aggregation = value.toUpperCase();
    }
    else {
      // Only the part after '/' names the aggregation, so "1y/d" passes "D" to Aggregation.parse.
      aggregation = value.substring(index + 1).toUpperCase();
    }

    return Aggregation.parse(aggregation);
  }

  public static String normalizeString(String value) {
    value = value.toLowerCase();

    final int index = value.indexOf('/');

    // A string without '/' keeps a valid token upper-cased, turns minute counts above 1440 into
    // "60" and turns anything else into "D". So "5000" becomes "60" and "x" becomes "D".
    if (index == -1) {
      if (value.toLowerCase().matches("^\\d+|tick|d|m|w$")  && !value.matches("^0+$")) {
        if (value.toLowerCase().matches("^\\d+")) {
          try {
            if (Integer.parseInt(value) > 1440)
              value = "60";
          }
          catch (Exception e) {
          }
        }
        return value.toUpperCase();
      } else
        return "D";

    }
    String sGroup = value.substring(0, index);
    String sPeriod = value.substring(index + 1);

    // Pairs that match the isValidPeriod rules are returned upper-cased. A day group's minute
    // count above 1440 becomes 60, and every other combination falls back to "1Y/D".
    if (sGroup.matches("^1y|2y$") && sPeriod.matches("^d|w|m$")) {
      return sGroup.toUpperCase() + "/" + sPeriod.toUpperCase();
    } else if (sGroup.matches("^5y|10y$") && sPeriod.matches("^w|m$")) {
      return sGroup.toUpperCase() + "/" + sPeriod.toUpperCase();
    } else if (sGroup.matches("^1d\\(t\\)|1d\\(y\\)|2d|3d$") && sPeriod.matches("^\\d+$")) {
      try {
        if (Integer.parseInt(sPeriod) > 1440)
          sPeriod = "60";
      }
      catch (Exception e) {
      }
      return sGroup.toUpperCase() + "/" + sPeriod.toUpperCase();
    } else if (sGroup.indexOf("-") != -1) {
      try {
        final CustomStretchPeriod period = CustomStretchPeriod.parse2(sGroup);
        if (!period.isIntraday() && sPeriod.matches("^d|w|m$")) {
          return sGroup.toUpperCase() + "/" + sPeriod.toUpperCase();
        }
        else {
          return (sPeriod.matches("^\\d+$")) ? sGroup.toUpperCase() + "/" + sPeriod.toUpperCase() : "1Y/D";
        }
      }
      catch (Exception e) {
        return "1Y/D";
      }
    }
    else {
      return "1Y/D";
    }
  }

  public static int getNumericPart(String v) {
    v = v.toLowerCase();

    int index = v.indexOf('/');
    // The fallback is 10 when the part is not an integer: "2d/15" gives 15 and "1y/d" gives 10.
    if (index == -1)
      return CommonUtils.toInt(v, 10);

    v = v.substring(index + 1);

    return CommonUtils.toInt(v, 10);
  }

  /**
   * Get the start time for the period.
   *
   * @param max       The maximum time.
   * @param period The periods.
   * @return The start time.
   */
  public static ConstDateTime getStartTime(final ConstDateTime max, final StretchPeriod period) {
    if (period instanceof CustomStretchPeriod) {
      // A custom range gives its own stored bounds, with no reference to max.
      return ((CustomStretchPeriod) period).getFirstTime();
    }

    final DateTime startTime = new DateTime();
    startTime.setTo(max);

    // year stays 0 for every period that is not in years, which skips the day clamp below.
    int year = 0;

    if (period == oneYear) year = startTime.getYear() - 1;
    else if (period == twoYears) year = startTime.getYear() - 2;
    else if (period == fiveYears) year = startTime.getYear() - 5;
    else if (period == StretchPeriod.tenYears) year = startTime.getYear() - 10;

    int day = startTime.getDay();
    if (year > 0
        && day > ConstDateTime.getMonthLengthsFor(year)[startTime.getMonth()]) {
      // The day is clamped to that month's length in the target year, so a day past the month's
      // end moves to its last day.
      day = ConstDateTime.getMonthLengthsFor(year)[startTime.getMonth()];
    }

    if (period == oneYear
        || period == twoYears
        || period == fiveYears
        || period == StretchPeriod.tenYears) {
      startTime.setDate2(year, startTime.getMonth(), day);
    }
    else if (period == oneDayToday) {
      startTime.subtractDays(1);
    }
    else if (period == oneDayYesterday
        || period == twoDays) {
      startTime.subtractDays(2);
    }
    else if (period == threeDays) {
      startTime.subtractDays(3);
    }

    return startTime;
  }

  /**
   * Get the end time for the period.
   *
   * @param max       The maximum time.
   * @param period The periods.
   * @return The end time.
   */
  public static ConstDateTime getEndTime(final ConstDateTime max, final StretchPeriod period) {
    if (period instanceof CustomStretchPeriod) {
      return ((CustomStretchPeriod) period).getLastTime();
    }

    final DateTime endTime = new DateTime();
    endTime.setTo(max);

    // Only 1D(Y) ends a day before max, so its window is the previous day. All other fixed periods
    // end at max.
    if (period == oneDayYesterday) {
      endTime.subtractDays(1);
    }

    return endTime;
  }
}
