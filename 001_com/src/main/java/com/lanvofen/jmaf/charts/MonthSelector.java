/*
 * Picks month boundaries on a time axis whose month number is a multiple of the given interval,
 * and labels them with month names loaded from the language manager.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.i18n.LanguageManager;

final class MonthSelector extends ImportantTimeSelector
{

	MonthSelector(ImportantTimeSelector importanttimeselector, int i, boolean flag)
	{
		// The interval must be between 1 and 12; zero would make the modulo in matchesRange throw.
		if(Debug.assertsEnabled)
			Debug.assertTrue(i > 0 && i <= 12);
		innerSelector = importanttimeselector;
		monthInterval = i;
		repeats = flag;
		monthNames = new String[12];
		for(int j = 0; j < 12; j++)
			monthNames[j] = languageManager.getText("common.month." + j);

	}

	/**
	 * True when the two dates fall in different months (or years) and the second date's month
	 * divides by the interval. With an interval of 3, going from month 5 to month 6 gives 6 % 3 ==
	 * 0, so true; going from month 6 to month 7 gives false.
	 */
	final boolean matchesRange(DateTime datetime, DateTime datetime1)
	{
		int i = datetime1.getMonth();
		boolean flag;
		if(datetime.getYear() != datetime1.getYear() || datetime.getMonth() != i)
			flag = (i % monthInterval) == 0;
		else
			flag = false;
		return flag;
	}

	final ImportantTimeSelector getInnerSelector()
	{
		return innerSelector;
	}

	final String formatLabel(DateTime datetime)
	{
		// getMonth runs from 1 to 12 here, so it is shifted down to index the names loaded under
		// keys ending 0 to 11.
		return monthNames[datetime.getMonth() - 1];
	}

	final boolean isLeaf()
	{
		return repeats;
	}

	private ImportantTimeSelector innerSelector;
	private int monthInterval;
	private String monthNames[];
	private static LanguageManager languageManager = LanguageManager.getInstance();
	private boolean repeats;
}
