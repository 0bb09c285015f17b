/*
 * Holds the shared TimeSalesField instance for each column and finds fields by name.
 * SortedTimeSales compares fields by identity, so callers must pass these constants, or the
 * aliases at the end, which are the same objects, rather than new instances with equal names.
 */
package com.lanvofen.jmaf.timesales;

public final class TimeSalesFields {

    public static final TimeSalesField dateField = new TimeSalesField("date", 4); //NON-NLS
    public static final TimeSalesField timeField = new TimeSalesField("time", 4); //NON-NLS

    public static final TimeSalesField typeField = new TimeSalesField("type", 2); //NON-NLS
    public static final TimeSalesField priceField = new TimeSalesField("price", 4); //NON-NLS
    public static final TimeSalesField sizeField = new TimeSalesField("size", 4); //NON-NLS
    
    public static final TimeSalesField valueField = new TimeSalesField("value", 4); //NON-NLS

    /**
     * Internal names need not match the constant names: exchangeField is "exch", so
     * fromName("exchange") returns null.
     */
    public static final TimeSalesField exchangeField = new TimeSalesField("exch", 2); //NON-NLS
    public static final TimeSalesField bidField = new TimeSalesField("bid", 4); //NON-NLS 
    public static final TimeSalesField bidExchangeField = new TimeSalesField("bidexch", 2); //NON-NLS 
    public static final TimeSalesField askField = new TimeSalesField("ask", 4); //NON-NLS
    public static final TimeSalesField askExchangeField = new TimeSalesField("askexch", 2); //NON-NLS
    public static final TimeSalesField sizesField = new TimeSalesField("sizes", 4); //NON-NLS
    public static final TimeSalesField sequenceNumberField = new TimeSalesField("sequencenumber", 4); //NON-NLS

    public static final TimeSalesField conditionsField = new TimeSalesField("conditions", 2); //NON-NLS

    public static final TimeSalesField buyerIdField = new TimeSalesField("buyerid", 4); //NON-NLS
    public static final TimeSalesField sellerIdField = new TimeSalesField("sellerid", 4); //NON-NLS

    /**
     * The search list for fromName; a field left out of it can still be used directly but cannot
     * be found by name.
     */
    private static TimeSalesField[] allFields = {
        dateField,
        timeField,
        typeField,
        priceField,
        sizeField,
        valueField,
        exchangeField,
        bidField,
        bidExchangeField,
        askField,
        askExchangeField,
        sizesField,
        sequenceNumberField,
        conditionsField,
        buyerIdField,
        sellerIdField
    };
    
    /**
     * Trims the name and matches it against the internal names ignoring case, so " Price " finds
     * priceField. An unknown name returns null, and a null name throws NullPointerException.
     */
    public static TimeSalesField fromName(String name) {
        name = name.trim();
        for (TimeSalesField field : allFields) {
            if (field.getName().equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    // Other names callers use for the fields above.
    public static final TimeSalesField DATE = dateField;
    public static final TimeSalesField TIME = timeField;
    public static final TimeSalesField PRICE = priceField;
    public static final TimeSalesField SIZE = sizeField;
    public static final TimeSalesField VALUE = valueField;
    public static final TimeSalesField BID = bidField;
    public static final TimeSalesField ASK = askField;
    public static final TimeSalesField CONDITION = conditionsField;
    public static final TimeSalesField BUYER = buyerIdField;
    /**
     * BUYER and BUYER_ID are the same object, as are SELLER and SELLER_ID, so either name passes
     * an identity comparison.
     */
    public static final TimeSalesField BUYER_ID = buyerIdField;
    public static final TimeSalesField SELLER = sellerIdField;
    public static final TimeSalesField SELLER_ID = sellerIdField;
}
