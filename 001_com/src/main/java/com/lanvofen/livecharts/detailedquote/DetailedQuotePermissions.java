package com.lanvofen.livecharts.detailedquote;

public final class DetailedQuotePermissions {
    /**
     * If the detailed quote panel is enabled.
     */
    public boolean enabled = true;
}
