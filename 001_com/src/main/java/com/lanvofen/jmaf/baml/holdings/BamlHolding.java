/*
 * Holds one position in an account: security identifiers and names, quantity, price and value with
 * their changes, gain and loss, cost figures, classification and dates. Nearly every member just
 * stores or returns a field with no validation. There are two exceptions. The formatted quantity
 * is built from the numeric quantity on each call. The account number and name are not stored;
 * they are looked up through the account manager singleton by the stored account index whenever
 * they are read. Numeric fields read 0.0 when unset, while strings and dates read null.
 */
package com.lanvofen.jmaf.baml.holdings;

import com.lanvofen.jmaf.baml.common.SecurityType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;

/**
 * Represents a single holding.
 */
public final class BamlHolding
{
	private String customSecID;
	private SecurityType instrumentType;
	private double quantity;
	private double price;
	private double priceChange;
	private double value;
	private double valueChange;
	private double pct;
	private double pctChange;
	private String displayName;
	private String tickerSymbol;
	private String marketDataSymbol;
	private String cusip;
	private String contractNo;
	private String desc;
	private boolean sigEventInd;
	private DateTime heldSinceDate;

	/**
	 * The unrealized gain and loss value and percent are set independently. Nothing here computes
	 * either one from the other, or from cost basis and value.
	 */
	private double unrealizedGainLossValue;
	private double unrealizedGainLossPercent;

	private PositionType positionType;

	// Index of the account this holding belongs to, resolved through BamlAccountManager.
	private int accountIndex;

	private String pcCode;
	private double costBasis;

	/**
	 * The formatted unit cost and cost basis strings are set separately from their numeric fields,
	 * so updating unitCost or costBasis does not refresh them. Callers must keep each pair in
	 * step.
	 */
	private String unitCostFormatted;
	private String costBasisFormatted;
	/**
	 * This field is held separately from pctChange, and nothing here relates the two.
	 */
	private double pctChangePrice;

	public final String getCustomSecID()
	{
		return customSecID;
	}

	public final void setCustomSecID(String customSecID)
	{
		this.customSecID = customSecID;
	}

	public final SecurityType getInstrumentType()
	{
		return instrumentType;
	}

	public final void setInstrumentType(SecurityType instrumentType)
	{
		this.instrumentType = instrumentType;
	}

	public final double getQuantity()
	{
		return quantity;
	}

	public final String getFormattedQuantity()
	{
		// Picks the formatter overload by whether the quantity is whole. For 100.0, the value
		// equals its floor, so it is cast to the long 100 and formatted as an integer. For 12.5,
		// it does not, so the double overload is used. NaN fails the equality test and takes the
		// double branch.
		if (Math.floor(quantity) == quantity) {
			return BamlStandardActiveFieldFormater.format((long) quantity);
		} else {
			return BamlStandardActiveFieldFormater.format(quantity);
		}
	}

	public final void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public final double getPrice()
	{
		return price;
	}

	public final void setPrice(double price)
	{
		this.price = price;
	}

	public final double getPriceChange()
	{
		return priceChange;
	}

	public final void setPriceChange(double priceChange)
	{
		this.priceChange = priceChange;
	}

	public final double getValue()
	{
		return value;
	}

	public final void setValue(double value)
	{
		this.value = value;
	}

	public final double getValueChange()
	{
		return valueChange;
	}

	public final void setValueChange(double valueChange)
	{
		this.valueChange = valueChange;
	}

	public final double getPct()
	{
		return pct;
	}

	public final void setPct(double pct)
	{
		this.pct = pct;
	}

	public final double getPctChange()
	{
		return pctChange;
	}

	public final void setPctChange(double pctChange)
	{
		this.pctChange = pctChange;
	}

	public final String getDisplayName()
	{
		return displayName;
	}

	public final void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public final String getTickerSymbol()
	{
		return tickerSymbol;
	}

	public final void setTickerSymbol(String tickerSymbol)
	{
		this.tickerSymbol = tickerSymbol;
	}

	public final String getMarketDataSymbol()
	{
		return marketDataSymbol;
	}

	public final void setMarketDataSymbol(String marketDataSymbol)
	{
		this.marketDataSymbol = marketDataSymbol;
	}

	public final String getCusip()
	{
		return cusip;
	}

	public final void setCusip(String cusip)
	{
		this.cusip = cusip;
	}

	public final String getContractNo()
	{
		return contractNo;
	}

	public final void setContractNo(String contractNo)
	{
		this.contractNo = contractNo;
	}

