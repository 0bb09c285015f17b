/*
 * Lists the tick-type choices for a time-and-sales view. Each choice has a language key for its
 * label, a short code string and the filter that implements it. Each constant keeps one filter
 * instance, shared by every user of that constant.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.util.i18n.LanguageManager;

public enum TimeSalesFilterInfo {

    /**
     * getFilter() returns null for this entry, which stands for no tick-type filtering.
     */
    ALL_FILTER_INFO("comp.timesales.nofilt", "0", null), //NON-NLS 
    TRADES_FILTER_INFO("comp.timesales.tradonly", "1", new TimeSalesTradeFilter()), //NON-NLS
    BIDASK_FILTER_INFO("comp.timesales.bidandasks", "2", new TimeSalesQuoteFilter()), //NON-NLS
    BID_FILTER_INFO("comp.timesales.bidsonly", "3", new TimeSalesBidFilter()), //NON-NLS
    ASK_FILTER_INFO("comp.timesales.askonly", "4", new TimeSalesAskFilter()), //NON-NLS
    BLOCKTRADES_FILTER_INFO("common.blocktrades", "5", new TimeSalesBlockTradesFilter()); //NON-NLS

    private static final LanguageManager languageManager = LanguageManager.getInstance();
    
    private ITimeSalesFilter filter;
    private String value;
    private String displayKey;

    TimeSalesFilterInfo(String displayKey, String value, ITimeSalesFilter filter) {
        this.value = value;
        this.displayKey = displayKey;
        this.filter = filter;
    }

    public final ITimeSalesFilter getFilter() {
        return filter;
    }

    /**
     * Returns the code string, "0" to "5", not the enum constant name or the label.
     */
    public final String getName() {
        return value;
    }

    @Override
    public final String toString() {
        return languageManager.getText(displayKey);
    }

}
