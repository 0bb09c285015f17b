package com.lanvofen.livecharts.common;

/**
 * Lets a component add its own items to a symbol's context menu at the position it reports, after
 * the standard items.
 */
public interface SymbolContextMenuProvider
  {
    /**
     * Providers can have different amount of the "standard"
     * menu items, so that the new items are populated correctly
     * into they appearing in acceptable order. 
     *
     * @return Index of the starting point to populate menu items
     *         when invoked by the (standard) foundation.
     */
    int getItemsPosition();

    /**
     * Call-back "share" the contents of <code>menu</code>
     * for potential item insertion. 
     *
     * @param menu Menu instance when populated.
     * @param symbol Symbol popup menu is invoked from.
     * @param popup <code>true</code> if popup menu is about to open.
     * @return <code>true</code> if populated from <code>menu</code>
     *         call-back successfully.
     */
    boolean populateMenu(LCPopupMenu menu, String symbol, boolean popup);
  }
