package com.lanvofen.jmaf.symbolinfo;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.charts.util.TradingSession;
import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Disposable;

/**
 * Provides trading sessions, holidays, time offset and split information for a symbol.
 */

public interface SymbolInfoProvider extends StatusSource, Disposable {

    /** Returns status of symbol info. */
    boolean isSymbolInfoValid();

    /**
     * Sessions can be read one at a time by index or all at once as an array.
     */
    int getSessionCount();
    TradingSession getTradingSession(int index);
    TradingSession[] getTradingSessions();

    // Trading holidays
    int getHolidayCount();

    /**
     * Takes an index below getHolidayCount().
     */
    ConstDateTime getHoliday(int index);

    ConstDateTime[] getHolidays();

    /**
     * Returns the GMT offset for this symbol.
     */
    int getGMTOffset();


    /**
     * Returns the session index for the given time.
     */
    int getSessionIndexAt(DateTime compareTime);

    /**
     * Adjusts the price according to splits for the given date.
     */
    double adjustPrice(double price, DateTime compareTime);

    /**
     * Returns the split dates for the symbol.
     *
     * @return an array of <code>DateTime</code> split dates.
     */
    DateTime[] getSplitDates();

    /**
     * Returns the given date as a string.
     */
    String formatDate(DateTime dateTime);

    /**
     * Returns the index of the holiday for the given date.
     */
    int getHolidayIndexAt(DateTime date);
      
    /** Listener support */
    void addListener(SymbolInfoListener listener);

    /**
     * Pass the same instance given to addListener to stop its notifications.
     */
    void removeListener(SymbolInfoListener listener);
}
