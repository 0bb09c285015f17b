package com.lanvofen.livecharts.webfeed;

/**
 * Task which do filter operations.
 */
final class WebFeedTableModel$FilteringTask implements Runnable {
    /**
     * The task holds the model so it can check whether it is still the current task when it runs.
     */
    private WebFeedTableModel model;

    /**
     * Constructor for <code>WebFeedTableModel$FilteringTask</code>.
     * @param model The <code>WebFeedTableModel</code> for which the filter task is created.
     */
    WebFeedTableModel$FilteringTask(WebFeedTableModel model) {
        this.model = model;
    }

    public final void run() {
        // Runs only if no newer selection has replaced this task and the unread filter is still
        // active. The selection model is set, because valueChanged sets it before scheduling.
        if (this == model.filteringTask && model.properties.itemFilterType == 1) {
            // The selection is cleared so the previously selected item, now read, is no longer
            // kept by applyFilter.
            model.selectionModel.clearSelection();
            model.applyFilter();
        }
    }
}
