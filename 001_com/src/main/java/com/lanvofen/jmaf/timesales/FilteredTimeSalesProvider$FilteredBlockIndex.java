package com.lanvofen.jmaf.timesales;

/**
 * startIndex/endIndex are original positions (end exclusive); the rest are filtered and long view
 * positions.
 */
final class FilteredTimeSalesProvider$FilteredBlockIndex
{

	int startIndex;
	int endIndex;
	int historicalStart;
	int historicalEnd;
	int longViewStart;
	int longViewEnd;

	FilteredTimeSalesProvider$FilteredBlockIndex(FilteredTimeSalesProvider provider)
	{
		
	}
}
