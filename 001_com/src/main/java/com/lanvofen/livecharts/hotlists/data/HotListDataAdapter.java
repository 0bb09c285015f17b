/*
 * Listener base with defaults: always active, no active hot list, and empty notification handlers.
 * notifyLoaded and notifyError are final, so subclasses can override only the hot list callbacks
 * and the two queries.
 */
package com.lanvofen.livecharts.hotlists.data;

public class HotListDataAdapter
        implements HotListDataListener
{
    public final void notifyLoaded() {}

    public final void notifyError(String message) {}

    public HotList getActiveHotList()
    {
        return null;
    }

    public void notifyHotListFailed(HotList hotList) {}

    public void notifyHotListLoaded(HotList hotList) {}

    public boolean isActive()
    {
        return true;
    }
}
