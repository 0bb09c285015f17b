package com.lanvofen.livecharts.newnews;

/**
 * Listener for news table model events
 */
public interface NewsTableModelListener
{

    /**
     * Triggered before a reload
     */
    void beforeReload();

    /**
     * @param aModel the model the update was applied to
     */
    void onUpdateApplied(NewsTableModel aModel);

    /**
     * @param aModel the model to refresh from
     */
    void onRefresh(NewsTableModel aModel);
}
