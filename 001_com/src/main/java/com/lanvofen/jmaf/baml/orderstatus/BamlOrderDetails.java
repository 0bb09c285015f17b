/*
 * Carries the full detail of one order as a mutable bean: account, type and status names, prices,
 * session and duration, fund and multi-leg flags, identifiers, trailing stop settings and a list
 * of order items. It is filled field by field through the setters and read back through the
 * getters. Nothing is computed, validated or copied on the way. BamlOrderDetailsData wraps one
 * instance together with the order's activities and a response type. The numeric and boolean
 * fields are primitives, so a value that was never set reads as 0, 0.0 or false and cannot be told
 * apart from a real zero or false.
 */
package com.lanvofen.jmaf.baml.orderstatus;

import com.lanvofen.jmaf.util.DateTime;

import java.util.List;

/**
 * Final, with final accessors, so no getter or setter can be overridden. Any derived value has to
 * be worked out by the code that fills or reads the bean.
 */
public final class BamlOrderDetails {

    private String accountNickname;
    private String accountNumber;
    private String orderTypeName;
    private String statusName;
    /**
     * limitValue and stopPrice are independent doubles that stay 0.0 unless set. A 0.0 here does
     * not by itself tell whether the order has such a price.
     */
    private double limitValue;
    private double stopPrice;
    private String duration;
    private String session;
    private String productType;
    /**
     * Exposed through getMFQuantityType and setMFQuantityType. JavaBeans introspection keeps a
     * name whose first two letters are capitals unchanged, so the property is called
     * MFQuantityType, not mfQuantityType. Any mapping or binding by property name must use that
     * spelling.
     */
    private String mfQuantityType;
    private boolean multiLegQuantityReversed;
    private double orderPrice;
    /**
     * revisionNumber is held as text and amendedOrder as a separate flag. Nothing here keeps the
     * two consistent, so both have to be set from the same source.
     */
    private String revisionNumber;
    private boolean amendedOrder;
    private String toSymbol;
    private String reInvestmentType;
    private boolean newFund;
    private String underLyingSymbol;
    private boolean multiLegOptionsOrder;
    /**
     * The execution number, order id and symbol id are Strings, so they are compared as text.
     * Leading zeros or formatting are kept as received.
     */
    private String orderExecutionNumber;
    private String orderId;
    private String symbolId;
    /**
     * The DateTime reference is stored as given. A change made to that object later shows through
     * this getter.
     */
    private DateTime userSubmissionDate;
    private double fulfillmentTotal;
    private boolean tradeEnabled;
    /**
     * Primitive int, so it reads 0 until set. Zero gives no sign of whether an index was ever
     * assigned.
     */
    private int uniqueIndex;
    /**
     * Null until setMfEstimatedValues is called, so readers must check it before asking for the
     * fee or estimated amounts. Its getter is spelled getMfEstimatedValues, so this property name
     * starts with lower-case mf, unlike MFQuantityType.
     */
    private BamlMFEstimatedValues mfEstimatedValues;
    /**
     * The trailing stop value is text, while trailingLimitValue is a double. The unit for these
     * values is held apart in trailingStopLimitValueType, whose toString yields "$" or "%".
     */
    private String trailingStopValue;
    private double trailingLimitValue;
    private BamlTrailingStopLimitValueType trailingStopLimitValueType;
    private boolean allOrNone;

    /**
     * Raw List stored and returned by reference. The setter keeps the caller's list and the getter
     * hands back that same object, so a change made through either side shows in this bean. It is
     * null until set.
     */
    private List orderItems;

    public final String getAccountNickname() {
        return accountNickname;
    }

    public final void setAccountNickname(final String accountNickname) {
        this.accountNickname = accountNickname;
    }

    public final String getAccountNumber() {
        return accountNumber;
    }

