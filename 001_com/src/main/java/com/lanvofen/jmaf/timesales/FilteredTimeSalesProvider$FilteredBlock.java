package com.lanvofen.jmaf.timesales;

import com.lanvofen.util.SmallIntegerArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of filtered tic data. The block contains data from a range of
 * the historical tic data, processed by the filter.
 */
final class FilteredTimeSalesProvider$FilteredBlock
{

	/**
	 * True while ticData and mergedTicData are held. Once false, both are null and items are read
	 * from the wrapped model by the stored indexes.
	 */
	boolean active;
	/**
	 * The number of filtered items in this block
	 */
	int size;
	/**
	 * The corresponding block index for this block
	 */
	FilteredTimeSalesProvider$FilteredBlockIndex index;
	/**
	 * A list of indexes in the original historical tic data corresponding to tic data
	 * items in the standard filterd historical tic data list for this block
	 */
	List historicalIndexes;
	/**
	 * A list of standard historical tic data items filtered and contained within this block
	 */
	List ticData;
	/**
	 * A list of indexes in the original historical tic data corresponding to the first
	 * item in a mered pair in the filtered Long View tic data list for this block
	 */
	List pairFirstIndexes;
	/**
	 * A list of indexes in the original historical tic data corresponding to the second
	 * item in a mered pair in the filtered Long View tic data list for this block.
	 * Unlike the pairFirstIndexes list, the pairSecondIndexes list may contain the
	 * -1 value, indicating that a pair does not have a corresponding other tick
	 */
	List pairSecondIndexes;
	/**
	 * A list of historical tic data items matched as pairs and filtered
	 * for this block.
	 */
	List mergedTicData;

	private FilteredTimeSalesProvider owner;

	private FilteredTimeSalesProvider$FilteredBlock(FilteredTimeSalesProvider provider)
	{
		this.owner = provider;
		
		active = true;
		size = 0;
		index = null;
		historicalIndexes = new SmallIntegerArray();
		ticData = new ArrayList();
		pairFirstIndexes = new SmallIntegerArray();
		pairSecondIndexes = new SmallIntegerArray();
		mergedTicData = new ArrayList();
	}

	/**
	 * Filters the original historical range [aFrom, aTo) at once; owner.filter must be set.
	 */
	FilteredTimeSalesProvider$FilteredBlock(FilteredTimeSalesProvider provider, int aFrom, int aTo)
	{
		this.owner = provider;
		
		active = true;
		size = 0;
		index = null;
		historicalIndexes = new SmallIntegerArray();
		ticData = new ArrayList();
		pairFirstIndexes = new SmallIntegerArray();
		pairSecondIndexes = new SmallIntegerArray();
		mergedTicData = new ArrayList();
		open(aFrom, aTo);
	}

	/**
	 * Uses the same pairing rules as the real-time path in applyFilter. A type 2 tic stores its
	 * own index as both pair indexes; an unpaired tic gets -1 as its second.
	 */
	private void open(int aFrom, int aTo)
	{
		TimeSalesInfo pendingMergeTic = null;
		int pendingMergeHistoricalIndex = -1;
		for(int i = aFrom; i < aTo; i++)
		{
			TimeSalesInfo tic = owner.wrappedModel.getHistoricalData(i);
			if(owner.filter.accepts(tic, owner))
			{
				historicalIndexes.add(Integer.valueOf(i));
				ticData.add(tic);
				if(pendingMergeTic != null)
				{
					if(tic.getSequenceNumber() == pendingMergeTic.getSequenceNumber())
					{
						pairFirstIndexes.add(Integer.valueOf(pendingMergeHistoricalIndex));
						pairSecondIndexes.add(Integer.valueOf(i));
						mergedTicData.add(FilteredTimeSalesProvider.mergePair(pendingMergeTic, tic));
						pendingMergeTic = null;
						continue;
					} else
					{
						pairFirstIndexes.add(Integer.valueOf(pendingMergeHistoricalIndex));
						pairSecondIndexes.add(Integer.valueOf(-1));
						mergedTicData.add(FilteredTimeSalesProvider.mergePair(pendingMergeTic, null));
					}
				}
				if(tic.getTypeId() == 2)
				{
					pairFirstIndexes.add(Integer.valueOf(i));
					pairSecondIndexes.add(Integer.valueOf(i));
					mergedTicData.add(tic);
					pendingMergeTic = null;
				} else
				{
					pendingMergeTic = tic;
					pendingMergeHistoricalIndex = i;
				}
			}
		}
		if(pendingMergeTic != null)
		{
			pairFirstIndexes.add(Integer.valueOf(pendingMergeHistoricalIndex));
			pairSecondIndexes.add(Integer.valueOf(-1));
			mergedTicData.add(FilteredTimeSalesProvider.mergePair(pendingMergeTic, null));
		}

		// size counts accepted tics; the long view count is pairFirstIndexes.size().
		size = historicalIndexes.size();
	}
}
