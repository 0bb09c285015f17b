/*
 * Holds one public enabled flag, true by default, that DetailedQuotePanel passes to its fields
 * panel.
 */
package com.lanvofen.livecharts.detailedquotenew;

public final class DetailedQuotePermissions {
    public boolean enabled = true;
}
