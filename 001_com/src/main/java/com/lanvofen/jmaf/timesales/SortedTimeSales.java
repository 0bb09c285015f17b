/*
 * Presents a provider's time-and-sales rows in a chosen order by mapping display indexes to
 * provider indexes. While not paused, rows are read live from the provider, highest provider index
 * first. Pausing freezes the count, and sortBy or resort then pick the order. Date and time orders
 * reuse the provider's own order. Other fields are grouped by key in sortData into contiguous
 * SortedBlocks that getTimeSalesData searches; sortData runs on a SortThread when there are more
 * than 16384 rows. Listeners hear of sort progress through setPercentDone.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.SmallIntegerArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class SortedTimeSales {


    private static final Logger logger = Logger.getLogger(SortedTimeSales.class);
    
    private TimeSalesProvider provider;
    /**
     * Starts as date order, which needs no index; getKey and getTimeSalesData compare it by
     * identity against the TimeSalesFields constants.
     */
    private TimeSalesField sortField = TimeSalesFields.dateField;
    /**
     * Descending by default: when paused, display index 0 maps to the last sorted position.
     */
    private boolean ascending = false;
    /**
     * When false, getCount and getTimeSalesData skip sorting and read the provider live.
     */
    private boolean paused = false;
    private boolean sorting = false;
    /**
     * Ranges 0 to 100; updated at sort start, every 32768 rows and at the end.
     */
    private int percentDone = 0;

    private Set listeners = new LinkedHashSet();
    /**
     * Blocks in key order, covering display positions 0 to sortedCount-1 without gaps. It is null
     * under date or time order and after setPaused. It is volatile because a SortThread replaces
     * it.
     */
    private volatile List sortedBlocks;
    /**
     * The last block a lookup hit, with its position kept in currentBlockIndex, so nearby lookups
     * usually skip the binary search.
     */
    private volatile SortedBlock currentBlock;
    private int currentBlockIndex;
    /**
     * Rows visible while paused: the frozen provider count for date or time order, 0 during a
     * sort, then the number of rows with a non-null key.
     */
    private volatile int sortedCount = 0;

    public SortedTimeSales(TimeSalesProvider provider) {
        this.provider = provider;
    }

    /**
     * The direction is stored even when the field is unchanged, because getTimeSalesData applies
     * it at lookup time; only a field change triggers resort.
     */
    public final void sortBy(TimeSalesField field, boolean ascending) {
        TimeSalesField oldSort = sortField;
        sortField = field;
        this.ascending = ascending;
        if(field == oldSort) return;
        resort();
    }

    public final void resort() {
        // Don't sort by date or time, we can use the provider.
        if(sortField == TimeSalesFields.dateField || sortField == TimeSalesFields.timeField) {
            // Date or time order needs no index; the count is frozen at the provider's current
            // size.
            sortedCount = provider.getCount();
            sortedBlocks = null;
            return;
        }
        sorting = true;
        // Reports zero rows until sortData publishes the new blocks, so readers never see a partly
        // built index.
        sortedCount = 0;

        // Don't sort in a thread if there's not much to sort.
        if(provider.getCount() > 16384) new SortThread(this).start();
        else sortData();

    }

    /**
     * Buckets every row index by its sort key in a TreeMap, so keys come out in ascending natural
     * order and rows sharing a key keep provider order. The buckets are then laid end to end as
     * blocks. Example: prices 10.0, 9.5, 10.0 at rows 0 to 2 give buckets 9.5:[1] and 10.0:[0,2],
     * hence blocks 0..0 and 1..2 and sortedCount 3.
     */
    final void sortData() {

        long start = System.currentTimeMillis();

        TreeMap tailMap = new TreeMap();

        Object currentKey = null, previousKey = null;
        SmallIntegerArray currentBlock = null;
        TimeSalesInfo info;
        int count = provider.getCount();

        for(int i = 0; i < count; i++) {

            // Progress is reported every 32768 rows (mask 0x7fff); the first report is 0, at row
            // 0.
            if((i & 0x7fff) == 0) setPercentDone((i*100)/count);

            info = provider.getTimeSalesData(i);
            currentKey = getKey(info, sortField);

            // Rows without a key are left out, so sortedCount can end below the provider count.
            if(currentKey == null) continue;

            // Consecutive rows with an equal key reuse the bucket already found and skip the map
            // lookup.
            if(!currentKey.equals(previousKey)) {
                currentBlock = (SmallIntegerArray) tailMap.get(previousKey = currentKey);
                if(currentBlock == null) tailMap.put(currentKey, currentBlock = new SmallIntegerArray());
            }

            currentBlock.appendValue(i);
        }


        //noinspection unchecked
        List blocks = new ArrayList();
        Iterator it = tailMap.values().iterator();
        int index = 0;
        int endIndex;
        while(it.hasNext()) {
            currentBlock = (SmallIntegerArray) it.next();
            // Each block spans as many display positions as its bucket holds rows; a bucket of 3
            // starting at 5 covers 5..7.
            endIndex = index + currentBlock.size() - 1;
            blocks.add(new SortedBlock(index, endIndex, currentBlock));
            index = endIndex + 1;
        }
        // The cache is cleared before publishing because the cached block belongs to the previous
        // block list.
        this.currentBlock = null;
        sortedBlocks = blocks;
        // Set after sortedBlocks, so a non-zero count is only seen once the blocks it counts
        // exist.
        sortedCount = index;

        long end = System.currentTimeMillis();
        //noinspection HardCodedStringLiteral
        logger.debug("Sort time: "+(end-start)+"ms");

        sorting = false;
        // The final progress report also tells listeners the sort is over, since sorting is
        // already false.
        setPercentDone(100);
    }

    /**
     * Returns the sort key for one row, or null to leave the row out. All keys for one field share
     * a type, which the TreeMap in sortData needs in order to compare them. A missing bid or ask
     * price sorts as 0, and a missing bid or ask exchange sorts as an empty string.
     */
    private static Object getKey(TimeSalesInfo info, TimeSalesField sortField) {

        if(info == null) return null;

        // Check for the type and numeric fields first.
        if(sortField == TimeSalesFields.typeField) return info.getShortType();
        if(sortField == TimeSalesFields.priceField) return Double.valueOf(info.getPrice());
        if(sortField == TimeSalesFields.sizeField) return Integer.valueOf(info.getSize());
        if(sortField == TimeSalesFields.valueField) return Double.valueOf(info.getPrice()*info.getSize());

        if(sortField == TimeSalesFields.exchangeField) return info.getExchange();
        if(sortField == TimeSalesFields.bidField) return info.getBid() != null ? Double.valueOf(info.getBid().getPrice()) : Double.valueOf(0);
        if(sortField == TimeSalesFields.bidExchangeField) return info.getBid() != null ? info.getBid().getExchange() : "";
        if(sortField == TimeSalesFields.askField) return info.getAsk() != null ? Double.valueOf(info.getAsk().getPrice()) : Double.valueOf(0);
        if(sortField == TimeSalesFields.askExchangeField) return info.getAsk() != null ? info.getAsk().getExchange() : "";

        if(sortField == TimeSalesFields.sizesField) {
            // Rows with type id 2 always get size key 0. Other rows use the larger of the bid and
            // ask sizes; for example, bid 300 and ask 500 give 500.
            if(info.getTypeId() == 2) return Integer.valueOf(0);
            int size = 0;
            if(info.getBid() != null) size = info.getBid().getSize();
            if(info.getAsk() != null && info.getAsk().getSize() > size) size = info.getAsk().getSize();
            return Integer.valueOf(size);
        }

        if(sortField == TimeSalesFields.sequenceNumberField) {
            int sequenceNumber = info.getSequenceNumber();
            // All non-positive sequence numbers are grouped under 0.
            return sequenceNumber > 0 ? sequenceNumber : 0;
        }

        if(sortField == TimeSalesFields.conditionsField) return info.getQualifiers();

        if(sortField == TimeSalesFields.buyerIdField) return info.getBuyerID();
        if(sortField == TimeSalesFields.sellerIdField) return info.getSellerID();

        if(sortField == TimeSalesFields.dateField) return info.getDateTime();
        if(sortField == TimeSalesFields.timeField) return info.getDateTime();

        return null;
    }

    /**
     * Maps a display index to a provider row. When not paused, index 0 is the provider's last row:
     * with count 10, index 0 reads row 9. When paused and descending, the index is first mirrored
     * over sortedCount. Date or time order then reads the provider directly, and other fields look
     * the index up in the blocks. Returns null when no block holds the index.
     */
    public TimeSalesInfo getTimeSalesData(int index) {

        if(!paused) return provider.getTimeSalesData(provider.getCount()-index-1);

        if(!ascending) index = sortedCount-index-1;

        if(sortField == TimeSalesFields.dateField || sortField == TimeSalesFields.timeField)
            return provider.getTimeSalesData(index);

        if(currentBlock != null) {

            // Tries the cached block first, then its right and left neighbours. This covers
            // row-by-row scrolling before falling back to a binary search.
            if(blockContains(index, currentBlock)) return getDataInBlock(index, currentBlock);

            int prevBlockIndex = currentBlockIndex+1;
            SortedBlock next = prevBlockIndex < sortedBlocks.size() ?
                (SortedBlock) sortedBlocks.get(prevBlockIndex) : null;
            if(blockContains(index, next)) {
                currentBlockIndex = prevBlockIndex;
                currentBlock = next;
                return getDataInBlock(index, next);
            }

            int previousBlockIndex = currentBlockIndex-1;
            SortedBlock previous = previousBlockIndex >= 0 ?
                (SortedBlock) sortedBlocks.get(previousBlockIndex) : null;
            if(blockContains(index, previous)) {
                currentBlockIndex = previousBlockIndex;
                currentBlock = previous;
                return getDataInBlock(index, previous);
            }

        }

        // Binary search for the correct block!  Yayyyyy!
        SortedBlock block;
        // Binary search over blocks ordered by startIndex. For blocks 0..0, 1..2 and 3..9 with
        // index 4, the middle block 1..2 ends before 4, so the search moves right and finds 3..9.
        int lowPoint = 0;
        int highPoint = sortedBlocks.size()-1;

        while(lowPoint <= highPoint) {

            int midPoint = (lowPoint+highPoint)/2;
            block = (SortedBlock) sortedBlocks.get(midPoint);

            if(index < block.startIndex) {
                highPoint = midPoint-1;
            } else if(index > block.endIndex) {
                lowPoint = midPoint+1;
            } else {
                // Caches the hit so the next nearby lookup can skip the search.
                currentBlockIndex = midPoint;
                currentBlock = block;
                return getDataInBlock(index, block);
            }
        }

        return null;

    }

    private static boolean blockContains(int index, SortedBlock block) {
        return block != null && index >= block.startIndex && index <= block.endIndex;
    }

    private TimeSalesInfo getDataInBlock(int index, SortedBlock block) {
        // The offset within the block selects the provider index: for block 3..9, index 5 reads
        // the bucket's third entry.
        return provider.getTimeSalesData(block.indices.get(index-block.startIndex));
    }

    // Getters and setters (yay!)

    public int getCount() {
        // When paused, returns the frozen or sorted count so indexes stay stable while rows
        // arrive; otherwise returns the live provider count.
        return paused ? sortedCount : provider.getCount();
    }

    public TimeSalesField getSortField() {
        return sortField;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Pausing always restarts from descending date order and freezes the row count; callers sort
     * again with sortBy for another order. Unpausing drops the block index, since lookups then
     * read the provider live.
     */
    public void setPaused(boolean pause) {
        paused = pause;
        if(pause) {
            sortField = TimeSalesFields.dateField;
            ascending = false;
            sortedCount = provider.getCount();
            sortedBlocks = null;
            paused = true;
        } else {
            sortedBlocks = null;
        }
    }

    public boolean isSorting() {
        return sorting;
    }

    public int getPercentDone() {
        return percentDone;
    }

    /**
     * A run of display positions startIndex..endIndex, both inclusive, whose provider rows are the
     * entries of indices in order; its length equals indices.size().
     */
    final class SortedBlock {

        int startIndex, endIndex;
        SmallIntegerArray indices;

        SortedBlock(int startIndex, int endIndex, SmallIntegerArray indices) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.indices = indices;
        }
    }

    public final void addListener(SortedTimeSalesListener l) {
        listeners.add(l);
    }

    public final void removeListener(SortedTimeSalesListener l) {
        listeners.remove(l);
    }

    /**
     * Calls every listener on whichever thread runs sortData, which can be a SortThread rather
     * than the caller's thread.
     */
    private void setPercentDone(int percentDone) {
        this.percentDone = percentDone;
        SortedTimeSalesListener l;
        for(Iterator it = listeners.iterator(); it.hasNext();) {
            l = (SortedTimeSalesListener) it.next();
            l.onSorted();
        }
    }
}
