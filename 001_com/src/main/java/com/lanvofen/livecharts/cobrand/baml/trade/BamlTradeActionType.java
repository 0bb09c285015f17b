/*
 * Lists trade actions with localized labels. It maps a plain buy or sell choice onto the first
 * related action found in a given set of transactions.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.util.i18n.LanguageManager;

import java.util.Set;

public enum BamlTradeActionType
{   
    select("NotSet", "comp.baml.trade.select"), 
    buy("Buy", "comp.baml.trade.buy"), 
    sell("Sell", "comp.baml.trade.sell"), 
    sellshort("SellShort", "comp.baml.trade.sellshort"),
    buytocover("BuyToCover", "comp.baml.trade.buytocover"),
    buytoopen("BuyToOpen", "comp.baml.trade.buytoopen"),
    selltoclose("SellToClose", "comp.baml.trade.selltoclose"),
    selltoopen("SellToOpen", "comp.baml.trade.selltoopen"),
    buytoclose("BuyToClose", "comp.baml.trade.buytoclose");
    
    private static LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * The order in these arrays is the priority order that resolveAction uses.
     */
    private static final BamlTradeActionType[] buyActions = new BamlTradeActionType[] {buy, buytocover, buytoopen, buytoclose};
    private static final BamlTradeActionType[] sellActions = new BamlTradeActionType[] {sell, sellshort, selltoopen, selltoclose};
    
    private String labelKey;
    
    private BamlTradeActionType(final String value, final String labelKey)
    {
        this.labelKey = labelKey;
    }
    
    @Override
    public final String toString()
    {
        return languageManager.getText(labelKey);
    }
    
    public static BamlTradeActionType resolveAction(final BamlTradeActionType buySell, final Set transactions)
    {
        BamlTradeActionType[] actions;
        
        // Anything other than buy, including select, searches the sell actions.
        actions = (buySell == BamlTradeActionType.buy ? BamlTradeActionType.buyActions : BamlTradeActionType.sellActions);
        
        // Example: buy with a set holding buytoopen and buytoclose returns buytoopen, the earlier
        // one in the array. If no member is present, buySell itself is returned.
        for (int i = 0, j = actions.length; i < j; i++)
        {
            if (transactions.contains(actions[i]))
            {
                return actions[i];
            }
        }
        
        return buySell;
    }
}
