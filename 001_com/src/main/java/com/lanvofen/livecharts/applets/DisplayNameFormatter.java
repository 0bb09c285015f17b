/*
 * Opens the logging frame when run as a command, and builds the label shown for an instrument
 * record. getDisplayName picks the long or the short name and may swap in the record's
 * DISPLAY_NAME. It can rewrite a futures-style code of a month letter plus year digits into a
 * month name and year, and it marks delayed records at the end. Any step of the rewrite that fails
 * falls back through the labelled block to the display name or to the name unchanged.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.apptools.logging.LoggingFrame;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DisplayNameFormatter implements Command
{
  private MonsoonApplet applet;

  DisplayNameFormatter(MonsoonApplet applet)
  {
    this.applet = applet;
  }

  public final void execute()
  {
    LoggingFrame.open(applet);
  }

  DisplayNameFormatter()
  {
  }

  public static String getDisplayName(ActiveRecord tuple, ErgonomicName nameObj,
         boolean longName, boolean expandField, boolean preferSymbol,
         boolean neverSuffix)
  {
    // An empty DISPLAY_NAME counts as absent.
    String displayName = null;
    // DISPLAY_NAME is read only when preferSymbol is set; otherwise displayName stays null and is
    // never substituted.
    if (preferSymbol)
      if ((displayName = (String)tuple.readField(StandardActiveFields.DISPLAY_NAME)) != null &&
          displayName.length() <= 0)
        displayName = null;
    int dt = tuple.readIntField(StandardActiveFields.INSTRUMENT_TYPE);
    // Types 11 and 14 are treated alike throughout: they take the long name by default and are
    // never rewritten.
    boolean option = dt == 11 || dt == 14;
    // The long name is used when neverSuffix is set, or for types 11 and 14 unless longName is
    // set.
    String name = (neverSuffix || option && !longName) ?
                  nameObj.getLongName() : nameObj.getShortName();
    // Types 11 and 14, or a call without expandField, skip the rewrite and only prefer the display
    // name when one exists.
    if (option || !expandField)
    {
      if (displayName != null)
        name = displayName;
    }
    else
    {
      // Turn a trailing futures month letter and year digits into a month name and year
      if (name == null)
        name = "";
      // A dash suffix is cut off and appended again, so "CLZ25-X" becomes "CL DEC 25-X". Any
      // failed step falls back to the display name or the name as it is.
      int ii = name.length()-1;
      int prefixLen = 0;
      expand:
      {
        if (ii < 0)
        {
          name = displayName != null ? displayName : "";
          break expand;
        }
        String dashValue = null;
        // A name ending in a digit goes straight to the year scan; otherwise the exchange and a
        // dash suffix are checked first.
        if (!Character.isDigit(name.charAt(ii)))
        {
          // FX instruments are not expanded
          dashValue = (String) tuple.readField(StandardActiveFields.EXCHANGE);
          if(dashValue != null && !"".equals(dashValue) && "FX".equals(dashValue))
          {
            name = displayName != null ? displayName : name;
            break expand;
          }
          // A suffix after the last dash is kept and appended
          ii = name.lastIndexOf("-")-1;
          // ii now points at the character before the last dash; with no dash it is -2, so the
          // whole name is used and the digit check below falls back.
          if (ii <= 0)
            ii = name.length()-1;
          else
            dashValue = name.substring(ii+1);
          // The suffix keeps its dash: for "CLZ25-X" it is "-X", and ii and prefixLen are both 4.
          prefixLen = ii;
          if (ii <= 0 || !Character.isDigit(name.charAt(ii)))
          {
            name = displayName != null ? displayName : name;
            break expand;
          }
        }
        // Steps back over the year digits to the month letter; for "CLZ25", ii ends at 2, on 'Z'.
        while (ii >= 0 && Character.isDigit(name.charAt(ii)))
          ii--;
        // A letter is expected before the year digits. With Debug off, an all-digit name falls
        // back at ii < 0.
        if (Debug.enabled)
          Debug.assertTrue(ii > 0);
        if (ii < 0)
        {
          name = displayName != null ? displayName : name;
          break expand;
        }
        // c is the month letter. With a dash, the year is read only up to prefixLen, so "CLZ25-X"
        // gives "25".
        char c = name.charAt(ii);
        String month;
        switch (c)
        {
          case 'F':
            month = "JAN";
            break;
          case 'G':
            month = "FEB";
            break;
          case 'H':
            month = "MAR";
            break;
          case 'J':
            month = "APR";
            break;
          case 'K':
            month = "MAY";
            break;
          case 'M':
            month = "JUN";
            break;
          case 'N':
            month = "JUL";
            break;
          case 'Q':
            month = "AUG";
            break;
          case 'U':
            month = "SEP";
            break;
          case 'V':
            month = "OCT";
            break;
          case 'X':
            month = "NOV";
            break;
          case 'Z':
            month = "DEC";
            break;
          default:
            name = displayName != null ? displayName : name;
            break expand;
        }

        // The year runs from after the month letter to the end, or up to the dash.
        String year = prefixLen == 0 ? name.substring(ii+1) : name.substring(ii+1, prefixLen+1),
          index;
          // A single year digit gets the decade that keeps the year from lying in the past
          if(year.length() == 1)
          {
            // With a ones digit of 7 and tens digit of 2, a year digit of 5 becomes "35" and 8
            // becomes "28". A tens digit of 9 wraps to 0.
            int futureYear = Integer.parseInt(year);
            Calendar gc = new GregorianCalendar();
            int nextYear = gc.get(Calendar.YEAR);
            // For 2027 the ones digit is 7 and the tens digit is 2.
            int ones = (nextYear - ((nextYear / 10) * 10));
            int tens = (nextYear/10) - ((nextYear/100)*10);
            if (futureYear >= ones)
              index = String.valueOf(tens);
            else
            {
              if(tens == 9)
                index = String.valueOf(0);
              else
                index = String.valueOf(tens + 1);
            }
            year = index +year;
          }
          // A display name replaces the text before the month letter, and the month and year are
          // still appended to it.
          name = (displayName != null ? displayName : name.substring(0, ii).trim()) +
       ' ' + month + ' ' + year + (dashValue !=null ? dashValue : "");
      }
    }
    // Delayed records get " [minutes]", such as " [10]", or " [D]" when the delay is not positive.
    int status = tuple.readIntField(StandardActiveFields.DELAYED);
    if (status > 0)
    {
      int delay;
      if ((delay = tuple.readIntField(StandardActiveFields.DELAY_MINUTES)) > 0)
        name += " [" + delay + ']';
      else
        name += " [D]";
    }
    return name;
  }
}
