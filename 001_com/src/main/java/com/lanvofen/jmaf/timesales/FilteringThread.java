package com.lanvofen.jmaf.timesales;

import javax.swing.SwingUtilities;

/**
 * Filters historical tics in chunks of 5000 and hands each block to the event thread. It ends when
 * cancelled, caught up, or there are no listeners.
 */
final class FilteringThread extends Thread {

	boolean stopped = false;
	boolean cancelled = false;

	final FilteredTimeSalesProvider owner;

	FilteringThread(FilteredTimeSalesProvider provider) {
		this.owner = provider;
	}

	@Override
	public final void run() {
		do {
			if (stopped)
				break;
			synchronized (owner.listeners) {
				// historicalProcessed keeps its place, so a later applyFilter continues from
				// there.
				if (owner.listeners.isEmpty()) {
					owner.filtering = Boolean.valueOf(false);
					break;
				}
			}
			synchronized (owner.filtering) {
				if (cancelled)
					break;
				// Example: 10000 processed of 40000 gives 25.
				int newHistoricalCount = owner.wrappedModel.getHistoricalCount();
				if (newHistoricalCount > 0)
					owner.percentDone = (owner.historicalProcessed * 100)
							/ newHistoricalCount;
				if (newHistoricalCount == owner.historicalProcessed) {
					stopped = true;
					break;
				}
				FilteredTimeSalesProvider.FilteredBlock block;
				if (newHistoricalCount - owner.historicalProcessed > 5000) {
					int endIndex = owner.historicalProcessed + 5000;
					// keep both tics of a pair within the same block
					if (owner.wrappedModel.getHistoricalData(endIndex - 1)
							.getSequenceNumber() == owner.wrappedModel
							.getHistoricalData(endIndex)
							.getSequenceNumber())
						endIndex++;

					block = new FilteredTimeSalesProvider.FilteredBlock(owner, owner.historicalProcessed, endIndex);
					owner.historicalProcessed = endIndex;
					if (endIndex == owner.wrappedModel.getHistoricalCount())
						stopped = true;
				} else {
					block = new FilteredTimeSalesProvider.FilteredBlock(owner, owner.historicalProcessed, newHistoricalCount);
					owner.historicalProcessed = newHistoricalCount;
					if (newHistoricalCount == owner.wrappedModel.getHistoricalCount())
						stopped = true;
				}
				// An empty last block is still posted so the event thread can clear the filtering
				// state.
				if (block.size > 0 || stopped)
					SwingUtilities.invokeLater(new FilteredTimeSalesProvider$FilteringThread$HistoricalTicsMerger(this, block));
			}
		} while (true);
	}
}
