/*
 * Selection listener with an extra callback that receives the list's selection model.
 */
package com.lanvofen.livecharts.webfeed;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

public interface FeedListSelectionListener extends ListSelectionListener {
    void selectionChanged(ListSelectionModel selectionModel);
}
