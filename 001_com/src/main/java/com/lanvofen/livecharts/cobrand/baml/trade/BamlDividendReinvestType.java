/*
 * Lists the dividend reinvestment choices. Each carries a fixed value string and shows a localized
 * label, looked up by its own text key.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.util.i18n.LanguageManager;

public enum BamlDividendReinvestType
{   
    none("None")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.none");
        }    
    },
    capitalgainsanddividend("CapitalGainsAndDividend")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.capitalgainsanddividend");
        }    
    },
    capitalgainsonly("CapitalGainsOnly")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.capitalgainsonly");
        }    
    },
    cash("Cash")
    {
        @Override
        public final String toString()
        {
            return languageManager.getText("comp.baml.trade.cash");
        }    
    };
    
    /**
     * Fetched once when the enum class initialises; each constant's toString reads it at call
     * time.
     */
    protected static LanguageManager languageManager = LanguageManager.getInstance();
    private final String value;
    
    private BamlDividendReinvestType(String value)
    {
        this.value = value;
    }
    
    /**
     * Returns the constructor string, such as "CapitalGainsOnly", as distinct from the localized
     * toString.
     */
    public String getValue()
    {
        return this.value;
    }
}