	public final String getDesc()
	{
		return desc;
	}

	public final void setDesc(String desc)
	{
		this.desc = desc;
	}

	public final boolean isSigEventInd()
	{
		return sigEventInd;
	}

	public final void setSigEventInd(boolean sigEventInd)
	{
		this.sigEventInd = sigEventInd;
	}

	public final DateTime getHeldSinceDate()
	{
		return heldSinceDate;
	}

	public final void setHeldSinceDate(final DateTime heldSinceDate)
	{
		this.heldSinceDate = heldSinceDate;
	}

	public final double getUnrealizedGainLossValue()
	{
		return unrealizedGainLossValue;
	}

	public final void setUnrealizedGainLossValue(final double unrealizedGainLossValue)
	{
		this.unrealizedGainLossValue = unrealizedGainLossValue;
	}

	public final double getUnrealizedGainLossPercent()
	{
		return unrealizedGainLossPercent;
	}

	public final void setUnrealizedGainLossPercent(final double unrealizedGainLossPercent)
	{
		this.unrealizedGainLossPercent = unrealizedGainLossPercent;
	}

	/**
	 * Get the account number for this holding.
	 * @return the account number, or null if the account is not found.
	 */
	public final String getAccount()
	{
		// Resolves the account on every call from the manager's current state instead of caching
		// it, so the number follows any change in the manager's accounts. If setAccountIndex was
		// never called, the index is 0 and account 0 is looked up.
		final BamlAccount account = BamlAccountManager.getInstance().getAccount(accountIndex);
		// A null from the manager becomes a null result rather than an exception.
		if (account == null) {
			return null;
		} else {
			return account.getNumber();
		}
	}

    public final String getAccountName()
    {
        // Same per-call lookup as getAccount, returning the account name, or null when the manager
        // has no account for the index.
        final BamlAccount account = BamlAccountManager.getInstance().getAccount(accountIndex);
        if (account == null) {
            return null;
        } else {
            return account.getName();
        }
    }

	/**
	 * Set the account index associated with this holding.
	 * @param accountIndex the index of the account associated with this holding.
	 */
	public final void setAccountIndex(int accountIndex)
	{
		// Only the index is stored here; the account number and name are always read through the
		// account manager when they are requested.
		this.accountIndex = accountIndex;
	}

	public final String getPcCode()
	{
		return pcCode;
	}

	public final void setPcCode(String pcCode)
	{
		this.pcCode = pcCode;
	}

	public final PositionType getPositionType()
	{
		return positionType;
	}

	public final void setPositionType(PositionType positionType)
	{
		this.positionType = positionType;
	}

	private double unitCost;

	public final double getUnitCost()
	{
		return unitCost;
	}

	public final void setUnitCost(double unitCost)
	{
		this.unitCost = unitCost;
	}

	public final double getCostBasis()
	{
		return costBasis;
	}

	public final void setCostBasis(double costBasis)
	{
		this.costBasis = costBasis;
	}

	public final String getUnitCostFormatted()
	{
		return unitCostFormatted;
	}

	public final void setUnitCostFormatted(String unitCostFormatted)
	{
		this.unitCostFormatted = unitCostFormatted;
	}

	public final String getCostBasisFormatted()
	{
		return costBasisFormatted;
	}

	public final void setCostBasisFormatted(String costBasisFormatted)
	{
		this.costBasisFormatted = costBasisFormatted;
	}

	public final double getPctChangePrice()
	{
		return pctChangePrice;
	}

	public final void setPctChangePrice(double pctChangePrice)
	{
		this.pctChangePrice = pctChangePrice;
	}

	/**
	 * Sector and sizeNStyle are plain strings, null until set, with no check on their values.
	 */
	private String sector;

	public final String getSector()
	{
		return sector;
	}

	public final void setSector(String sector)
	{
		this.sector = sector;
	}

	private String sizeNStyle;

	public final String getSizeNStyle()
	{
		return sizeNStyle;
	}

	public final void setSizeNStyle(String sizeNStyle)
	{
		this.sizeNStyle = sizeNStyle;
	}

	private DateTime lastUpdatedESTDate;

	public final DateTime getLastUpdatedESTDate()
	{
		return lastUpdatedESTDate;
	}

	/**
	 * Stores the DateTime as given; no time-zone conversion is done here.
	 */
	public final void setLastUpdatedESTDate(final DateTime lastUpdatedESTDateIn)
	{
		lastUpdatedESTDate = lastUpdatedESTDateIn;
	}
}
