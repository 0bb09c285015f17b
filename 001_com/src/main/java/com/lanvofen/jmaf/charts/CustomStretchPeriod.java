/*
 * Holds a fixed first and last time and converts them to and from text. appendDate writes one time
 * as MM.dd.yyyy with an optional HH:mm, and parse2 reads two such times joined by '-'.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.ConstDateTime;

import java.text.DecimalFormat;

/**
 * A {@link StretchPeriod} between two arbitrary dates.
 */
final class CustomStretchPeriod extends StretchPeriod
{

ConstDateTime firstTime;
ConstDateTime lastTime;

CustomStretchPeriod(ConstDateTime arg_firstTime, ConstDateTime arg_lastTime)
{
  firstTime = arg_firstTime;
  lastTime = arg_lastTime;
}

/**
 * The period is not intraday only when both ends fall exactly on midnight; a time of day on either
 * end makes it intraday.
 */
final boolean isIntraday()
{
  if
  (
    firstTime.getHour() == 0
    &&
    firstTime.getMinute() == 0
    &&
    lastTime.getHour() == 0
    &&
    lastTime.getMinute() == 0
  )
    return false;
  else
    return true;
}

final ConstDateTime getFirstTime()
{
  return firstTime;
}

final ConstDateTime getLastTime()
{
  return lastTime;
}

static CustomStretchPeriod parse2(String arg_str)
{
  int i;
  String startStr, endStr;
  // Splits at the first '-'; if there is none, substring(0, -1) throws
  // StringIndexOutOfBoundsException.
  i = arg_str.indexOf('-');
  startStr = arg_str.substring(0, i);
  endStr = arg_str.substring(i+1);
  return new CustomStretchPeriod
  (
    parseDateTime(startStr),
    parseDateTime(endStr)
  );
}

static void appendDate
(
  StringBuffer arg_sb,
  ConstDateTime arg_dateTime
)
{
  // Month, day, hour and minute are padded to two digits; the year is written unpadded.
  DecimalFormat f = new DecimalFormat("00");
  arg_sb.append(f.format(arg_dateTime.getMonth()));
  arg_sb.append(".");
  arg_sb.append(f.format(arg_dateTime.getDay()));
  arg_sb.append(".");
  arg_sb.append(arg_dateTime.getYear());
  // Midnight is left out, and parseDateTime reads a missing time back as 00:00, so the round trip
  // keeps the value.
  if(arg_dateTime.getHour() != 0 || arg_dateTime.getMinute() != 0)
  {
    arg_sb.append(" ");
    arg_sb.append(f.format(arg_dateTime.getHour()));
    arg_sb.append(":");
    arg_sb.append(f.format(arg_dateTime.getMinute()));
  }
}

// Parses "MM.dd.yyyy" with an optional " HH:mm"; the time of day
// defaults to 00:00 if this string includes no time

private static ConstDateTime parseDateTime(String arg_str)
{
  String timeStr, dateStr;
  int i, hour = 0, minute = 0;
  // A space separates the date from the time, and Integer.parseInt throws NumberFormatException on
  // any part that is not a number.
  i = arg_str.indexOf(" ");
  if(i != -1)
  {
    timeStr = arg_str.substring(i+1);
    dateStr = arg_str.substring(0, i);
    i = timeStr.indexOf(":");
    hour = Integer.parseInt(timeStr.substring(0, i));
    minute = Integer.parseInt(timeStr.substring(i+1));
  }
  else
    dateStr = arg_str;
  String daystr;
  int slash1, slash2;
  slash1 = dateStr.indexOf(".");
  int month = Integer.parseInt(dateStr.substring(0, slash1));
  daystr = dateStr.substring(slash1 + 1);
  slash2 = daystr.indexOf(".");
  int day = Integer.parseInt(daystr.substring(0, slash2));
  int year = Integer.parseInt(daystr.substring(slash2 + 1));
  // The arguments run year, month, day, hour, minute, and seconds are always zero.
  return new ConstDateTime
  (
    year,
    month,
    day,
    hour, minute, 0
  );
}

}
