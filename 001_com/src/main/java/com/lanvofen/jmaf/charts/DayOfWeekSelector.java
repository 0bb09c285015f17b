/*
 * Labels time-axis marks with localized weekday names, taken once per selector from the language
 * keys common.weekday.0 through common.weekday.6. A range matches when its start and end fall on
 * different whole-day counts of getTotalMilliseconds. getWeekday must return 0 to 6, because it
 * indexes the label array directly.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.i18n.LanguageManager;

final class DayOfWeekSelector extends ImportantTimeSelector
{
   private static LanguageManager languageManager = LanguageManager.getInstance();

   private String[] weekdayLabels;
   private ImportantTimeSelector innerSelector;

   DayOfWeekSelector(ImportantTimeSelector innerSelector)
   {
      this.innerSelector = innerSelector;
      weekdayLabels = new String[7];

      for (int i = 0; i < 7; i++)
      {
         weekdayLabels[i] = languageManager.getText("common.weekday." + i);
      }
   }

   @Override
   final boolean matchesRange(DateTime start, DateTime end)
   {
      // 86,400,000 milliseconds per day; any two instants within the same day count give false.
      long mmins = start.getTotalMilliseconds()/(60*60*24*1000);
      long mmine = end.getTotalMilliseconds()/(60*60*24*1000);

      return mmins != mmine;
   }

   @Override
   final ImportantTimeSelector getInnerSelector()
   {
      return innerSelector;
   }

   @Override
   final String formatLabel(DateTime t)
   {
      int weekday = t.getWeekday();
      return weekdayLabels[weekday];
   }
}
