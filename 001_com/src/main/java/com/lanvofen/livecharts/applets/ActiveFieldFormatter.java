/*
 * Turns an ActiveRecord field into display text. formatFieldFully is the central dispatcher. It
 * compares the field against StandardActiveFields constants by identity and either routes it to a
 * specialised formatter or builds the text itself, as for price status suffixes, size suffixes,
 * profit and loss, and bid/ask pairs. Any other field is formatted by its value type. formatField
 * and formatFieldWithName are thin wrappers that fix most of its twelve arguments, diffSuffix
 * shortens the ask in the bid/ask pair, and getDisplayDateTime picks and zone-shifts a time field.
 * The instance side is a Command whose execute opens the alerts log.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.blackscholes.BlackScholesModel;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.DateTimeFormatter;
import com.lanvofen.jmaf.tuple.DoubleFormatter;
import com.lanvofen.jmaf.tuple.PercentValueFormatter;
import com.lanvofen.jmaf.tuple.PositionSharesFormatter;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.tuple.StandardAnalyticsField;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.RString;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.newquotes.alerts.AlertsLogFrame;
import com.lanvofen.livecharts.stripcalculator.StripCalculatorPad.FixedFormatter;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Every formatting method is static and needs no instance; an instance only serves as the Command
 * that shows the alerts log.
 */
public class ActiveFieldFormatter implements Command
{
  /**
   * Set only by the package-private constructor. The public no-argument constructor leaves it
   * null, and execute hands it to AlertsLogFrame.show2 either way.
   */
  private MonsoonApplet applet;

  /**
   * Package-private, so only code in this package can give the command an applet.
   */
  ActiveFieldFormatter(MonsoonApplet applet)
  {
    this.applet = applet;
  }

  public final void execute()
  {
    // final, so a subclass cannot change what the command does.
    AlertsLogFrame.show2(applet);
  }

  public ActiveFieldFormatter()
  {
  }

  /**
   * Maps a field to its display text. The symbol is formatted as an instrument name, and when both
   * quotes are present the display name is preferred.
   */
  public static String formatField(ActiveRecord tuple, ActiveField field,
               FormatDefinition format, boolean includeFlags)
  {
    // The symbol field is formatted as an instrument name
    if (field == StandardActiveFields.SYMBOL)
    {
      boolean preferSymbol = hasBothQuotes(tuple);
      // The cast requires the SYMBOL value to be a String or null.
      String value = (String)tuple.readField(field);
      // The raw symbol serves as both the short and the long name.
      ErgonomicName erg = new SimpleErgonomicName(value, value, 0);
      // The caller's format and includeFlags are dropped for the symbol. Only the built name and
      // preferSymbol reach DisplayNameFormatter, with expandField, longName and neverSuffix all
      // false.
      return formatFieldFully(tuple, field, erg, null, false,
              preferSymbol, false, false, false, 0, null, true);
    }
    // Every other field goes through with no name, preferSymbol false, zoneMode 0, a null tzOffset
    // and includeSuffix true, so date fields formatted here always use zone mode 0.
    return formatFieldFully(tuple, field, null, format, includeFlags, false, false, false, false,
      0, null, true);
  }

  /**
   * Passes the caller's hasBoth in the expandField position, computes preferSymbol from the record
   * and fixes neverSuffix to true. No format, flags or zone offset are given.
   */
  public static String formatFieldWithName(ActiveRecord tuple, ActiveField field,
               ErgonomicName name, boolean hasBoth, boolean expandField, boolean neverSuffix)
  {
    return formatFieldFully(tuple, field, name, null, false,
            hasBothQuotes(tuple), hasBoth, false, true, 0, null, true);
  }

