/*
 * Holds a user's equity, mutual fund and option trade eligibility, and also acts as an active
 * record. Its field values come either from a wrapped BamlHolding or from a table of per-field
 * placeholder values. Each constructor fills a different part of the state (holding,
 * commonElementsData, fieldValues or printerJob) and leaves the rest null, so callers must only
 * use the methods that match how the instance was built. The account and enrollment queries read a
 * BamlCommonElementsData. isEnrolled takes its eligibility values from the TradeIndicators nested
 * in that data, not from this instance.
 */
package com.lanvofen.jmaf.baml.common;

import com.lanvofen.jmaf.baml.holdings.BamlHolding;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.tuple.BamlActiveRecordFieldInterface;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.cobrand.baml.trade.OptionTradeForm;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.applet.Applet;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import netscape.javascript.JSObject;

/**
 * Holds trade eligibility indicators, and serves holding, field value and
 * common elements data lookups.
 */
public class TradeIndicators implements BamlActiveRecordFieldInterface, OpinionInfoListener {
    /**
     * Returns the equityEligibility.
     */
    public final TradeEligibility getEquityEligibility() {
        return equityEligibility;
    }

    /**
     * Sets the equityEligibility.
     *
     * @param equityEligibility The equityEligibility to set.
     */
    public final void setEquityEligibility(TradeEligibility equityEligibility) {
        this.equityEligibility = equityEligibility;
    }

    /**
     * Returns the mutualFundEligibility.
     */
    public final TradeEligibility getMutualFundEligibility() {
        return mutualFundEligibility;
    }

    /**
     * Sets the mutualFundEligibility.
     *
     * @param mutualFundEligibility The mutualFundEligibility to set.
     */
    public final void setMutualFundEligibility(TradeEligibility mutualFundEligibility) {
        this.mutualFundEligibility = mutualFundEligibility;
    }

    /**
     * Returns the optionEligibility.
     */
    public final TradeEligibility getOptionEligibility() {
        return optionEligibility;
    }

    /**
     * Sets the optionEligibility.
     *
     * @param optionEligibility The optionEligibility to set.
     */
    public final void setOptionEligibility(TradeEligibility optionEligibility) {
        this.optionEligibility = optionEligibility;
    }

    public TradeIndicators(OptionTradeForm panel) {
    }

    /**
     * The argument must not be null, because isErrorResponse is called on it straight away. The
     * account queries and isEnrolled read this data.
     */
    public TradeIndicators(BamlCommonElementsData commonElementsData) {
        this.commonElementsData = commonElementsData;
        commonElementsData.isErrorResponse();
    }

    /**
     * Creates new TradeIndicators.
     */
    public TradeIndicators(BamlHolding holding) {
        this.holding = holding;
    }

    /**
     * The source of every value getFieldValue returns. Only the BamlHolding constructor sets it.
     */
    public BamlHolding holding;

    public TradeIndicators(Printable printable) {
        printerJob = PrinterJob.getPrinterJob();
        printerJob.defaultPage();
    }

    public TradeIndicators(Applet applet) {
        try {
            return;
        } catch (Exception e) {
            return;
        }
    }

    public TradeIndicators(Object object) {
    }

    /**
     * Only the Printable constructor sets this, from PrinterJob.getPrinterJob().
     */
    public PrinterJob printerJob;

    public BamlCommonElementsData commonElementsData;

    public BamlHolding getHolding() {
        return holding;
    }

    public BamlCommonElementsData getCommonElementsData() {
        return commonElementsData;
    }

