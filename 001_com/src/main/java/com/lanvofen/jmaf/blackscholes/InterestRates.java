/*
 * Keeps one interest rate per currency plus an override flag, while the currency list, the
 * exchange-to-currency map, the default currency and the default rate set are static and filled by
 * load. An instance is built by copying another, so every instance's map is keyed by that same
 * static currency list. copyFrom, setProperties, getProperties, toString and equals all walk this
 * list in load order. getRateForExchange resolves an exchange through the static map and falls
 * back to the default currency when the exchange is not mapped.
 */
package com.lanvofen.jmaf.blackscholes;

import com.lanvofen.util.Disposable;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class InterestRates implements Disposable {
    /**
     * Maps an exchange code to a currency id and is shared by all instances; only load writes to
     * it, and only for items not flagged as default.
     */
    private static Map        currencyByExchange;
    /**
     * Currency ids in load order, returned as-is by getCurrencies; each instance's map is expected
     * to hold a rate under every one of them.
     */
    private static ArrayList  currencies;
    
    private Map     ratesByCurrency;
    private boolean overrideRates;
    
    private static InterestRates defaultRates;
    /**
     * Set by load to item 0, or to a later item flagged isdef.
     */
    private static String        defaultCurrency;
    
    static {
        currencyByExchange = new HashMap();
        currencies         = new ArrayList();
    }
    
    private InterestRates() {
        this.ratesByCurrency = new HashMap();
        this.overrideRates   = false;
    }
    public InterestRates(InterestRates orig) {
        this();
        copyFrom(orig);
    }
    /**
     * Rebuilds this map with a new InterestRate made from src's rate for each listed currency.
     * Rates src holds for currencies no longer listed are dropped, and later setRate calls on this
     * instance's rate objects leave src's objects unchanged.
     */
    public final void copyFrom(InterestRates src) {
        this.overrideRates = src.overrideRates;
        this.ratesByCurrency.clear();
        for (Iterator i = currencies.iterator(); i.hasNext(); ) {
            String             currency = (String) i.next();
            InterestRate srcRate   = (InterestRate) src.ratesByCurrency.get(currency);
            InterestRate newRate   = new InterestRate(srcRate);
            
            this.ratesByCurrency.put(currency, newRate);
        }
    }
    public final InterestRate getInterestRate(String currency) {
        return (InterestRate) this.ratesByCurrency.get(currency);
    }
    /**
     * The currency must already have a rate in this instance; an unknown id yields null, and the
     * setRate call then throws NullPointerException. The rate object is changed in place.
     */
    public final void setInterestRate(String currency, double rate) {
        InterestRate irate = (InterestRate) this.ratesByCurrency.get(currency);
        
        irate.setRate(rate);
    }
    public final InterestRate getRateForExchange(String exchange) {
        String currency = (String) currencyByExchange.get(exchange);
        
        return (InterestRate) ratesByCurrency.get(currency == null ? defaultCurrency : currency);
    }
    /**
     * Reads "override" (false when absent) and one double per currency, keyed by the currency id;
     * a missing key keeps the current rate. Because getProperties writes the same keys, a round
     * trip restores both the flag and the rates.
     */
    public final void setProperties(LCSessionProperties props) {
        this.overrideRates = props.getBoolean("override", false);
        for (Iterator i = currencies.iterator(); i.hasNext(); ) {
            String   currency = (String) i.next();
            InterestRate rate     = (InterestRate) this.ratesByCurrency.get(currency);
            double       ival     = rate.getRate();
            
            ival = props.getDouble(currency, ival);
            rate.setRate(ival);
        }
    }
    
    public final LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();
        
        props.setBoolean("override", this.overrideRates);
        for (Iterator i = currencies.iterator(); i.hasNext(); ) {
            String   currency = (String) i.next();
            InterestRate rate     = (InterestRate) this.ratesByCurrency.get(currency);
            double       ival     = rate.getRate();
            
            props.setDouble(currency, ival);
        }
        return props;
    }
    public static InterestRates getDefaultInterestRates() {
        return defaultRates;
    }
    /* (non-Javadoc)
     * @see com.lanvofen.util.Disposable#dispose()
     */
    public final void dispose() {
        this.ratesByCurrency.clear();
    }
        
    /* BEGIN Public Getters and Setters */
    public final boolean getOverrideRates() {
        return this.overrideRates;
    }
    public final void setOverrideRates(boolean overrideRates) {
        this.overrideRates = overrideRates;
    }
    public static List getCurrencies() {
        return currencies;
    }
    /* END Public Getters and Setters */

    /* BEGIN Object Overrides */
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        // Text starts with "L|" when override is set and "G|" otherwise, followed by one
        // "currency=rate|" entry per listed currency, using each rate's own getCurrency value.
        StringBuffer sb = new StringBuffer(this.overrideRates ? "L|" : "G|");

        for (Iterator i = currencies.iterator(); i.hasNext(); ) {
            String currency = (String) i.next();
            InterestRate   rate     = (InterestRate) this.ratesByCurrency.get(currency);
            
            sb.append(rate.getCurrency()).append("=").append(rate.getRate()).append("|");
        }
        return sb.toString();
    }
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object objThat) {
        // The instanceof test also rejects null.
        if (!(objThat instanceof InterestRates)) {
            return false;
        } else if (objThat == this) {
            return true;
        }
        InterestRates that = (InterestRates) objThat;
        if (this.overrideRates != that.overrideRates) {
            return false;
        }
        // Rates are compared per listed currency with InterestRate.equals; entries for currencies
        // outside the list are not looked at.
        for (Iterator i = currencies.iterator(); i.hasNext(); ) {
            String currency = (String) i.next();
            
            if (!((InterestRate) this.ratesByCurrency.get(currency)).equals(that.ratesByCurrency.get(currency))) {
                return false;
            }
        }
        return true;
    }
    /* END Object Overrides */

    /* BEGIN Static Public Methods */
    public static void load(LCSessionProperties props) {
        // Replaces the default instance; instances made earlier keep their old maps.
        defaultRates = new InterestRates();
        // A new load replaces the currencies of an earlier one (a later login).
        currencies.clear();
        currencyByExchange.clear();
        // The keys below are read relative to the "intrate." sub-properties: count, then itemN.id,
        // .name, .exch, .isdef and .value for N from 0.
        props = props.getSubProperties("intrate.");
        int    itemCount = props.getInt("count", 0);
        
        for (int i = 0; i < itemCount; i++) {
            String cur    = props.getProperty("item"+i+".id", "");
            String name   = props.getProperty("item"+i+".name", "");
            String exch   = props.getProperty("item"+i+".exch", "");
            boolean isDef = props.getBoolean("item"+i+".isdef", false);
            // A missing value leaves NaN as the rate.
            double ival   = props.getDouble("item"+i+".value", Double.NaN);
            InterestRate   rate  = new InterestRate(name, ival);

            currencies.add(cur);
            defaultRates.ratesByCurrency.put(cur, rate);
            // Item 0 seeds the default, and each later item flagged isdef replaces it, so when
            // several are flagged the last one wins. A count of 0 leaves defaultCurrency as an
            // earlier load set it.
            if (isDef || i == 0) {
                defaultCurrency = cur;
            }
            // Exchanges are not mapped for a default item; any exchange left unmapped still
            // reaches it through the fallback in getRateForExchange.
            if (!isDef) {
                String[] exchs = CommonUtils.split(exch, ",");
                
                for (int j = 0, jlen = exchs.length; j < jlen; j++) {
                    // exch is reused to hold each comma-separated piece, and empty pieces are
                    // skipped. An exchange listed under two items ends up mapped to the later one.
                    if (!CommonUtils.isEmpty((Object) (exch = exchs[j]))) {
                        currencyByExchange.put(exch, cur);
                    }
                }
            }
        }
    }
    /* END Static Public Methods */
}