  // Format a field with additional options to control symbol name, expand description, etc.
  public static String formatFieldFully(
    ActiveRecord tuple, ActiveField field, ErgonomicName name,
    FormatDefinition format, boolean includeFlags, boolean preferSymbol,
    boolean expandField, boolean longName, boolean neverSuffix, int zoneMode, TimeZoneOffset tzOffset,
    boolean includeSuffix)
  {
    // Price fields, optionally followed by status flag suffixes
    if(field == StandardActiveFields.LAST_PRICE || field == StandardActiveFields.ASK_PRICE ||
      field == StandardActiveFields.BID_PRICE || field == StandardActiveFields.OPEN_PRICE  ||
      field == StandardActiveFields.HIGH_PRICE ||field == StandardActiveFields.LOW_PRICE ||
      field == StandardActiveFields.CLOSE_PRICE||
      field == StandardActiveFields.PREVIOUS_CLOSE_PRICE ||
      field == StandardActiveFields.YEAR_HIGH_PRICE || field == StandardActiveFields.YEAR_LOW_PRICE ||
      field == StandardActiveFields.LIMIT_UP_PRICE || field == StandardActiveFields.LIMIT_DOWN_PRICE ||
       field == StandardActiveFields.SETTLEMENT_PRICE)
    {
      // Without includeFlags the price goes to the four-argument GenericFieldFormatter call and
      // the status is never read.
      if(includeFlags)
       {
         // Only three status bits set suffix letters here: isClear adds 'c', isHalt adds 's', and
         // bit 1 adds 'f'.
         int status = (tuple.readIntField(StandardActiveFields.STATUS));
         boolean isClear = ((status & 0x400) != 0);
         boolean isHalt = ((status & 2) != 0);
          // The value is formatted once, with the status. Everything after this only decides
          // whether and which suffix is appended.
          String value = GenericFieldFormatter.formatField(tuple, field, format, status, includeSuffix);

          // An empty price stays empty with no suffix, unless it is a clear last or settlement
          // price or a halted settlement price; those get the suffix.
          if ("".equals(value) && ((field != StandardActiveFields.LAST_PRICE && field != StandardActiveFields.SETTLEMENT_PRICE) || !isClear) && (field != StandardActiveFields.SETTLEMENT_PRICE || !isHalt))
            value = "";
          else
          {
            // Every non-empty result gets a space even when no flag letter follows, so "101.5"
            // becomes "101.5 " or "101.5 f".
            String suffix = " ";
            // LAST and SETTLEMENT take at most one letter, checked in the order c, s, f. A clear
            // status hides both halt and bit 1, so status 0x403 on a non-empty settlement price
            // gives " c".
            if (field == StandardActiveFields.LAST_PRICE || field == StandardActiveFields.SETTLEMENT_PRICE)
            {
              if (isClear)
              {
                // A clear price with no value becomes a lone space rather than " c".
                if (!"".equals(value))
                  suffix += 'c';
              }
              else if ((field == StandardActiveFields.SETTLEMENT_PRICE) && isHalt)
                suffix += 's';
              else if ((status & 1) != 0)
                suffix += 'f';
            }
            // ASK and BID test bit 1 on their own, so status 1 turns a bid of "99.5" into "99.5
            // f". OPEN, HIGH and the other prices only ever get the space.
            if (((field == StandardActiveFields.ASK_PRICE) || (field == StandardActiveFields.BID_PRICE)) && ((status & 1) != 0))
              suffix += 'f';
            value = value + suffix;
          }
         return value;
      }
      else
        return GenericFieldFormatter.formatField(tuple, field, format, includeSuffix);
    }
    else if (field == StandardActiveFields.SYMBOL)
      return DisplayNameFormatter.getDisplayName(tuple, name, preferSymbol, expandField, longName, neverSuffix);
    else if (field == StandardActiveFields.BID_SIZE || field == StandardActiveFields.ASK_SIZE)
    {
      String value = IntegerFieldFormatter.formatIntField(tuple, field);
      String suffix = "";
      // For example, status 0x100 with formatted sizes "500" and "700" gives "500" for BID_SIZE
      // and "700e" for ASK_SIZE.
      int status = tuple.readIntField(StandardActiveFields.STATUS);
      // Adds "e" to a non-empty size when the side's status bit (0x100 for bid, 0x200 for ask) is
      // not set.
      if (!"".equals(value))
        if ((field == StandardActiveFields.BID_SIZE && (status & 0x100) == 0) || (field == StandardActiveFields.ASK_SIZE && (status & 0x200) == 0))
          suffix = "e";
      return value + suffix;
    }
    else if (field == StandardActiveFields.NET_CHANGE || field == StandardActiveFields.SETTLEMENT_NET_CHANGE)
      return SignedValueFormatter.formatSignedValue(tuple, field, format, includeSuffix);
    else if (field == StandardActiveFields.PERCENT_CHANGE ||
      field == StandardActiveFields.OPEN_PERCENT_CHANGE ||
      field == StandardActiveFields.HIGH_PERCENT_CHANGE ||
      field == StandardActiveFields.LOW_PERCENT_CHANGE ||
      field == StandardActiveFields.WEEK_PERCENT_CHANGE ||
      field == StandardActiveFields.MONTH_PERCENT_CHANGE ||
      field == StandardActiveFields.YEAR_PERCENT_CHANGE ||
      field == StandardActiveFields.SETTLEMENT_PERCENT_CHANGE)
      return PercentValueFormatter.formatPercent(tuple, field, true);
    else if (field == StandardActiveFields.ASK_QUOTE)
      return ChartPanel.AnnotationInfo.getIntervalCode(tuple, name);
    else if (field == StandardActiveFields.VOLUME ||
             field == StandardActiveFields.TOTAL_VOLUME)
      return FixedFormatter.formatFixed(tuple, field, 0);
    else if (field == StandardActiveFields.AVERAGE_VOLUME)
      return FixedFormatter.formatFixed(tuple, field, 2);
    else if (field == StandardActiveFields.DESCRIPTION)
    {
      // DESCRIPTION is read from DESCRIPTION_TEXT, and a missing value gives "".
      Object text = tuple.readField(StandardActiveFields.DESCRIPTION_TEXT);
      if (text != null)
        return (String)text;
      return "";
    }
    else if (field == StandardActiveFields.POSITION_SHARES)
      return PositionSharesFormatter.formatShares(tuple, field);
    else if (field == StandardActiveFields.POSITION_VALUE ||
             field == StandardActiveFields.PROFIT_LOSS ||
             field == StandardActiveFields.OPEN_PROFIT_LOSS ||
             field == StandardActiveFields.CLOSED_PROFIT_LOSS)
    {
      // NaN and infinite sums give "". Anything not above zero, including zero, is put in
      // parentheses, so -1234.5 becomes "($1,234.5)".
      double sum = tuple.readDoubleField(field);
      if (Double.isNaN(sum) || Double.isInfinite(sum))
        return "";
      // Groups by thousands and keeps up to four decimals, so 1234567.12345 becomes
      // "1,234,567.1234".
      String sumStr = new DecimalFormat(",##0.####").format(Math.abs(sum));
      // The sign comes from sum and the digits from Math.abs(sum). So 0.0 and -0.0 both give
      // "($0)", and 1234.5 gives "$1,234.5".
      if (sum > 0)
        return '$' + sumStr;
      return "($" + sumStr + ')';
    }
    else if (field == StandardActiveFields.AVERAGE_COST)
      return FixedFormatter.formatFixed(tuple, field, 4);
    else if(field == StandardActiveFields.PRICE_EARNINGS_RATIO)
      return DoubleFormatter.format(tuple, field);
    else if (field == StandardActiveFields.DIVIDEND ||
             field == StandardActiveFields.EARNINGS_PER_SHARE)
    {
      // Fixed decimals differ by field: two here, three plus "%" for DIVIDEND_YIELD, four for
      // AVERAGE_COST. VOLUME and TOTAL_VOLUME use FixedFormatter with 0, and AVERAGE_VOLUME with
      // 2.
      return DoubleFormatter.formatWithDecimals(tuple, field, 2);
    }
    else if (field == StandardActiveFields.DIVIDEND_YIELD)
    {
      String s = DoubleFormatter.formatWithDecimals(tuple, field, 3);
      // The percent sign is only added to a non-empty result.
      s += (!CommonUtils.isEmpty(s) ? "%" : "");
      return s;
    }
    else if (field == StandardActiveFields.LAST_AND_CHANGE)
      return GenericFieldFormatter.formatField(tuple, StandardActiveFields.LAST_PRICE, format, includeSuffix) + " " +
             SignedValueFormatter.formatSignedValue(tuple, StandardActiveFields.NET_CHANGE, format, includeSuffix);
    else if (field instanceof StandardAnalyticsField)
    {
      // A field without its own model uses the default one. The casts below require the model to
      // be a BlackScholesModel.
      OpinionInfoListener model = ((StandardAnalyticsField)field).getAnalyticsModel();
      if (model == null)
        model = BlackScholesModel.getDefaultModel();
      // VEGA and RHO, and likewise GAMMA, DELTA, THETA and THEORETICAL_PRICE, use
      // GenericFieldFormatter when the model shows greeks in tics and four decimals otherwise. The
      // two volatilities choose between percent form and four decimals by isVolatilityInPercent.
      if ((field == StandardActiveFields.VEGA) ||
          (field == StandardActiveFields.RHO))
        return ((BlackScholesModel)model).isGreeksDisplayedInTics() ? GenericFieldFormatter.formatField(tuple, field, format, includeSuffix) : DoubleFormatter.formatWithDecimals(tuple, field, 4);
      else if (field == StandardActiveFields.IMPLIED_VOLATILITY ||
               field == StandardActiveFields.HISTORICAL_VOLATILITY)
        return ((BlackScholesModel)model).isVolatilityInPercent() ? PercentValueFormatter.formatPercent(tuple, field, false) : DoubleFormatter.formatWithDecimals(tuple, field, 4);
      else if ((field == StandardActiveFields.GAMMA) ||
               (field == StandardActiveFields.DELTA) ||
               (field == StandardActiveFields.THETA) ||
               (field == StandardActiveFields.THEORETICAL_PRICE))
        return ((BlackScholesModel)model).isGreeksDisplayedInTics() ? GenericFieldFormatter.formatField(tuple, field, format, includeSuffix) : DoubleFormatter.formatWithDecimals(tuple, field, 4);
      // Analytics fields not named above get generic formatting whatever the model's settings.
      return GenericFieldFormatter.formatField(tuple, field, format, includeSuffix);
    }
    else if (field == StandardActiveFields.BID_ASK)
    {
      // This branch needs a non-null format. Both sides are formatted before the NaN checks, and a
      // missing side is shown as "**".
      double bid = tuple.readDoubleField(StandardActiveFields.BID_PRICE);
      // The NaN tests below are made on these doubles, not on the formatted text.
      double ask = tuple.readDoubleField(StandardActiveFields.ASK_PRICE);
      String bidStr = format.formatValue(bid, true, includeSuffix);
      String askStr = format.formatValue(ask, true, includeSuffix);
      if (Double.isNaN(bid) && Double.isNaN(ask))
        return "";
      if (Double.isNaN(bid))
        return "**/" + askStr;
      if (Double.isNaN(ask))
        return bidStr + "/**";
      // Equal bid and ask are shown as "/=".
      if (bidStr.equals(askStr))
        return "/=";
      // The ask is cut to its changed tail, so 1234.50 and 1234.75 give "1234.50/75".
      return bidStr + '/' + diffSuffix(bidStr, askStr);
    }
    // Fields with no specific case above are formatted by value type, and an unknown type gives
    // "".
    Class fieldType = field.getType();
    // Types are matched by exact Class identity, so a subclass of a listed type, or a primitive
    // class, falls through to the final "".
    if (fieldType == Price.class)
      return GenericFieldFormatter.formatField(tuple, field, format, includeSuffix);
    else if (fieldType == Integer.class)
      return IntegerFieldFormatter.formatIntField(tuple, field);
    else if (fieldType == Boolean.class)
    {
      // The field must hold a non-null Boolean.
      boolean value = ((Boolean)tuple.readField(field)).booleanValue();
      return value ? "<YES>" : "(no)";
    }
    else if (fieldType == Long.class)
    {
      Long i = (Long)tuple.readField(field);
      // A missing value is tested as Integer.MIN_VALUE widened to long, and a value that either
      // TradeIndicators check flags gives "".
      long likeNumber = i != null ? i.longValue() :
                        Integer.MIN_VALUE;
      return TradeIndicators.isUnboundLong(likeNumber) ||
             TradeIndicators.isClearLong(likeNumber) ? "" : String.valueOf(i);
    }
    else if (fieldType == Double.class)
      return DoubleFormatter.format(tuple, field);
    else if (fieldType == String.class)
    {
      String str = (String)tuple.readField(field);
      // A missing String or RString value gives "" rather than null, so the result can be appended
      // directly.
      return str != null ? str : "";
    }
    else if (fieldType == RString.class)
    {
      RString r = (RString)tuple.readField(field);
      if (r == null)
        return "";
      return r.toString();
    }
    else if (fieldType == DateTime.class)
    {
      // zoneMode and tzOffset are used by formatFieldFully only here, passed on unchanged.
      return DateTimeFormatter.formatDateTime(tuple, field, zoneMode, tzOffset);
    }
    else if (fieldType == StatusFlags.class)
    {
      Object val = tuple.readField(field);
      if(val == null)
        return "";
      else
        return tuple.readField(field).toString();
    }
    else
      return "";
  }

