/*
 * Background worker of a FilteredTimeSalesProvider. Each pass takes the next run of unprocessed
 * historical tics from the wrapped model as a FilteredBlock, advances the owner's
 * historicalProcessed and percentDone, and queues the block to be merged on the Swing thread. A
 * run is 5000 tics, or 5001 when a pair straddles the boundary. The stopped and cancelled flags
 * are read both by the loop and by the merger. The merger is what ends filtering and clears the
 * owner's thread reference.
 */
package com.lanvofen.jmaf.timesales;

import javax.swing.SwingUtilities;

/**
 * Filters historical tics in chunks of 5000 and hands each block to the event thread. It ends when
 * cancelled, caught up, or there are no listeners.
 */
final class FilteringThread extends Thread {

	/**
	 * Set by the loop once every historical tic known at that moment is covered; the merger then
	 * treats the thread as finished.
	 */
	boolean stopped = false;
	/**
	 * Checked by the loop and by every pending merger; once it is true, no further block is built
	 * or appended.
	 */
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
				// When no tics arrived since the last pass, the thread stops without posting
				// anything more.
				if (newHistoricalCount == owner.historicalProcessed) {
					stopped = true;
					break;
				}
				FilteredTimeSalesProvider.FilteredBlock block;
				// With 12000 tics and none processed, the passes take 0 to 5000 and 5000 to 10000,
				// then the else branch takes the last 2000.
				if (newHistoricalCount - owner.historicalProcessed > 5000) {
					// More than 5000 tics remain here, so endIndex is below the count and reading
					// getHistoricalData(endIndex) stays in range.
					int endIndex = owner.historicalProcessed + 5000;
					// keep both tics of a pair within the same block
					if (owner.wrappedModel.getHistoricalData(endIndex - 1)
							.getSequenceNumber() == owner.wrappedModel
							.getHistoricalData(endIndex)
							.getSequenceNumber())
						endIndex++;

					block = new FilteredTimeSalesProvider.FilteredBlock(owner, owner.historicalProcessed, endIndex);
					owner.historicalProcessed = endIndex;
					// The count is read again, so tics that arrived during this pass keep the
					// thread running.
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
					SwingUtilities.invokeLater(new HistoricalTicsMerger(this, block));
			}
		} while (true);
	}

	/**
	 * Runs on the Swing event thread. Blocks from a cancelled thread are dropped, and the last block
	 * also ends filtering.
	 */
	static final class HistoricalTicsMerger implements Runnable {

		public final void run() {
			if (thread.cancelled)
				return;
			thread.owner.appendBlock(block);
			if (thread.stopped) {
				thread.owner.filtering = false;
				thread.owner.filteringThread = null;
			}
			// Listeners are told after every merged block, so the view updates while filtering
			// proceeds.
			thread.owner.notifyListeners(0);
		}

		private FilteringThread thread;
		private FilteredTimeSalesProvider.FilteredBlock block;

		HistoricalTicsMerger(FilteringThread aThread,
				FilteredTimeSalesProvider.FilteredBlock aBlock) {
			thread = aThread;
			block = aBlock;
		}
	}
}
