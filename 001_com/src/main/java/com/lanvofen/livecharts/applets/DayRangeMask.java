/*
 * Opens a symbol lookup when run as a command, and packs weekdays 0 to 6 into a seven-bit mask.
 * Its helpers build the bit for one day or for a range of days, and test a time's weekday against
 * a mask.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;

public class DayRangeMask implements Command
{
  private MonsoonApplet applet;
  
  DayRangeMask(MonsoonApplet applet)
  {
    this.applet = applet;
  }
  
  public final void execute()
  {
    this.applet.symbolLookup(this.applet, "", 1, true, false);
  }
  
  public static int getDayAsBits(int day)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(day >= 0 && day < 7);
    }
    // Day 3 gives 8, bit 3.
    return 1 << day % 7;
  }
  
  public static int dayRangeBits(int firstDay, int lastDay)
  {
    if (Debug.parametersChecked) {
      Debug.requireTrue(firstDay >= 0 && firstDay < 7);
      Debug.requireTrue(lastDay >= 0 && lastDay < 7);
    }
    int bits = 0;
    // a range wrapping past the end of the week continues into the next one
    int end = firstDay <= lastDay ? lastDay : lastDay + 7;
    // Example: firstDay 5 and lastDay 1 give end 8, so days 5, 6, 0 and 1 are set, which is 99.
    // Equal days set a single bit.
    for (int day = firstDay; day <= end; day++) {
      bits |= 1 << day % 7;
    }
    return bits;
  }
  
  public static boolean isDayInBits(ConstDateTime time, int dayBits)
  {
    int day = time.getWeekday();
    if (Debug.parametersChecked) {
      Debug.requireTrue(day >= 0 && day < 7);
      // A mask under 128 uses only the seven day bits.
      Debug.requireTrue(dayBits >= 0 && dayBits < 128);
    }
    // The shift binds tighter than &, so this tests bit day of dayBits.
    return (1 << day & dayBits) != 0;
  }
  
  private DayRangeMask() {}
}
