/*
 * Describes one order as a row of an order-status list: key, date and time both as text and as a
 * DateTime, account, up to two actions and securities, six quantities, prices, type and status
 * names, and eligibility flags. Almost every member is a plain final getter and setter over one
 * field. Only two methods work something out. isAmendEligible starts from the stored amend flag
 * and can turn it off for multi-leg option orders and for order types that
 * BamlTradeOrderType.isSimpleType rejects. isExchangeAction tests the first action's text.
 */
package com.lanvofen.jmaf.baml.orderstatus;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;

public final class BamlOrderStatus {

    private String orderKey;
    /**
     * orderDate, orderTime and orderDateTime are filled separately, and no setter updates the
     * others. The code that fills the bean must keep all three describing the same moment.
     */
    private String orderDate;
    private String orderTime;
    private DateTime orderDateTime;
    private String accountNickname;
    private String accountNumber;
    /**
     * action and action2 pair up with securitySymbol and securitySymbol2, their market-data
     * symbols and the securityHeld flags. The second member of each pair stays null or false
     * unless it is set. Only action is consulted by isExchangeAction.
     */
    private String action;
    private String action2;
    private String securitySymbol;
    private String marketDataSecuritySymbol;
    private String securityDescription;
    /**
     * Six quantities stored independently as doubles, so fractional amounts fit. Nothing here
     * derives one from another; for example, remainingQuantity is not computed from orderQuantity
     * minus filledQuantity, so each must be set from the source data.
     */
    private double orderQuantity;
    private double filledQuantity;
    private double originalQuantity;
    private double remainingQuantity;
    private double executedQuantity;
    private double cancelQuantity;
    /**
     * Besides being displayed, this text is what isAmendEligible passes to
     * BamlTradeOrderType.isSimpleType. Changing its spelling can therefore change whether an order
     * counts as amendable.
     */
    private String orderTypeName;
    private double limitValue;
    private double stopPrice;
    private String duration;
    private String session;
    private String statusName;
    private String productType;
    /**
     * The accessors are getMFQuantityType and setMFQuantityType, so bean introspection names the
     * property MFQuantityType. The setter's parameter is called quantityType but writes this
     * field.
     */
    private String mfQuantityType;
    private double strikePrice;
    /**
     * Primitive int that reads 0 until set. The same holds for amendOrderIndex.
     */
    private int uniqueIndex;
    private String securitySymbol2;
    private String marketDataSecuritySymbol2;
    private boolean securityHeld;
    private boolean securityHeld2;
    private boolean cancelEligible;
    /**
     * Each of these booleans is stored as received and returned unchanged. They default to false,
     * so an unset flag reads the same as an explicit no.
     */
    private boolean gtcRenewalInd;
    private boolean expiry;
    /**
     * The limit flag is kept apart from limitValue and is not derived from it. Likewise price and
     * orderPrice are two independent values.
     */
    private boolean limit;
    private double price;
    private double orderPrice;
    private int amendOrderIndex;
    /**
     * Raw eligibility as received. Read it through isAmendEligible, which can only turn a true
     * into false and never turns a false into true.
     */
    private boolean amendEligible;
    private boolean multiLegOptionsOrder;
    private boolean multiLegQuantityReversed;
    private String underLyingSymbol;
    private String orderExecutionNumber;
    private DateTime asofDate;

    public final String getOrderKey() {
        return orderKey;
    }

    public final void setOrderKey(final String orderKey) {
        this.orderKey = orderKey;
    }

    public final String getOrderDate() {
        return orderDate;
    }

    public final void setOrderDate(final String orderDate) {
        this.orderDate = orderDate;
    }

    public final String getOrderTime() {
        return orderTime;
    }

    public final void setOrderTime(final String orderTime) {
        this.orderTime = orderTime;
    }

    public final DateTime getOrderDateTime() {
        return orderDateTime;
    }

    public final void setOrderDateTime(final DateTime orderDateTime) {
        this.orderDateTime = orderDateTime;
    }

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

    public final String getAction() {
        return action;
    }

    public final void setAction(final String action) {
        this.action = action;
    }

    public final String getAction2() {
        return action2;
    }

    public final void setAction2(final String action2) {
        this.action2 = action2;
    }

    public final String getSecuritySymbol() {
        return securitySymbol;
    }

    public final void setSecuritySymbol(final String securitySymbol) {
        this.securitySymbol = securitySymbol;
    }

    public final String getMarketDataSecuritySymbol() {
        return marketDataSecuritySymbol;
    }

    public final void setMarketDataSecuritySymbol(final String marketDataSecuritySymbol) {
        this.marketDataSecuritySymbol = marketDataSecuritySymbol;
    }

    public final String getSecurityDescription() {
        return securityDescription;
    }

    public final void setSecurityDescription(final String securityDescription) {
        this.securityDescription = securityDescription;
    }

    public final double getOrderQuantity() {
        return orderQuantity;
    }

