/*
 * Callbacks HotListData posts to the Swing thread for catalog and per-list load or failure, plus
 * two queries its timer tick uses to decide what to refetch.
 */
package com.lanvofen.livecharts.hotlists.data;

public abstract interface HotListDataListener
{
    public abstract void notifyLoaded();

    public abstract void notifyError(String message);

    public abstract void notifyHotListLoaded(HotList hotList);

    public abstract void notifyHotListFailed(HotList hotList);

    public abstract HotList getActiveHotList();

    public abstract boolean isActive();
}
