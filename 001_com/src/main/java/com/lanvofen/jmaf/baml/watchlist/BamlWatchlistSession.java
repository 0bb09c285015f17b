package com.lanvofen.jmaf.baml.watchlist;

import com.lanvofen.jmaf.baml.BamlBaseSession;

/**
 * Session interface for the watchlist panel.
 */
public interface BamlWatchlistSession extends BamlBaseSession {

}