    /**
     * Maps each standard active field to the matching getter on holding, comparing fields by
     * identity. Any other field returns null without touching holding, but a matched field needs
     * holding to be non-null.
     */
    public Object getFieldValue(ActiveField field) {
        if (field == BamlStandardActiveFields.accountNumber) {
            return holding.getAccount();
        } else if (field == BamlStandardActiveFields.accountName) {
            return holding.getAccountName();
        } else if (field == BamlStandardActiveFields.commonSecurity) {
            // For commonSecurity, the market data symbol comes first, then the ticker symbol, then
            // the display name. For example, with an empty market data symbol and a ticker of
            // "XYZ", "XYZ" is returned.
            if (!CommonUtils.isEmpty((Object) holding.getMarketDataSymbol())) {
                return holding.getMarketDataSymbol();
            } else if (!CommonUtils.isEmpty((Object) holding.getTickerSymbol())) {
                return holding.getTickerSymbol();
            } else {
                return holding.getDisplayName();
            }
        } else if (field == BamlStandardActiveFields.commonSecurityDescription) {
            return holding.getDesc();
        } else if (field == BamlStandardActiveFields.holdQuantity) {
            return holding.getQuantity();
        } else if (field == BamlStandardActiveFields.holdLast) {
            return holding.getPrice();
        } else if (field == BamlStandardActiveFields.holdPriceChange) {
            return holding.getPriceChange();
        } else if (field == BamlStandardActiveFields.holdPriceChangePct) {
            return holding.getPctChange();
        } else if (field == BamlStandardActiveFields.holdValue) {
            return holding.getValue();
        } else if (field == BamlStandardActiveFields.holdValueChange) {
            return holding.getValueChange();
        } else if (field == BamlStandardActiveFields.holdValueChangePct) {
            return holding.getPctChange();
        } else if (field == BamlStandardActiveFields.holdUnitCost) {
            return holding.getUnitCost();
        } else if (field == BamlStandardActiveFields.holdCostBasis) {
            return holding.getCostBasis();
        } else if (field == BamlStandardActiveFields.holdGainLoss) {
            return holding.getUnrealizedGainLossValue();
        } else if (field == BamlStandardActiveFields.holdGainLossPct) {
            return holding.getUnrealizedGainLossPercent();
        } else if (field == BamlStandardActiveFields.holdPctPortfolio) {
            return holding.getPct();
        } else if (field == BamlStandardActiveFields.holdProductClass) {
            // Returns the instrument type's toString text rather than the object itself, so a null
            // instrument type throws NullPointerException here.
            return holding.getInstrumentType().toString();
        } else if (field == BamlStandardActiveFields.holdSector) {
            return holding.getSector();
        } else if (field == BamlStandardActiveFields.holdSizeStyle) {
            return holding.getSizeNStyle();
        } else if (field == BamlStandardActiveFields.holdLastUpdate) {
            return holding.getLastUpdatedESTDate();
        } else if (field == BamlStandardActiveFields.holdPositionType) {
            return holding.getPositionType();
        } else {
            return null;
        }
    }

    /**
     * Copies the keys of fieldValues into an array sized from the table. Hashtable enumeration
     * order is unspecified, so the array need not keep the order in which the fields were passed
     * in. fieldValues must first be set by the array constructor, the copy constructor or setTo.
     */
    public ActiveField[] getFields() {
        Enumeration keys = fieldValues.keys();
        ActiveField[] fields = new ActiveField[fieldValues.size()];
        int i = 0;
        while (keys.hasMoreElements()) {
            fields[i++] = (ActiveField) keys.nextElement();
        }
        return fields;
    }

    /**
     * Hashtable.clone is shallow. This instance gets its own table, so later puts on it do not
     * reach other, but both tables share the same key and value objects.
     */
    public TradeIndicators(TradeIndicators other) {
        fieldValues = new Hashtable();
        fieldValues = (Hashtable) other.fieldValues.clone();
    }

    /**
     * Replaces this instance's table with a shallow clone of other's table. holding,
     * commonElementsData and the eligibility fields keep their current values.
     */
    public void setTo(TradeIndicators other) {
        fieldValues = (Hashtable) other.fieldValues.clone();
    }

