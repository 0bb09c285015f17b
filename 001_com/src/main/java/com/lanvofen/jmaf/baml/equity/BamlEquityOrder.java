/*
 * Base equity order data: action, quantity, order type, price and duration on top of the common
 * order base, each with a plain getter and setter. The amend order type extends this class.
 */
package com.lanvofen.jmaf.baml.equity;

import com.lanvofen.jmaf.baml.tradingcommon.BamlOrderBase;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeActionType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeDurationType;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;

public class BamlEquityOrder extends BamlOrderBase
{
	private BamlTradeActionType equityAction;
	private double quantity;
	private BamlTradeOrderType orderType;
	/**
	 * Price is a boxed Double and stays null until set, whereas quantity is a primitive that reads
	 * 0.0 when unset. getPrice can therefore return null and must be checked before it is unboxed.
	 */
	private Double price;
	private BamlTradeDurationType duration;

	public BamlTradeActionType getEquityAction()
	{
		return equityAction;
	}

	public void setEquityAction(final BamlTradeActionType actionType)
	{
		this.equityAction = actionType;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public void setQuantity(final double quantity)
	{
		this.quantity = quantity;
	}

	public void setSellAll(final Boolean sellAll)
	{
		// Intentionally does nothing.
	}

	public BamlTradeOrderType getOrderType()
	{
		return orderType;
	}

	public void setOrderType(final BamlTradeOrderType TradeOrderType)
	{
		this.orderType = TradeOrderType;
	}

	public Double getPrice()
	{
		return price;
	}

	public void setPrice(final Double price)
	{
		this.price = price;
	}

	public BamlTradeDurationType getDuration()
	{
		return duration;
	}

	public void setDuration(final BamlTradeDurationType duration)
	{
		this.duration = duration;
	}
}
