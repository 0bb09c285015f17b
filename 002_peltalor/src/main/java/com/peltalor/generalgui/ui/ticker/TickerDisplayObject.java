/*
 * Holds one ticker row: the tradable, a time, price, volume, row type, a buy or sell clue and the
 * subscription that produced it. For options, the constructor also snapshots the underlying's
 * getQuote(5) value. Identity rests on tradable and time alone. Equal rows share the same tradable
 * object and a date of equal value, whatever their price or type.
 */
package com.peltalor.generalgui.ui.ticker;

import com.peltalor.api.Option;
import com.peltalor.api.Tradable;
import com.peltalor.api.Price;

import java.util.Date;

import org.apache.log4j.Logger;

public class TickerDisplayObject
{
    public static final String COPYRIGHT = "Copyright (c) Acme Trading Software 2000-2005";

    private static final Logger logger = Logger.getLogger(TickerDisplayObject.class);

    /**
     * Row kinds stored in type; the constructor without a type argument uses LAST_TRADE_TYPE.
     */
    public static final int LAST_TRADE_TYPE = 0;
    public static final int RFQ_TYPE = 1;
    public static final int STRATEGY_CREATED_TYPE = 2;
    public static final int RFQT_TYPE = 3;
    public static final int RFQI_BUY_TYPE = 4;
    public static final int RFQI_SELL_TYPE = 5;
    public static final int RFQI_BOTH_TYPE = 6;
    public static final int EFS_TYPE = 7;
    public static final int EFP_TYPE = 8;
    public static final int BLOCK_TYPE = 9;

    /**
     * Values for clue. NO_CLUE stays unless the creator sets another value after construction.
     */
    public static final int NO_CLUE = 0;
    public static final int PROBABLY_A_SELL = 1;
    public static final int PROBABLY_A_BUY = 2;

    public Tradable market = null;
    public Date date = null;
    public Price price = null;
    public Price underlyingPrice = null;
    /**
     * Public and mutable, so the creator can assign the clue after building the row.
     */
    public int clue = NO_CLUE;
    public int type = LAST_TRADE_TYPE;
    /**
     * May be null, as in strategy-created rows.
     */
    private Integer volume;
    private SubscriptionItem generatedBy;

    public TickerDisplayObject(Tradable market, Price price, Integer volume, Date date, int type, SubscriptionItem generatedBy)
    {
        this.market = market;
        this.price = price;
        this.date = date;
        this.type = type;
        this.generatedBy = generatedBy;
        this.volume = volume;

        // market is dereferenced here, so the constructor needs a non-null tradable even though
        // getMarketName accepts null.
        if (market.getType() == Tradable.Type.OPTION)
        {
            Option option = (Option) market;
            Tradable underlying = option.getUnderlying();
            if (underlying != null)
            {
                this.underlyingPrice = underlying.getQuote(5);
                if (this.underlyingPrice != null)
                {
                    // A copy taken at construction is kept; a missing underlying or quote leaves
                    // underlyingPrice null.
                    this.underlyingPrice = this.underlyingPrice.copy();
                }
            }
        }
    }

    public TickerDisplayObject(Tradable market, Price price, Integer volume, Date date, SubscriptionItem generatedBy)
    {
        this(market, price, volume, date, LAST_TRADE_TYPE, generatedBy);
    }

    @Override
    public String toString()
    {
        return "Market = >" + getMarketName() + "< date = >" + date + "< volume =>" + getVolume() + "< price = >" + getPrice();
    }

    public String getMarketName()
    {
        if (market == null)
        {
            return null;
        }
        else
        {
            return market.getFullDisplayName();
        }
    }

    public Integer getVolume()
    {
        return volume;
    }

    /**
     * Unwraps the price to its double value, or null when the row has no price, as in
     * strategy-created rows.
     */
    public Double getPrice()
    {
        if (price == null)
        {
            return null;
        }
        else
        {
            return price.getValue();
        }
    }

    @Override
    public int hashCode()
    {
        int result = 17;

        // Only market and date feed the hash, matching equals; both must be non-null here.
        result = 37 * result + market.hashCode();
        result = 37 * result + date.hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (!(obj instanceof TickerDisplayObject))
        {
            return false;
        }

        TickerDisplayObject that = (TickerDisplayObject) obj;

        // Compares market by reference, so two different Tradable objects are never equal here
        // even if they describe the same instrument.
        return this.market == that.market && this.date.equals(that.date);
    }

    public SubscriptionItem getGeneratedBy()
    {
        return generatedBy;
    }
}
