package com.lanvofen.jmafkit.marketcenter;

import java.util.Hashtable;

/**
 * Holds generic snapshot data pertaining to a single symbol.
 *
 */
final class SnapshotData
{
    public final String symbol;
    public final Hashtable fields;
    public final boolean fullSnapshot;

    public SnapshotData(String symbol, Hashtable fields, boolean fullSnapshot)
    {
        this.symbol = symbol;
        // The table is held as given, so later changes to it show through here.
        this.fields = fields;
        this.fullSnapshot = fullSnapshot;
    }
}
