/*
 * Lists order types, pairing a value string with a localized label key. It also offers
 * case-insensitive lookup by that value.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.util.i18n.LanguageManager;

public enum BamlTradeOrderType
{
    select("NotSet", "comp.baml.trade.select"), 
    market("Market", "comp.baml.trade.market"), 
    stop("Stop", "comp.baml.trade.stop"), 
    limit("Limit", "comp.baml.trade.limit"), 
    stopLimit("Stop Limit", "comp.baml.trade.stoplimit"), 
    even("Even", "comp.baml.trade.even"), 
    credit("credit", "comp.baml.trade.credit"), 
    debit("debit", "comp.baml.trade.debit"),
    trailingStop("Trailing Stop", "comp.baml.trade.trailingstop"),
    trailingLimit("Trailing Limit", "comp.baml.trade.trailinglimit");
    
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private String value;
    private String labelKey;
    
    private BamlTradeOrderType(final String value, final String labelKey)
    {
        this.value = value;
        this.labelKey = labelKey;
    }
    
    @Override
    public final String toString()
    {
        return languageManager.getText(labelKey);
    }
    
    public static boolean isSimpleType(final String value)
    {
        // Only limit, market and stop count as simple. Matching ignores case, so "LIMIT" is true
        // and "Stop Limit" is false. A null argument gives false, because equalsIgnoreCase returns
        // false for null.
        if (BamlTradeOrderType.limit.value.equalsIgnoreCase(value) 
                || BamlTradeOrderType.market.value.equalsIgnoreCase(value) 
                || BamlTradeOrderType.stop.value.equalsIgnoreCase(value))
        {
            return true;
        }
        
        return false;
    }
    
    public static BamlTradeOrderType fromValue(final String value)
    {
        BamlTradeOrderType[] orderTypes = BamlTradeOrderType.values();
        
        // Scans in declaration order and returns the first value matched ignoring case, so "stop
        // limit" yields stopLimit. No match, null included, returns null.
        for (int i = 0, j = orderTypes.length; i < j; i++)
        {
            if (orderTypes[i].value.equalsIgnoreCase(value))
            {
                return orderTypes[i];
            }
        }
        
        return null;
    }
}
