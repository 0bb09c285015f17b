/*
 * Holds the shared predefined field sets and the type keys for the field-set code. The FieldSet
 * constants are protected, so only subclasses and this package can reach them, and each one is a
 * single instance shared by all users. Because FieldSet.setActiveFields replaces the array, a
 * change to a constant shows up everywhere it is used. The type strings are the values that
 * getType implementations return, for example DETAILED_QUOTE in DetailedQuoteFieldSetUtil.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;

public abstract class FieldSetConstants {
    /**
     * Uses an empty array, not null, so callers get zero fields rather than a missing set.
     */
    protected static final FieldSet SIMPLE = new FieldSet("predef_simple", new ActiveField[]{});
    /**
     * Each array keeps its fields in the listed order. The ids predef_forex, predef_futur,
     * predef_index, predef_stock and predef_mutfund also name the separate FieldSet instances that
     * DetailedQuoteFieldSetUtil builds for itself.
     */
    protected static final FieldSet FOREX = new FieldSet("predef_forex", new ActiveField[]{
            StandardActiveFields.bid, StandardActiveFields.ask, StandardActiveFields.high,
            StandardActiveFields.low, StandardActiveFields.last, StandardActiveFields.change,
            StandardActiveFields.time});
    protected static final FieldSet FUTURES = new FieldSet("predef_futur", new ActiveField[]{
            StandardActiveFields.delivery, StandardActiveFields.last, StandardActiveFields.change,
            StandardActiveFields.high, StandardActiveFields.low, StandardActiveFields.bid,
            StandardActiveFields.ask, StandardActiveFields.newSettlement, StandardActiveFields.oldSettlement,
            StandardActiveFields.volume, StandardActiveFields.openInterest});
    protected static final FieldSet INDEX = new FieldSet("predef_index", new ActiveField[]{
            StandardActiveFields.high, StandardActiveFields.low, StandardActiveFields.last,
            StandardActiveFields.change, StandardActiveFields.time, StandardActiveFields.volume});
    /**
     * Ends with strike, which no other set here includes.
     */
    protected static final FieldSet OPTION = new FieldSet("predef_option", new ActiveField[]{
            StandardActiveFields.bid, StandardActiveFields.ask, StandardActiveFields.high,
            StandardActiveFields.low, StandardActiveFields.last, StandardActiveFields.change,
            StandardActiveFields.time, StandardActiveFields.volume, StandardActiveFields.openInterest,
            StandardActiveFields.strike});
    protected static final FieldSet STOCK = new FieldSet("predef_stock", new ActiveField[]{
            StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.open,
            StandardActiveFields.bid, StandardActiveFields.ask, StandardActiveFields.high,
            StandardActiveFields.low, StandardActiveFields.volume, StandardActiveFields.time});
    protected static final FieldSet STOCK_DIV = new FieldSet("predef_stockdiv", new ActiveField[]{
            StandardActiveFields.last, StandardActiveFields.change, StandardActiveFields.dividend,
            StandardActiveFields.annualDividend, StandardActiveFields.dividendInterval,
            StandardActiveFields.dividendYield, StandardActiveFields.xDivDate});
    /**
     * Starts with nav, and is the only non-empty set here without a last field.
     */
    protected static final FieldSet MUTUAL_FUND = new FieldSet("predef_mutfund", new ActiveField[]{
            StandardActiveFields.nav, StandardActiveFields.change, StandardActiveFields.description,
            StandardActiveFields.dividend, StandardActiveFields.dividendInterval,
            StandardActiveFields.xDivDate, StandardActiveFields.fiftyTwoWeekHigh,
            StandardActiveFields.fiftyTwoWeekLow});
    protected static final FieldSet PORTFOLIO = new FieldSet("predef_prtfl", new ActiveField[]{
            StandardActiveFields.last, StandardActiveFields.entryPrice, StandardActiveFields.portfolioShares,
            StandardActiveFields.marketValue, StandardActiveFields.profitLoss,
            StandardActiveFields.returnPercent, StandardActiveFields.todaysChange});

    public static String QUOTES = "quotes";
    public static String OPTIONS = "options";
    public static String HOTLIST = "hotlist";
    public static String DETAILED_QUOTE = "detailedquote";
}
