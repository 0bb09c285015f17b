/*
 * Command-based news ticker filter that has a name and a type, applies itself, and converts to and
 * from session properties.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.util.Command;
import com.lanvofen.util.struct.LCSessionProperties;

public interface NewsTickerFilter extends Command {
    String getName();

    String getType();

    void applyFilter();

    LCSessionProperties toSessionProperties();

    void loadSessionProperties(LCSessionProperties sessionProperties);
}
