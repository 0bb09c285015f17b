package com.lanvofen.jmaf.timesales;

/**
 * Runs on the Swing event thread. Blocks from a cancelled thread are dropped, and the last block
 * also ends filtering.
 */
final class FilteredTimeSalesProvider$FilteringThread$HistoricalTicsMerger implements Runnable {

	public final void run() {
		if (thread.cancelled)
			return;
		thread.owner.appendBlock(block);
		if (thread.stopped) {
			thread.owner.filtering = false;
			thread.owner.filteringThread = null;
		}
		thread.owner.notifyListeners(0);
	}

	private FilteringThread thread;
	private FilteredTimeSalesProvider.FilteredBlock block;

	FilteredTimeSalesProvider$FilteringThread$HistoricalTicsMerger(FilteringThread aThread,
			FilteredTimeSalesProvider.FilteredBlock aBlock) {
		thread = aThread;
		block = aBlock;
	}
}