    public final void setAccountNumber(final String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public final String getOrderTypeName() {
        return orderTypeName;
    }

    public final void setOrderTypeName(final String orderTypeName) {
        this.orderTypeName = orderTypeName;
    }

    public final String getStatusName() {
        return statusName;
    }

    public final void setStatusName(final String statusName) {
        this.statusName = statusName;
    }

    public final double getLimitValue() {
        return limitValue;
    }

    public final void setLimitValue(final double limitValue) {
        this.limitValue = limitValue;
    }

    public final double getStopPrice() {
        return stopPrice;
    }

    public final void setStopPrice(final double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public final String getDuration() {
        return duration;
    }

    public final void setDuration(final String duration) {
        this.duration = duration;
    }

    public final String getSession() {
        return session;
    }

    public final void setSession(final String session) {
        this.session = session;
    }

    public final String getProductType() {
        return productType;
    }

    public final void setProductType(final String productType) {
        this.productType = productType;
    }

    public final String getMFQuantityType() {
        return mfQuantityType;
    }

    public final void setMFQuantityType(final String mfQuantityType) {
        this.mfQuantityType = mfQuantityType;
    }

    public final boolean isMultiLegQuantityReversed() {
        return multiLegQuantityReversed;
    }

    public final void setMultiLegQuantityReversed(final boolean multiLegQuantityReversed) {
        this.multiLegQuantityReversed = multiLegQuantityReversed;
    }

    public final double getOrderPrice() {
        return orderPrice;
    }

    public final void setOrderPrice(final double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public final String getRevisionNumber() {
        return revisionNumber;
    }

    public final void setRevisionNumber(final String revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public final boolean isAmendedOrder() {
        return amendedOrder;
    }

    public final void setAmendedOrder(final boolean amendedOrder) {
        this.amendedOrder = amendedOrder;
    }

    public final String getToSymbol() {
        return toSymbol;
    }

    public final void setToSymbol(final String toSymbol) {
        this.toSymbol = toSymbol;
    }

    public final String getReInvestmentType() {
        return reInvestmentType;
    }

    public final void setReInvestmentType(final String reInvestmentType) {
        this.reInvestmentType = reInvestmentType;
    }

    public final boolean isNewFund() {
        return newFund;
    }

    public final void setNewFund(final boolean newFund) {
        this.newFund = newFund;
    }

    public final String getUnderLyingSymbol() {
        return underLyingSymbol;
    }

    public final void setUnderLyingSymbol(final String underLyingSymbol) {
        this.underLyingSymbol = underLyingSymbol;
    }

    public final boolean isMultiLegOptionsOrder() {
        return multiLegOptionsOrder;
    }

    public final void setMultiLegOptionsOrder(final boolean multiLegOptionsOrder) {
        this.multiLegOptionsOrder = multiLegOptionsOrder;
    }

    public final String getOrderExecutionNumber() {
        return orderExecutionNumber;
    }

    public final void setOrderExecutionNumber(final String orderExecutionNumber) {
        this.orderExecutionNumber = orderExecutionNumber;
    }

    public final String getOrderId() {
        return orderId;
    }

    public final void setOrderId(final String orderId) {
        this.orderId = orderId;
    }

    public final String getSymbolId() {
        return symbolId;
    }

    public final void setSymbolId(final String symbolId) {
        this.symbolId = symbolId;
    }

    public final DateTime getUserSubmissionDate() {
        return userSubmissionDate;
    }

    public final void setUserSubmissionDate(final DateTime userSubmissionDate) {
        this.userSubmissionDate = userSubmissionDate;
    }

    public final double getFulfillmentTotal() {
        return fulfillmentTotal;
    }

    public final void setFulfillmentTotal(final double fulfillmentTotal) {
        this.fulfillmentTotal = fulfillmentTotal;
    }

    public final boolean isTradeEnabled() {
        return tradeEnabled;
    }

    public final void setTradeEnabled(final boolean tradeEnabled) {
        this.tradeEnabled = tradeEnabled;
    }

    public final int getUniqueIndex() {
        return uniqueIndex;
    }

    public final void setUniqueIndex(final int uniqueIndex) {
        this.uniqueIndex = uniqueIndex;
    }

    public final List getOrderItems() {
        return orderItems;
    }

    public final void setOrderItems(final List orderItems) {
        this.orderItems = orderItems;
    }

    public final BamlMFEstimatedValues getMfEstimatedValues() {
        return mfEstimatedValues;
    }

    public final void setMfEstimatedValues(final BamlMFEstimatedValues mfEstimatedValues) {
        this.mfEstimatedValues = mfEstimatedValues;
    }

    public final String getTrailingStopValue() {
        return trailingStopValue;
    }

    public final void setTrailingStopValue(final String trailingStopValue) {
        this.trailingStopValue = trailingStopValue;
    }

    public final double getTrailingLimitValue() {
        return trailingLimitValue;
    }

    public final void setTrailingLimitValue(final double trailingLimitValue) {
        this.trailingLimitValue = trailingLimitValue;
    }

    public final BamlTrailingStopLimitValueType getTrailingStopLimitValueType() {
        return trailingStopLimitValueType;
    }

    public final void setTrailingStopLimitValueType(final BamlTrailingStopLimitValueType trailingStopLimitValueType) {
        this.trailingStopLimitValueType = trailingStopLimitValueType;
    }

    public final boolean isAllOrNone() {
        return allOrNone;
    }

    public final void setAllOrNone(final boolean allOrNone) {
        this.allOrNone = allOrNone;
    }
}
