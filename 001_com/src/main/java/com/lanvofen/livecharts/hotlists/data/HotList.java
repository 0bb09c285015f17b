/*
 * Value object for one hot list, holding its ids, display name, two column headings and a list of
 * symbol/value items. HotListData fills the package-private items and lastUpdated fields directly.
 * Equality and hashing use only the dataset id and hot list id, so instances with the same pair
 * act as one key in sets and maps whatever their items. isRefreshNeeded compares lastUpdated with
 * the clock, and clearItems resets it to 0 to force a reload.
 */
package com.lanvofen.livecharts.hotlists.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class HotList
        implements com.lanvofen.livecharts.common.Iconifiable
{
    public HotList(String hotListId, String datasetId, String name, String column1, String column2)
    {
        id = hotListId;
        this.datasetId = datasetId;
        this.name = name;
        this.column1 = column1;
        this.column2 = column2;
    }

    /**
     * lastUpdated 0 makes isRefreshNeeded true on the next call.
     */
    protected final void clearItems()
    {
        items.clear();
        lastUpdated = 0L;
    }

    /**
     * True once more than 30000 ms have passed since the last load. For a load at time t, t+30000
     * gives false and t+30001 gives true; lastUpdated 0 always gives true.
     */
    public final boolean isRefreshNeeded()
    {
        if (System.currentTimeMillis() - lastUpdated > 30000L) return true;
        return false;
    }

    public final String toString()
    {
        return name;
    }

    public final javax.swing.Icon getIcon()
    {
        return null;
    }

    public final javax.swing.Icon getSelectedIcon()
    {
        return null;
    }

    public final String getDatasetId()
    {
        return datasetId;
    }

    public final String getName()
    {
        return name;
    }

    public final String getId()
    {
        return id;
    }

    public final String getColumn1()
    {
        return column1;
    }

    public final String getColumn2()
    {
        return column2;
    }

    public final boolean isDownloading()
    {
        return downloading;
    }

    protected final void setDownloading(boolean v)
    {
        downloading = v;
    }

    /**
     * Name and columns are ignored. Both ids must be non-null on this instance.
     */
    public final boolean equals(Object o)
    {
        if (!(o instanceof HotList)) return false;
        HotList that = (HotList)o;
        return (datasetId.equals(that.datasetId)) && (id.equals(that.id));
    }

    public final int hashCode()
    {
        // Uses the same two fields as equals, so equal lists hash alike.
        return datasetId.hashCode() * 31 + id.hashCode();
    }

    public final synchronized Item[] getTopValues()
    {
        return getTopValues(-1);
    }

    /**
     * Synchronized on this list, the same lock fetchData holds while replacing items, so a reader
     * never sees a half-filled list. A negative maxValues copies every item in list order, and 0
     * copies none.
     */
    public final synchronized Item[] getTopValues(int maxValues)
    {
        Item[] result = new Item[items.size()];
        int c = 0;
        for (Iterator iterator = items.iterator(); (iterator.hasNext()) && (
                (maxValues < 0) || (c != maxValues)); ) {
            result[(c++)] = ((Item)iterator.next());
        }
        return result;
    }

    /**
     * Set by HotListData around fetches and checked there so a list is not fetched twice at once.
     */
    private boolean downloading = false;
    private String id;
    private String datasetId;
    private String name;
    private String column1;
    private String column2;
    /**
     * Package-private, so HotListData.fetchData fills it directly while holding this list's lock.
     */
    List items = new ArrayList();
    long lastUpdated = 0L;

    /**
     * Inner class, so instances are created through a HotList as hotList.new Item(...).
     */
    public final class Item
    {
        private String symbol;
        private String value;

        public Item(String symbol, String value)
        {
            this.symbol = symbol;
            this.value = value;
        }

        public final String getSymbol()
        {
            return symbol;
        }

        public final String getValue()
        {
            return value;
        }

        public final String toString()
        {
            return symbol + ": " + value;
        }
    }
}
