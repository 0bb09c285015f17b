package com.lanvofen.livecharts.customsymbollist;

import java.util.List;

/**
 * Answer to an {@link ExtendedSymbolListProvider} request, given on the event thread.
 */
public interface ExtendedSymbolListListener {

    /** The symbols of the list, in the order the server gave them. */
    void onUnderliersLoaded(List symbols);

    /** The server could not be reached or read. */
    void onUnderliersFailed();

    /** The server answered with an error code. */
    void onUnderliersError(String message);
}