  /**
   * Returns the part of str2 that differs from str1, widened back until it holds at least two
   * digits. Strings of different length give all of str2. For "99.98" and "99.99" the difference
   * starts at index 4 with one digit, so the result backs up one place to "99".
   */
  public static String diffSuffix(String str1, String str2)
  {
    int len = str1.length();
    // Characters are compared position by position, which is why any length mismatch returns str2
    // whole.
    if (str2.length() != len)
      return str2;
    int diffStart = 0;
    // diffStart ends at the first differing index, or at len for equal strings, which leaves an
    // empty tail before the widening.
    while (diffStart < len && str1.charAt(diffStart) == str2.charAt(diffStart))
      ++diffStart;
    int digits = 0;
    for (int ii = diffStart; ii < len; ++ii)
      if (Character.isDigit(str2.charAt(ii)))
        ++digits;
    // Non-digits are taken in without being counted. So "12.9" and "12.8" differ at index 3, back
    // up past the point and give "2.8". The loop stops at 0, so a string with fewer than two
    // digits comes back whole.
    while (diffStart > 0 && digits < 2)
    {
      --diffStart;
      if (Character.isDigit(str2.charAt(diffStart)))
        ++digits;
    }
    return str2.substring(diffStart);
  }

  public static boolean hasBothQuotes(ActiveRecord tuple)
  {
    // Only presence is tested; the quote values themselves are not examined.
    boolean ask = tuple.readField(StandardActiveFields.ASK_QUOTE) != null;
    boolean bid = tuple.readField(StandardActiveFields.BID_QUOTE) != null;
    return (ask && bid);
  }

