/*
 * Callback for tab moves and closes, each given as a source index and a target index.
 */
package com.lanvofen.livecharts.common;

public interface AdvancedTabbedPaneListener {

  public void tabMoved(int sourceIndex, int targetIndex);

  public void tabClosed(int sourceIndex, int targetIndex);
}
