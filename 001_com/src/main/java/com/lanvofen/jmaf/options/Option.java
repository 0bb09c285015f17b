/*
 * Holds one option contract as immutable public fields: the underlying symbol, the expiration day,
 * the strike price and an integer type. It can be built from typed values or from strings. In the
 * string form, the type and strike are parsed as numbers and the expiration text becomes a
 * DateTime through parseExpiration.
 */
package com.lanvofen.jmaf.options;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Option
{
  public final String symbol;
  public final DateTime expiration;
  public final double strikePrice;
  public final int type;

  public Option(String symbol,
                DateTime expiration,
                double strikePrice,
                int type)
  {
    this.symbol = symbol;
    this.expiration = expiration;
    this.strikePrice = strikePrice;
    this.type = type;
  }

  /**
   * The type is parsed with Integer.parseInt and the strike with Double.parseDouble, so
   * non-numeric text throws NumberFormatException before any field is set.
   */
  public Option(String type,
                String strikePrice,
                String name, // is not used
                String symbol,
                String expiration)

  {
    this.type = Integer.parseInt(type);
    this.strikePrice = Double.parseDouble(strikePrice);
    this.symbol = symbol;
    this.expiration = parseExpiration(expiration);
  }

  private static DateTime parseExpiration(String date)
  {
    Date parsedDate = null;
    try {
      // Expects month/day/year with a four-digit year; a new formatter is made on each call, so no
      // formatter state is shared between calls.
      DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
      parsedDate = format.parse(date);
    } catch (ParseException e) {
      Debug.logUnwrapped(e);
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(parsedDate);

    // Calendar months count from 0, so 1 is added: a March expiration gives MONTH 2 and is stored
    // as month 3. The time of day is dropped.
    return new DateTime(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DATE));
  }

  @Override
  public final String toString()
  {
    return "Option{" +
           "symbol='" + symbol + '\'' +
           ", expiration=" + expiration +
           ", strikePrice=" + strikePrice +
           ", type=" + type +
           '}';
  }
}
