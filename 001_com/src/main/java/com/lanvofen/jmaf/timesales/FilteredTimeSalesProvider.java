/*
 * Presents a filtered view of another time and sales provider, registering itself as that
 * provider's listener and forwarding any call it does not filter. When the filter is null, every
 * query passes straight through to the wrapped model. With a filter, real-time ticks are filtered
 * incrementally into a plain list and a long-view list, in which accepted ticks sharing a sequence
 * number are merged into one entry. Historical ticks are filtered into blocks whose index objects
 * map filtered positions back to source positions, and a large backlog is handed to a background
 * thread. Blocks that are no longer active drop their cached ticks and rebuild items from the
 * wrapped model through the stored source indexes.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.marketcenter.TimeSalesData;
import com.lanvofen.util.SmallIntegerArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FilteredTimeSalesProvider implements TimeSalesListener, TimeSalesProvider {

    /**
     * Source of every tick; FilteredBlock.open reads historical ticks from it through its owner.
     */
    TimeSalesProvider wrappedModel;

    /**
     * Null puts the provider in pass-through mode, and each query tests this before touching any
     * filtered state.
     */
    ITimeSalesFilter filter;
    
    /**
     * Accepted real-time ticks in source order, used when long view is off.
     */
    private final List filteredRealTime;
    /**
     * Long-view real-time entries: merged pairs, unpaired ticks merged with null, and type-2 ticks
     * stored as they are.
     */
    private final List mergedRealTime;
    
    /**
     * Guarded by synchronizing on the list itself in notifyListeners, resetFiltering, addListener
     * and removeListener.
     */
    List listeners;
    
    /**
     * The number of real time tick infos from the wrapped model that has been processed
     * for filtered real time tick infos
     */
    private int realTimeProcessed;
    
    /**
     * The number of historical tick infos from the wrapped model that has been processed
     * for filtered historical tick infos
     */
    int historicalProcessed;
    
    /**
     * Whether re-filtering of the wrapped model has been scheduled.
     */
    private boolean refilterPending;
    /**
     * Whether background filtering is being performed
     */
    Boolean filtering;
    /**
     * The running background filter, if any; resetFiltering sets its cancelled flag and then drops
     * the reference.
     */
    FilteringThread filteringThread;
    
    int percentDone;
    
    /**
     * Whether to use long viewing mode, in which merged tic data pairs are treated
     * as one item
     */
    private boolean longView;
    
    /**
     * A list of filtered blocks representing tic data in the order
     * the data is requested, so that blocks that are being used most recently are at
     * the front of the list, and least recent at the end
     */
    private List recentBlocks;
    /**
     * Historical tic data blocks that are not actively used at the moment
     */
    private List archivedBlocks;
    
    /**
     * An ordered list of tic data block indexes, with block with the lowest starting
     * index at the front of the list
     */
    private List blockIndexes;
    
    /**
     * The current (last) historical tic data block
     */
    private FilteredBlock currentBlock;
    /**
     * The block index that corresponds to the current (last) historical tic data block
     */
    private FilteredBlockIndex currentBlockIndex;
    
    /**
     * Sum of accepted historical ticks over all appended blocks; it always equals historicalEnd of
     * the current block index.
     */
    private int filteredHistoricalCount;
    /**
     * Sum of long-view entries over all appended blocks, counted from pairFirstIndexes; it equals
     * longViewEnd of the current block index.
     */
    private int filteredLongViewCount;
    
    private boolean paused;
    /**
     * Real-time count of the wrapped model captured when pausing; while paused, it stands in for
     * the live count so that newer ticks stay hidden.
     */
    private int pausedRealTimeCount;

    /**
     * Creates the provider without a filter, so it starts in pass-through mode.
     */
    public FilteredTimeSalesProvider(final TimeSalesProvider aWrappedModel) {
        filter = null;
        filteredRealTime = new ArrayList();
        mergedRealTime = new ArrayList();
        listeners = new ArrayList();
        realTimeProcessed = 0;
        historicalProcessed = 0;
        refilterPending = false;
        filtering = Boolean.FALSE;
        percentDone = 0;
        longView = false;
        recentBlocks = new ArrayList();
        archivedBlocks = new ArrayList();
        blockIndexes = new ArrayList();
        currentBlock = null;
        currentBlockIndex = null;
        filteredHistoricalCount = 0;
        filteredLongViewCount = 0;
        paused = false;
        pausedRealTimeCount = 0;
        wrappedModel = aWrappedModel;
        if(wrappedModel != null)
            wrappedModel.addListener(this);
    }

    /**
     * Sets the filter and immediately filters everything the wrapped model already holds.
     */
    public FilteredTimeSalesProvider(final TimeSalesProvider aWrappedModel, final ITimeSalesFilter aFilter)
    {
        this(aWrappedModel);
        filter = aFilter;
        // Must run after the filter is assigned, because resetFiltering only rebuilds when a
        // filter is present.
        resetFiltering();
    }

    public FilteredTimeSalesProvider(final TimeSalesProvider aWrappedModel, final ITimeSalesFilter aFilter, final boolean aLongView)
    {
        // The delegated constructor registers the listener before longView is set; the rebuild at
        // the end fills both real-time lists whatever the view mode.
        this(aWrappedModel);
        filter = aFilter;
        longView = aLongView;
        resetFiltering();
    }

    /**
     * Replacing the filter discards all filtered state, and listeners receive onDataCleared
     * followed by the refiltered additions.
     */
    public final void setFilter(final ITimeSalesFilter aFilter)
    {
        filter = aFilter;
        resetFiltering();
    }

    public final ITimeSalesFilter getFilter()
    {
        return filter;
    }

    public final TimeSalesProvider getWrappedModel()
    {
        return wrappedModel;
    }

    /**
     * With a filter, the given count is ignored: either a full rebuild runs once after
     * startRequests, or applyFilter processes only ticks not yet seen and reports how many were
     * accepted.
     */
    public final void onDataAdded(final int aNumberNew)
    {
        if(filter != null)
        {
            if(refilterPending)
            {
                refilterPending = false;
                resetFiltering();
            } else
            {
                applyFilter();
            }
        }

        if(filter == null)
            notifyListeners(aNumberNew);
    }

    public final void onDataCleared()
    {
        resetFiltering();
    }

    /**
     * Cancels background filtering, clears both real-time lists and all blocks, and tells
     * listeners the data is gone. The processed counters are reset only when a filter is set;
     * setFilter always passes through here, so they are reset before any filtering starts.
     */
    private synchronized void resetFiltering()
    {
        synchronized(filtering)
        {
            filtering = Boolean.FALSE;
            if(filteringThread != null)
            {
                filteringThread.cancelled = true;
                filteringThread = null;
            }
            filteredRealTime.clear();
            mergedRealTime.clear();
            synchronized(listeners)
            {
                for(final Iterator it = listeners.iterator(); it.hasNext();)
                {
                    final TimeSalesListener listener = (TimeSalesListener)it.next();
                    listener.onDataCleared();
                }
            }

            recentBlocks.clear();
            archivedBlocks.clear();
            currentBlock = null;
            currentBlockIndex = null;
            blockIndexes.clear();
            filteredHistoricalCount = 0;
            filteredLongViewCount = 0;
            if(filter != null)
            {
                realTimeProcessed = 0;
                historicalProcessed = 0;
                refilterPending = false;
                applyFilter();
            }
        }
    }

    /**
     * Orders the pair for TimeSalesData so that a tick with type id 0 goes first. For example,
     * pending type 1 with second type 0 gives TimeSalesData(second, first), and a lone non-0 tick
     * gives TimeSalesData(null, first).
     */
    static TimeSalesInfo mergePair(final TimeSalesInfo aFirstTic, final TimeSalesInfo aSecondTic)
    {
        TimeSalesInfo mergedTic;
        if(aFirstTic.getTypeId() == 0)
            mergedTic = new TimeSalesData(aFirstTic, aSecondTic);
        else
            mergedTic = new TimeSalesData(aSecondTic, aFirstTic);
        return mergedTic;
    }

    /**
     * Filters real-time ticks from realTimeProcessed up to the current count, then handles
     * historical ticks unless a background pass is running. numberNew counts plain items in normal
     * view and merged entries in long view. For example, accepted A(seq 5, type 0), B(seq 5, type
     * 1), C(seq 6, type 2) add 3 plain items and 2 long-view entries, merge(A,B) and C.
     */
    private synchronized void applyFilter()
    {
        if(filter == null)
            return;
        int numberNew = 0;
        int newRealTimeCount = 0;
        // While paused, the snapshot count stops processing at the pause point, so nothing past it
        // is filtered until setPaused(false).
        if(paused)
            newRealTimeCount = pausedRealTimeCount;
        else
        {
            newRealTimeCount = wrappedModel.getRealTimeCount();
        }
        if(newRealTimeCount > realTimeProcessed)
        {
            // The pending tick lives only within one call; one left at the end of the batch is
            // flushed unpaired, so a partner arriving in a later batch is not merged with it.
            TimeSalesInfo mergePendingTic = null;
            for(int i = realTimeProcessed; i < newRealTimeCount; i++)
            {
                final TimeSalesInfo currentTic = wrappedModel.getRealTimeData(i);
                if(filter.accepts(currentTic, this))
                {
                    filteredRealTime.add(currentTic);
                    if(!longView)
                        numberNew++;
                    if(mergePendingTic != null)
                    {
                        // Two consecutive accepted ticks with equal sequence numbers become one
                        // long-view entry; the continue keeps the second tick from becoming
                        // pending itself.
                        if(currentTic.getSequenceNumber() == mergePendingTic.getSequenceNumber())
                        {
                            mergedRealTime.add(mergePair(mergePendingTic, currentTic));
                            mergePendingTic = null;
                            if(longView)
                                numberNew++;
                            continue;
                        }
                        mergedRealTime.add(mergePair(mergePendingTic, null));
                        if(longView)
                            numberNew++;
                    }
                    // A type-2 tick is never paired and goes into the long-view list unchanged.
                    if(currentTic.getTypeId() == 2)
                    {
                        mergedRealTime.add(currentTic);
                        mergePendingTic = null;
                        if(longView)
                            numberNew++;
                    } else
                    {
                        mergePendingTic = currentTic;
                    }
                }
            }

            if(mergePendingTic != null)
            {
                mergedRealTime.add(mergePair(mergePendingTic, null));
                if(longView)
                    numberNew++;
            }
            // Marks the batch done so the next call starts after it.
            realTimeProcessed = newRealTimeCount;
        }
        // While a background pass runs, historical ticks are left to it and historicalProcessed is
        // not advanced here.
        if(!filtering.booleanValue())
        {
            final int newHistoricalCount = wrappedModel.getHistoricalCount();
            // large amounts of unprocessed historical tics are filtered on a background thread
            if(newHistoricalCount - historicalProcessed > 5000)
            {
                filtering = true;
                // The flag is set before the thread starts, so later calls skip historical work
                // until it is cleared.
                filteringThread = new FilteringThread(this);
                filteringThread.start();
            } else
            if(newHistoricalCount > historicalProcessed)
            {
                // Smaller gaps are filtered inline; for example, processed 3000 and count 4200
                // yields a block over source indexes 3000 to 4199.
                appendBlock(new FilteredBlock(this, historicalProcessed, newHistoricalCount));
                historicalProcessed = newHistoricalCount;
            }
        }
        notifyListeners(numberNew);
    }

    /**
     * Appends filtered historical ticks, either growing the current block or starting a new one.
     * An empty block is ignored, which also protects the historicalIndexes.get(0) call below.
     * Example: with a current size of 900, a block of 500 is merged (1400), while a block of 1200
     * starts a new block because 2100 is over 2000.
     */
    void appendBlock(final FilteredBlock aBlock)
    {
        final int blockSize = aBlock.size;
        if(blockSize == 0)
            return;
        if(filteredHistoricalCount == 0 || currentBlock.size >= 1000 || blockSize + currentBlock.size > 2000)
        {
            // The retired block is archived with its ticks released when its source span reaches
            // 20000; otherwise it goes to the front of the recent list, which is capped at 20.
            if(currentBlockIndex != null)
                if(currentBlockIndex.endIndex - currentBlockIndex.startIndex >= 20000)
                {
                    archivedBlocks.add(currentBlock);
                    currentBlock.ticData = null;
                    currentBlock.mergedTicData = null;
                    currentBlock.active = false;
                } else
                {
                    recentBlocks.add(0, currentBlock);
                    if(recentBlocks.size() > 20)
                        recentBlocks.remove(recentBlocks.size() - 1);
                }
            final FilteredBlockIndex previousBlockIndex = currentBlockIndex;
            currentBlock = aBlock;
            currentBlockIndex = new FilteredBlockIndex(this);
            currentBlock.index = currentBlockIndex;
            blockIndexes.add(currentBlockIndex);
            // The new index starts at the first accepted source position; its filtered and
            // long-view ranges begin empty at the previous block's ends and are grown below.
            currentBlockIndex.startIndex = ((Integer)aBlock.historicalIndexes.get(0)).intValue();
            currentBlockIndex.historicalStart = previousBlockIndex == null ? 0 : previousBlockIndex.historicalEnd;
            currentBlockIndex.longViewStart = previousBlockIndex == null ? 0 : previousBlockIndex.longViewEnd;
            currentBlockIndex.historicalEnd = currentBlockIndex.historicalStart;
            currentBlockIndex.longViewEnd = currentBlockIndex.longViewStart;
        } else
        {
            currentBlock.historicalIndexes.addAll(aBlock.historicalIndexes);
            currentBlock.pairFirstIndexes.addAll(aBlock.pairFirstIndexes);
            currentBlock.pairSecondIndexes.addAll(aBlock.pairSecondIndexes);
            currentBlock.ticData.addAll(aBlock.ticData);
            currentBlock.mergedTicData.addAll(aBlock.mergedTicData);
            currentBlock.size += blockSize;
        }
        // Exclusive end, one past the last accepted source index, so trailing rejected ticks fall
        // outside the span that a later rebuild refilters.
        currentBlockIndex.endIndex = ((Integer)aBlock.historicalIndexes.get(blockSize - 1)).intValue() + 1;
        currentBlockIndex.historicalEnd += blockSize;
        // Long-view length grows by the number of pairs, which can be fewer than the accepted
        // ticks.
        currentBlockIndex.longViewEnd += aBlock.pairFirstIndexes.size();
        filteredHistoricalCount += blockSize;
        filteredLongViewCount += aBlock.pairFirstIndexes.size();
    }

    void notifyListeners(final int aNumberNew)
    {
        synchronized(listeners)
        {
            for(final Iterator it = listeners.iterator(); it.hasNext();)
            {
                final TimeSalesListener listener = (TimeSalesListener)it.next();
                listener.onDataAdded(aNumberNew);
            }

        }
    }

    /**
     * With a filter, the count follows the view mode; without one, a paused provider adds the
     * real-time snapshot to the live historical count.
     */
    public final int getCount()
    {
        if(filter != null)
            if(longView)
                return filteredLongViewCount + mergedRealTime.size();
            else
                return filteredHistoricalCount + filteredRealTime.size();
        if(wrappedModel != null)
            if(paused)
                return wrappedModel.getHistoricalCount() + pausedRealTimeCount;
            else
                return wrappedModel.getCount();
        else
            return 0;
    }

    public final TimeSalesInfo getFirstDownloadedTimeSalesData()
    {
        return wrappedModel.getFirstDownloadedTimeSalesData();
    }

    /**
     * Combined indexing puts historical items first in reverse order, then real-time items.
     * Example: with 10 filtered historical items, index 0 maps to historical 9 and index 12 to
     * real-time 2; out-of-range indexes return null.
     */
    public final TimeSalesInfo getTimeSalesData(final int aIndex)
    {
        if(filter == null)
            return wrappedModel.getTimeSalesData(aIndex);
        if(aIndex >= 0 && aIndex < getCount())
        {
            final int historicalTicCount = getHistoricalCount();
            if(aIndex < historicalTicCount)
                return getHistoricalData(historicalTicCount - 1 - aIndex);
            else
                return getRealTimeData(aIndex - historicalTicCount);
        } else
        {
            return null;
        }
    }

    public final void addListener(final TimeSalesListener aTimeSalesListener)
    {
        synchronized(listeners)
        {
            listeners.add(aTimeSalesListener);
        }
    }

    public final void removeListener(final TimeSalesListener aTimeSalesListener)
    {
        synchronized(listeners)
        {
            listeners.remove(aTimeSalesListener);
        }
    }

    public final void requestTicks(final int anId, final boolean isHistoricalRequest)
    {
        if(wrappedModel != null)
            wrappedModel.requestTicks(anId, isHistoricalRequest);
    }

    public final void clearData()
    {
        if(wrappedModel != null)
            wrappedModel.clearData();
    }

    public final void setTotalTicsLimit(final int aNewLimit)
    {
        if(wrappedModel != null)
            wrappedModel.setTotalTicsLimit(aNewLimit);
    }

    public final boolean isTotalTicsLimitReached()
    {
        if(wrappedModel != null)
            return wrappedModel.isTotalTicsLimitReached();
        else
            return false;
    }

    public final Number getMinBlockTrade()
    {
        if(wrappedModel != null)
            return wrappedModel.getMinBlockTrade();
        else
            return TimeSalesUtil.getBlockTradeMinimum(null);
    }

    /**
     * Sets refilterPending so the next onDataAdded rebuilds all filtered state instead of
     * appending to it.
     */
    public final void startRequests()
    {
        if(wrappedModel != null)
        {
            wrappedModel.startRequests();
            refilterPending = true;
        }
    }

    public final boolean isLoading()
    {
        if(wrappedModel != null)
            return wrappedModel.isLoading();
        else
            return false;
    }

    /**
     * Adjusts the cached tick objects: the merged real-time list and every active block. Inactive
     * blocks hold no ticks and read fresh ones from the wrapped model when asked.
     */
    public final void setTimeDisplayType(final int aDisplayType)
    {
        if(wrappedModel != null)
            wrappedModel.setTimeDisplayType(aDisplayType);
        for(final Iterator it = mergedRealTime.iterator(); it.hasNext();)
        {
            final TimeSalesInfo tic = (TimeSalesInfo)it.next();
            tic.adjustTimeZone(aDisplayType, null);
        }

        for(final Iterator it = recentBlocks.iterator(); it.hasNext();)
        {
            final FilteredBlock block = (FilteredBlock)it.next();
            if(block.active)
                setBlockDisplayType(block, aDisplayType);
        }

        if(currentBlock != null && currentBlock.active)
            setBlockDisplayType(currentBlock, aDisplayType);
        for(final Iterator it = archivedBlocks.iterator(); it.hasNext();)
        {
            final FilteredBlock block = (FilteredBlock)it.next();
            if(block.active)
                setBlockDisplayType(block, aDisplayType);
        }

    }

    private static void setBlockDisplayType(final FilteredBlock block, final int aDisplayType)
    {
        for(final Iterator it = block.ticData.iterator(); it.hasNext();)
        {
            final TimeSalesInfo tic = (TimeSalesInfo)it.next();
            tic.adjustTimeZone(aDisplayType, null);
        }

        for(final Iterator it = block.mergedTicData.iterator(); it.hasNext();)
        {
            final TimeSalesInfo tic = (TimeSalesInfo)it.next();
            tic.adjustTimeZone(aDisplayType, null);
        }

    }

    public final void addStatusListener(final StatusListener aStatusListener)
    {
        if(wrappedModel != null)
            wrappedModel.addStatusListener(aStatusListener);
    }

    public final int getStatus()
    {
        return wrappedModel.getStatus();
    }

    public final OpinionInfoListener getStatusDescription()
    {
        return wrappedModel.getStatusDescription();
    }

    public final void removeStatusListener(final StatusListener aStatusListener)
    {
        if(wrappedModel != null)
            wrappedModel.removeStatusListener(aStatusListener);
    }

    /**
     * Unregisters before disposing so that the wrapped model's teardown does not call back into
     * this provider.
     */
    public final void dispose()
    {
        if(wrappedModel != null)
        {
            wrappedModel.removeListener(this);
            wrappedModel.dispose();
        }
    }

    /**
     * Reports the long-view count or the plain count to match the mode used by getHistoricalData.
     */
    public final int getHistoricalCount()
    {
        if(filter == null)
            return wrappedModel.getHistoricalCount();
        if(longView)
            return filteredLongViewCount;
        else
            return filteredHistoricalCount;
    }

    /**
     * Converts the global filtered index into a position inside its block. An active block returns
     * its cached item. An inactive one rebuilds it: equal first and second indexes mean a type-2
     * tick, returned as it is, and a second index of -1 means an unpaired merge. Example:
     * longViewStart 300 and index 305 give local 5.
     */
    public final TimeSalesInfo getHistoricalData(final int aIndex)
    {
        if(filter == null)
            return wrappedModel.getHistoricalData(aIndex);
        final FilteredBlock block = getFilteredBlock(aIndex);
        final FilteredBlockIndex index = block.index;
        if(longView)
        {
            final int localIndex = aIndex - index.longViewStart;
            if(block.active)
                return (TimeSalesInfo)block.mergedTicData.get(localIndex);
            final int firstIndex = ((Integer)block.pairFirstIndexes.get(localIndex)).intValue();
            final int secondIndex = ((Integer)block.pairSecondIndexes.get(localIndex)).intValue();
            if(firstIndex == secondIndex)
                return wrappedModel.getHistoricalData(firstIndex);
            else
                return mergePair(wrappedModel.getHistoricalData(firstIndex), secondIndex != -1 ? wrappedModel.getHistoricalData(secondIndex) : null);
        } else
        {
            final int localIndex = aIndex - index.historicalStart;
            if(block.active)
                return (TimeSalesInfo)block.ticData.get(localIndex);
            else
                return wrappedModel.getHistoricalData(((Integer)block.historicalIndexes.get(localIndex)).intValue());
        }
    }

    /**
     * Looks first at the front of the recent list, then the rest of it (moving a hit to the
     * front), then the current block, then the archive, and finally rebuilds a block from its
     * index. The previous front block is released unless it is the current block, and the list is
     * trimmed to 20.
     */
    private FilteredBlock getFilteredBlock(final int historicalIndex)
    {
        FilteredBlock mostRecentBlock = null;
        if(recentBlocks.size() > 0)
        {
            mostRecentBlock = (FilteredBlock)recentBlocks.get(0);
            if(coversIndex(historicalIndex, mostRecentBlock.index))
                return mostRecentBlock;
        }
        FilteredBlock requestedBlock = null;
        for(int i = 1; i < recentBlocks.size(); i++)
            if(coversIndex(historicalIndex, ((FilteredBlock)recentBlocks.get(i)).index))
            {
                requestedBlock = (FilteredBlock)recentBlocks.get(i);
                recentBlocks.remove(i);
                break;
            }

        if(requestedBlock == null)
            if(coversIndex(historicalIndex, currentBlockIndex))
            {
                requestedBlock = currentBlock;
            } else
            {
                for(int i = 0; i < archivedBlocks.size(); i++)
                    if(coversIndex(historicalIndex, ((FilteredBlock)archivedBlocks.get(i)).index))
                    {
                        requestedBlock = (FilteredBlock)archivedBlocks.get(i);
                        break;
                    }

            }
        if(requestedBlock == null)
        {
            // binary search for the block index covering the requested position
            int min = 0;
            int max = blockIndexes.size() - 1;
            // Each index covers a contiguous, ascending filtered range, so the search narrows
            // until min equals max. Example: ranges [0,1000), [1000,1800), [1800,2500) with index
            // 1200: guess 1 starts at or below 1200 and ends above it, so min = max = 1.
            while(min < max) 
            {
                final int guess = (min + max) / 2;
                final FilteredBlockIndex guessIndex = (FilteredBlockIndex)blockIndexes.get(guess);
                if(!longView && guessIndex.historicalStart > historicalIndex || longView && guessIndex.longViewStart > historicalIndex)
                {
                    max = guess - 1;
                    continue;
                }
                if(!longView && guessIndex.historicalEnd <= historicalIndex)
                {
                    min = guess + 1;
                    continue;
                }
                if(longView && guessIndex.longViewEnd <= historicalIndex)
                    min = guess + 1;
                else
                    min = max = guess;
            }
            final FilteredBlockIndex foundIndex = (FilteredBlockIndex)blockIndexes.get(min);
            // Rebuilds the block by rerunning the filter over the stored source span; the new
            // block is active with fresh tick data.
            requestedBlock = new FilteredBlock(this, foundIndex.startIndex, foundIndex.endIndex);
            requestedBlock.index = foundIndex;
        }
        // the previously most recent block releases its cached tic data
        if(mostRecentBlock != null && mostRecentBlock.active && mostRecentBlock != currentBlock)
        {
            mostRecentBlock.active = false;
            mostRecentBlock.ticData = null;
            mostRecentBlock.mergedTicData = null;
        }
        recentBlocks.add(0, requestedBlock);
        if(recentBlocks.size() > 20)
            recentBlocks.remove(recentBlocks.size() - 1);
        return requestedBlock;
    }

    /**
     * Half-open test over whichever range, plain or long view, the current mode uses.
     */
    private boolean coversIndex(final int historicalIndex, final FilteredBlockIndex blockIndex)
    {
        return !longView && blockIndex.historicalStart <= historicalIndex && historicalIndex < blockIndex.historicalEnd || longView && blockIndex.longViewStart <= historicalIndex && historicalIndex < blockIndex.longViewEnd;
    }

    public final boolean isHistoricalDataComplete()
    {
        return wrappedModel.isHistoricalDataComplete();
    }

    /**
     * Without a filter, a paused provider reports the snapshot, matching getCount.
     */
    public final int getRealTimeCount()
    {
        if(filter == null)
        {
            if(paused)
                return pausedRealTimeCount;
            else
                return wrappedModel.getRealTimeCount();
        }
        if(longView)
            return mergedRealTime.size();
        else
            return filteredRealTime.size();
    }

    public final TimeSalesInfo getRealTimeData(final int aIndex)
    {
        if(filter == null)
            return wrappedModel.getRealTimeData(aIndex);
        if(longView)
            return (TimeSalesInfo)mergedRealTime.get(aIndex);
        else
            return (TimeSalesInfo)filteredRealTime.get(aIndex);
    }

    public final boolean isFiltering()
    {
        return filtering.booleanValue();
    }

    public final boolean isLongView()
    {
        return longView;
    }

    /**
     * Only flips the mode; both real-time lists and both block ranges are always maintained, so no
     * refilter is needed, and listeners are not notified.
     */
    public final void setLongView(final boolean newLongView)
    {
        longView = newLongView;
    }

    public final int getPercentDone()
    {
        return percentDone;
    }

    public final boolean isPaused()
    {
        return paused;
    }

    /**
     * Pausing captures the live real-time count; resuming runs applyFilter to catch up on ticks
     * held back, and this does nothing when no filter is set.
     */
    public final void setPaused(final boolean aPaused)
    {
        paused = aPaused;
        if(paused)
            pausedRealTimeCount = wrappedModel.getRealTimeCount();
        else
            applyFilter();
    }

    public final HighLowPrice getHighLowPrice(final DateTime aCutoffTime, final double aCurrentPrice)
    {
        if(wrappedModel != null)
            return wrappedModel.getHighLowPrice(aCutoffTime, aCurrentPrice);
        else
            return null;
    }

    /**
     * A block of filtered tic data. The block contains data from a range of
     * the historical tic data, processed by the filter.
     */
    static final class FilteredBlock
    {

		/**
		 * True while ticData and mergedTicData hold tick objects; once false they are null, and
		 * reads go through the index lists instead.
		 */
		boolean active;
		/**
		 * The number of filtered items in this block
		 */
		int size;
		/**
		 * The corresponding block index for this block
		 */
		FilteredBlockIndex index;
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

		/**
		 * Supplies the wrapped model and filter that open reads from.
		 */
		private FilteredTimeSalesProvider owner;

		private FilteredBlock(FilteredTimeSalesProvider provider)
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
		 * Filters the source range from aFrom up to aTo (exclusive) at construction, so the block
		 * starts active and filled.
		 */
		FilteredBlock(FilteredTimeSalesProvider provider, int aFrom, int aTo)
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
		 * Applies the same pairing rule as applyFilter but also records source positions. Example:
		 * accepted 10 (seq 7, type 0), 11 (seq 7, type 1), 14 (type 2) give historicalIndexes
		 * [10,11,14], pairs (10,11) and (14,14), and size 3.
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

			// Size counts plain accepted ticks, not long-view pairs.
			size = historicalIndexes.size();
		}
    }

    /**
     * Holds three half-open ranges for one block: source positions startIndex to endIndex,
     * filtered positions historicalStart to historicalEnd, and long-view positions longViewStart
     * to longViewEnd.
     */
    static final class FilteredBlockIndex
    {

		int startIndex;
		int endIndex;
		int historicalStart;
		int historicalEnd;
		int longViewStart;
		int longViewEnd;

		FilteredBlockIndex(FilteredTimeSalesProvider provider)
		{
		
		}
    }
}