    /**
     * Builds fieldValues with one placeholder per field, chosen by the field's declared type. For
     * example, for an Integer field and a String field the table maps them to Integer.MIN_VALUE
     * and "". A null array fails the debug check when asserts are on, and otherwise throws at
     * fields.length.
     */
    public TradeIndicators(ActiveField[] fields) {
        fieldValues = new Hashtable();
        if (Debug.assertsEnabled) {
            Debug.requireTrue(fields != null);
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getType() == Integer.class) {
                fieldValues.put(fields[i], new Integer(Integer.MIN_VALUE)); // unbound value
            } else if (fields[i].getType() == Long.class) {
                // Long fields get Integer.MIN_VALUE rather than Long.MIN_VALUE, which is the value
                // isUnboundLong and isClearLong test for.
                fieldValues.put(fields[i], new Long(Integer.MIN_VALUE)); // unbound value
            } else if (fields[i].getType() == Double.class) {
                fieldValues.put(fields[i], new Double(Double.NaN)); // unbound value
            } else if (fields[i].getType() == Price.class) {
                fieldValues.put(fields[i], new Price(Double.NaN)); // unbound value
            } else if (fields[i].getType() == DateTime.class) {
                fieldValues.put(fields[i], new DateTime(0L)); // unbound value
            } else if (fields[i].getType() == String.class) {
                fieldValues.put(fields[i], ""); // unbound value
            } else if (fields[i].getType() == Boolean.class) {
                fieldValues.put(fields[i], Boolean.FALSE); // unbound value
            } else {
                // A field of any other type gets no entry, so getFields will not list it. With
                // asserts enabled it also fails the debug assertion.
                if (Debug.assertsEnabled) {
                    Debug.assertTrue(false);
                }
            }
        }
    }

    /**
     * Maps each ActiveField to its current value. It stays null unless the array constructor, the
     * copy constructor or setTo sets it.
     */
    public Hashtable fieldValues;

    public TradeIndicators() {
    }

    /**
     * True only for Integer.MIN_VALUE, the placeholder the array constructor stores for Integer
     * fields. isClear makes the same test.
     */
    public static boolean isUnbound(int val) {
        if (val == Integer.MIN_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the long with Integer.MIN_VALUE widened to long, which matches the Long
     * placeholder. Long.MIN_VALUE itself gives false.
     */
    public static boolean isUnboundLong(long val) {
        if (val == Integer.MIN_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the DateTime has zero total milliseconds, as the DateTime(0L) placeholder does. A
     * null argument throws NullPointerException.
     */
    public static boolean isZeroTime(DateTime val) {
        if (val.getTotalMilliseconds() == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isClear(int val) {
        if (val == Integer.MIN_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isClearLong(long val) {
        if (val == Integer.MIN_VALUE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a new empty set when there is no common elements data or it is an error response.
     * Otherwise it returns the union of accounts from the equity-eligible groups. The mutual fund
     * and option variants below work the same way.
     */
    public Set getEquityTradeEnabledAccounts() {
        if (commonElementsData == null || commonElementsData.isErrorResponse()) {
            return new HashSet();
        }
        return collectAccounts(commonElementsData.getEquityTradeEligibleAccounts());
    }

    public Set getMFTradeEnabledAccounts() {
        if (commonElementsData == null || commonElementsData.isErrorResponse()) {
            return new HashSet();
        }
        return collectAccounts(commonElementsData.getMFTradeEligibleAccounts());
    }

    public Set getOptionTradeEnabledAccounts() {
        if (commonElementsData == null || commonElementsData.isErrorResponse()) {
            return new HashSet();
        }
        return collectAccounts(commonElementsData.getOptionTradeEligibleAccounts());
    }

    /**
     * Collects set of accounts for eligibility information.
     */
    public static Set collectAccounts(List accountGroups) {
        // Collect all the accounts together.
        Set eligibleAccounts = new HashSet();
        // A null list gives an empty set. Each element must be a BamlAccountGroup or the cast
        // throws, and an account found in several groups is merged by the set's equals and
        // hashCode.
        if (accountGroups != null) {
            Iterator accountGroupsIter = accountGroups.iterator();
            while (accountGroupsIter.hasNext()) {
                BamlAccountGroup accountGroup = (BamlAccountGroup) accountGroupsIter.next();
                eligibleAccounts.addAll(accountGroup.getAccounts());
            }
        }

        return eligibleAccounts;
    }

    /**
     * Returns whether the user is enrolled for trading the given product type.
     */
    public boolean isEnrolled(BamlProductType productType) {
        // With no data, an error response or no nested TradeIndicators, the answer is false.
        if (commonElementsData == null || commonElementsData.isErrorResponse()) {
            return false;
        }
        TradeIndicators tradeIndicators = commonElementsData.getTradeIndicators();
        if (tradeIndicators == null) {
            return false;
        }

        // Only EQUITY, OPTION and MUTUAL_FUND are mapped. Any other product type, such as
        // FIXED_INCOME, leaves te null, so the method returns false.
        TradeEligibility te = null;
        if (productType == BamlProductType.EQUITY) {
            te = tradeIndicators.getEquityEligibility();
        } else if (productType == BamlProductType.OPTION) {
            te = tradeIndicators.getOptionEligibility();
        } else if (productType == BamlProductType.MUTUAL_FUND) {
            te = tradeIndicators.getMutualFundEligibility();
        }

        // Only ENROLLED counts. CAN_ENROLL, NOT_ELIGIBLE and a null eligibility all give false.
        if (te == TradeEligibility.ENROLLED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * isEnrolled reads these values when this instance is the one nested in
     * BamlCommonElementsData. Each stays null until its setter runs.
     */
    private TradeEligibility equityEligibility;

    private TradeEligibility mutualFundEligibility;

    private TradeEligibility optionEligibility;
}