    public final void setOrderQuantity(final double orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public final double getFilledQuantity() {
        return filledQuantity;
    }

    public final void setFilledQuantity(final double filledQuantity) {
        this.filledQuantity = filledQuantity;
    }

    public final double getOriginalQuantity() {
        return originalQuantity;
    }

    public final void setOriginalQuantity(final double originalQuantity) {
        this.originalQuantity = originalQuantity;
    }

    public final double getRemainingQuantity() {
        return remainingQuantity;
    }

    public final void setRemainingQuantity(final double remainingQuantity) {
        this.remainingQuantity = remainingQuantity;
    }

    public final double getExecutedQuantity() {
        return executedQuantity;
    }

    public final void setExecutedQuantity(final double executedQuantity) {
        this.executedQuantity = executedQuantity;
    }

    public final double getCancelQuantity() {
        return cancelQuantity;
    }

    public final void setCancelQuantity(final double cancelQuantity) {
        this.cancelQuantity = cancelQuantity;
    }

    public final String getOrderTypeName() {
        return orderTypeName;
    }

    public final void setOrderTypeName(final String orderTypeName) {
        this.orderTypeName = orderTypeName;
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

    public final String getStatusName() {
        return statusName;
    }

    public final void setStatusName(final String statusName) {
        this.statusName = statusName;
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

    public final void setMFQuantityType(final String quantityType) {
        this.mfQuantityType = quantityType;
    }

    public final double getStrikePrice() {
        return strikePrice;
    }

    public final void setStrikePrice(final double strikePrice) {
        this.strikePrice = strikePrice;
    }

    public final int getUniqueIndex() {
        return uniqueIndex;
    }

    public final void setUniqueIndex(final int uniqueIndex) {
        this.uniqueIndex = uniqueIndex;
    }

    public final String getSecuritySymbol2() {
        return securitySymbol2;
    }

    public final void setSecuritySymbol2(final String securitySymbol2) {
        this.securitySymbol2 = securitySymbol2;
    }

    public final String getMarketDataSecuritySymbol2() {
        return marketDataSecuritySymbol2;
    }

    public final void setMarketDataSecuritySymbol2(final String marketDataSecuritySymbol2) {
        this.marketDataSecuritySymbol2 = marketDataSecuritySymbol2;
    }

    public final boolean isSecurityHeld() {
        return securityHeld;
    }

    public final void setSecurityHeld(final boolean securityHeld) {
        this.securityHeld = securityHeld;
    }

    public final boolean isSecurityHeld2() {
        return securityHeld2;
    }

    public final void setSecurityHeld2(final boolean securityHeld2) {
        this.securityHeld2 = securityHeld2;
    }

    public final boolean isCancelEligible() {
        return cancelEligible;
    }

    public final void setCancelEligible(final boolean cancelEligible) {
        this.cancelEligible = cancelEligible;
    }

    public final boolean isGtcRenewalInd() {
        return gtcRenewalInd;
    }

    public final void setGtcRenewalInd(final boolean gtcRenewalInd) {
        this.gtcRenewalInd = gtcRenewalInd;
    }

    public final boolean isExpiry() {
        return expiry;
    }

    public final void setExpiry(final boolean expiry) {
        this.expiry = expiry;
    }

    public final boolean isLimit() {
        return limit;
    }

    public final void setLimit(final boolean limit) {
        this.limit = limit;
    }

    public final double getPrice() {
        return price;
    }

    public final void setPrice(final double price) {
        this.price = price;
    }

    public final double getOrderPrice() {
        return orderPrice;
    }

    public final void setOrderPrice(final double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public final int getAmendOrderIndex() {
        return amendOrderIndex;
    }

    public final void setAmendOrderIndex(final int amendOrderIndex) {
        this.amendOrderIndex = amendOrderIndex;
    }

    /**
     * Returns the stored flag after two filters. If the flag is false, the result is false.
     * Otherwise a multi-leg option order gives false. Otherwise the result is false unless
     * BamlTradeOrderType.isSimpleType accepts orderTypeName. Example: with amendEligible true and
     * multiLegOptionsOrder false, an order type that isSimpleType rejects yields false, and one it
     * accepts yields true. With multiLegOptionsOrder true the result is false whatever the type.
     */
    public final boolean isAmendEligible() {
        boolean rc;

        rc = amendEligible;

        // The checks run only when the stored flag is true, so a false flag returns at once
        // without calling isSimpleType.
        if (rc) {
            // Multi-leg is tested first, so for such orders isSimpleType is never consulted.
            if (isMultiLegOptionsOrder()) {
                rc = false;
            } else if (!BamlTradeOrderType.isSimpleType(orderTypeName)) {
                rc = false;
            }
        }
        return rc;
    }

    public final void setAmendEligible(final boolean amendEligible) {
        this.amendEligible = amendEligible;
    }

    public final boolean isMultiLegOptionsOrder() {
        return multiLegOptionsOrder;
    }

    public final void setMultiLegOptionsOrder(final boolean multiLegOptionsOrder) {
        this.multiLegOptionsOrder = multiLegOptionsOrder;
    }

    public final boolean isMultiLegQuantityReversed() {
        return multiLegQuantityReversed;
    }

    public final void setMultiLegQuantityReversed(final boolean multiLegQuantityReversed) {
        this.multiLegQuantityReversed = multiLegQuantityReversed;
    }

    public final String getUnderLyingSymbol() {
        return underLyingSymbol;
    }

    public final void setUnderLyingSymbol(final String underLyingSymbol) {
        this.underLyingSymbol = underLyingSymbol;
    }

    public final String getOrderExecutionNumber() {
        return orderExecutionNumber;
    }

    public final void setOrderExecutionNumber(final String orderExecutionNumber) {
        this.orderExecutionNumber = orderExecutionNumber;
    }

    public final DateTime getAsofDate() {
        return asofDate;
    }

    public final void setAsofDate(final DateTime asofDate) {
        this.asofDate = asofDate;
    }

    /**
     * Compares only action, not action2, and ignores case, so "Exchange" and "EXCHANGE" both
     * match. The literal is the receiver, so a null action returns false instead of throwing.
     */
    public final boolean isExchangeAction() {
        return "EXCHANGE".equalsIgnoreCase(action);
    }
}
