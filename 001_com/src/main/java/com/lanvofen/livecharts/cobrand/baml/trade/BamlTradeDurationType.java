/*
 * Lists order durations; each constant overrides toString to fetch its localized label from the
 * language manager at call time.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.util.i18n.LanguageManager;

public enum BamlTradeDurationType
{
    select("NotSet")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.select");
        }    
    },
    day("Day")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.day");
        }    
    },
    /**
     * Its label key is the shortened "comp.baml.trade.gooduntilcanc", not the constant name.
     */
    gooduntilcanceled("Good Until Cancelled")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.gooduntilcanc");
        }    
    };
    
    /**
     * Looked up once per class load and read by each constant's toString.
     */
    protected static LanguageManager languageManager = LanguageManager.getInstance();
    
    private BamlTradeDurationType(final String value)
    {
        
    }
}