  /**
   * Returns null for fields without variable precision and for missing, NaN, infinite or
   * Integer.MIN_VALUE values.
   */
  public static String formatNumber(ActiveRecord tuple, ActiveField field)
  {
    if (!StandardActiveFields.isVariablePrecision(field))
      return null;
    Object numObj = tuple.readField(field);
    // A missing value returns null here, not the "" that formatFieldFully gives.
    if (numObj == null)
      return null;
    // A value of any type other than Double, Integer or Long stays 0.0.
    double fieldValue = 0.0;
    if (numObj instanceof Double)
      fieldValue = ((Double)numObj).doubleValue();
    else if (numObj instanceof Integer)
      fieldValue = ((Integer)numObj).doubleValue();
    else if (numObj instanceof Long)
      fieldValue = ((Long)numObj).doubleValue();
    // The Integer.MIN_VALUE test is made on the double, so a Long or Double equal to -2147483648
    // also counts as missing.
    if (Double.isNaN(fieldValue) || Double.isInfinite(fieldValue) || fieldValue == Integer.MIN_VALUE)
      return null;
    return FormatDefinition.formatAbbreviated(fieldValue);
  }

  /**
   * Returns null only for LAST_TRADE_TIME on instrument type 6. Every other call returns a newly
   * created DateTime, never the record's own object.
   */
  public static Object getDisplayDateTime(ActiveRecord tuple, ActiveField field, int zoneMode, TimeZoneOffset tzOffset) 
  {
    // dateField starts as the requested field and is swapped only for LAST_UPDATE_TIME.
    ActiveField dateField = field;
    // For instrument type 6, LAST_UPDATE_TIME reads LAST_TRADE_TIME and a direct LAST_TRADE_TIME
    // request returns null. Other types read LAST_QUOTE_TIME.
    int type = tuple.readIntField(StandardActiveFields.INSTRUMENT_TYPE);
    if (field == StandardActiveFields.LAST_UPDATE_TIME)
    {
      if (type == 6)
        dateField = StandardActiveFields.LAST_TRADE_TIME;
      else
        dateField = StandardActiveFields.LAST_QUOTE_TIME;
    }
    else if (field == StandardActiveFields.LAST_TRADE_TIME && type == 6)
      return null;
    // The cast requires the chosen field to hold a DateTime or null.
    DateTime dt = (DateTime)tuple.readField(dateField);
    // A missing or zero time returns a new DateTime untouched.
    DateTime value = new DateTime();
    if (dt != null && !TradeIndicators.isZeroTime(dt))
    {
      // In the test below, additionally provided fields keep their stored time, except
      // PROVIDED_TIME, which is shifted like ordinary times. LAST_UPDATE_TIME on type 6 also stays
      // unshifted, because it reads LAST_TRADE_TIME, which is on the list.
      value.setTo(dt);
      // Fields other than the listed ones are shifted to local or gateway time
      if (!((dateField == StandardActiveFields.LAST_TRADE_TIME) || (dateField == StandardActiveFields.EXPIRATION_DATE) || (dateField == StandardActiveFields.FIRST_NOTICE_DATE) ||
            (dateField == StandardActiveFields.FIRST_DELIVERY_DATE) || (dateField == StandardActiveFields.LAST_DELIVERY_DATE) || (dateField == StandardActiveFields.SETTLEMENT_DATE) ||
            (dateField == StandardActiveFields.DIVIDEND_DATE) || (dateField == StandardActiveFields.EX_DIVIDEND_DATE) ||
            (dateField == StandardActiveFields.EARNINGS_DATE) ||
            ((dateField instanceof StandardAdditionalyProvidedActiveField) && field != StandardActiveFields.PROVIDED_TIME)))
      {
        // Mode 0 adds the current local zone and DST offsets, taken at the present moment and not
        // at the value's own date. Mode 1 needs tzOffset, and -300 minutes shifts by -18,000,000
        // ms. Other modes leave the value as stored.
        if(zoneMode == 0)
          value.setTo(value.getTotalMilliseconds() + Calendar.getInstance().get(Calendar.ZONE_OFFSET) +
                      Calendar.getInstance().get(Calendar.DST_OFFSET));
        else if(zoneMode == 1)
          value.setTo(value.getTotalMilliseconds() + tzOffset.getOffsetFromUTCInMinutes()*60*1000);
      }
    }
    return value;
  }
}
