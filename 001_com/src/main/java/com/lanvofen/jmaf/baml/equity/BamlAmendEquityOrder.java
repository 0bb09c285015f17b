/*
 * Holds the data for amending an existing equity order. It adds to the base equity order the
 * order's key and index, company name and symbol id, executed and remaining quantities, previous
 * price, quantity, order type and duration, order status, safe-pass status, and estimated charges.
 * Every member is a plain getter or setter that stores or returns its argument with no checks and
 * no cross-field logic. Keeping the executed and remaining quantities consistent with the order
 * quantity is therefore left to whoever fills the object. The class and all its own accessors are
 * final, so none of them can be extended or overridden.
 */
package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.tradingcommon.BamlOrderStatusType;
import com.lanvofen.jmaf.baml.tradingcommon.BamlSafePassStatus;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeDurationType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;

public final class BamlAmendEquityOrder extends BamlEquityOrder
{
	/**
	 * Key and index are separate identifiers, stored independently. Nothing here ties one to the
	 * other, and orderIndex reads 0 until it is set.
	 */
	private String orderKey;
	private int orderIndex;
	private String companyName;
	/**
	 * These four fields are primitives, so an unset value reads 0.0 and cannot be told apart from
	 * a real zero. Their setters accept any double, including negatives and NaN.
	 */
	private double executedQuantity;
	private double remainingQuantity;
	private double previousPrice;
	private double previousQuantity;
	/**
	 * The previous order type and previous duration stay null until their setters are called.
	 */
	private BamlTradeOrderType previousOrderType;
	private BamlTradeDurationType previousDuration;
	private String symbolId;
	private BamlOrderStatusType orderStatus;

	public final String getOrderKey()
	{
		return orderKey;
	}

	public final void setOrderKey(final String orderKeyIn)
	{
		orderKey = orderKeyIn;
	}

	public final int getOrderIndex()
	{
		return orderIndex;
	}

	public final void setOrderIndex(final int orderIndexIn)
	{
		orderIndex = orderIndexIn;
	}

	public final String getCompanyName()
	{
		return companyName;
	}

	public final void setCompanyName(final String companyNameIn)
	{
		companyName = companyNameIn;
	}

	public final double getExecutedQuantity()
	{
		return executedQuantity;
	}

	public final void setExecutedQuantity(final double executedQuantityIn)
	{
		executedQuantity = executedQuantityIn;
	}

	public final double getRemainingQuantity()
	{
		return remainingQuantity;
	}

	public final void setRemainingQuantity(final double remainingQuantityIn)
	{
		remainingQuantity = remainingQuantityIn;
	}

	public final double getPreviousPrice()
	{
		return previousPrice;
	}

	public final void setPreviousPrice(final double previousPriceIn)
	{
		previousPrice = previousPriceIn;
	}

	public final double getPreviousQuantity()
	{
		return previousQuantity;
	}

	public final void setPreviousQuantity(final double previousQuantityIn)
	{
		previousQuantity = previousQuantityIn;
	}

	public final BamlTradeOrderType getPreviousOrderType()
	{
		return previousOrderType;
	}

	public final void setPreviousOrderType(final BamlTradeOrderType actionType)
	{
		this.previousOrderType = actionType;
	}

	public final BamlTradeDurationType getPreviousDuration()
	{
		return previousDuration;
	}

	public final void setPreviousDuration(final BamlTradeDurationType previousDurationIn)
	{
		previousDuration = previousDurationIn;
	}


	public final String getSymbolId()
	{
		return symbolId;
	}

	public final void setSymbolId(final String symbolId)
	{
		this.symbolId = symbolId;
	}

	public final BamlOrderStatusType getOrderStatus()
	{
		return orderStatus;
	}

	public final void setOrderStatus(final BamlOrderStatusType orderStatus)
	{
		this.orderStatus = orderStatus;
	}

	/**
	 * This field is declared below the accessors above but behaves like the other reference
	 * fields: it is null until set and stored as given.
	 */
	private BamlSafePassStatus safePassStatus;

    public final BamlSafePassStatus getSafePassStatus()
    {
        return safePassStatus;
    }

    public final void setSafePassStatus(final BamlSafePassStatus safePassStatus)
    {
        this.safePassStatus = safePassStatus;
    }

    /**
     * The charge and estimate fields use boxed Double so that null can stand for no figure, unlike
     * the primitive quantity fields above. Unboxing one of them in arithmetic while it is null
     * throws a NullPointerException.
     */
    private Double handlingCharges;
	private Double estimatedFees;
	private Double estimatedCommission;
	private Double estimatedOrderAmount;
	private Double estimatedTotalAmount;

	public final Double getHandlingCharges()
	{
		return handlingCharges;
	}

	public final void setHandlingCharges(final Double handlingCharges)
	{
		this.handlingCharges = handlingCharges;
	}

	public final Double getEstimatedFees()
	{
		return estimatedFees;
	}

	public final void setEstimatedFees(final Double estimatedFees)
	{
		this.estimatedFees = estimatedFees;
	}

	public final Double getEstimatedCommission()
	{
		return estimatedCommission;
	}

	public final void setEstimatedCommission(final Double estimatedCommission)
	{
		this.estimatedCommission = estimatedCommission;
	}

	public final Double getEstimatedOrderAmount()
	{
		return estimatedOrderAmount;
	}

	public final void setEstimatedOrderAmount(final Double estimatedOrderAmount)
	{
		this.estimatedOrderAmount = estimatedOrderAmount;
	}

	public final Double getEstimatedTotalAmount()
	{
		return estimatedTotalAmount;
	}

	public final void setEstimatedTotalAmount(final Double estimatedTotalAmount)
	{
		this.estimatedTotalAmount = estimatedTotalAmount;
	}
}
