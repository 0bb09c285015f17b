/*
 * Tracks one account's position in a single tradable: working orders grouped by price level,
 * applied fills and start-of-day adjustments, and the lot, value, average-price and
 * profit-and-loss figures derived from them. Orders enter through addOrder and are then followed
 * through property-change listeners, so the outstanding buy and sell lots stay current as orders
 * are edited, filled, expired or moved to another account. Fills enter through applyFill or
 * setCurrentAdjustment, and each change reruns the stock, option and future value passes and then
 * the P&L pass. Market prices come from the tradable through a price-change subscription that
 * exists while any position or change listener is registered. On a position with an account,
 * adding or removing orders and fills and setting the current adjustment are repeated on a
 * per-tradable position kept in a static map. Subclasses supply adjustValue and onValuesChanged.
 */
package com.peltalor.api.common;

import com.peltalor.api.Basket;
import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.Option;
import com.peltalor.api.Fill;
import com.peltalor.api.FillType;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.Order;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderView;
import com.peltalor.api.OrderType;
import com.peltalor.api.PositionAdjustment;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.PositionChangeListener;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.Position;
import com.peltalor.api.PositionEvent;
import com.peltalor.api.PositionListener;
import com.peltalor.api.Side;
import com.peltalor.api.common.prices.PriceModelFactory;
import com.peltalor.util.Check;
import com.peltalor.util.ObservableModel;
import com.peltalor.util.SortedList;
import com.peltalor.util.Disposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * Acts as a PriceChangeListener so market moves recompute P&L, and as a PropertyChangeListener so
 * edits to tracked orders and their account reassignments update lot counts or trigger a transfer.
 */
public abstract class AbstractTraderPosition extends ObservableModel implements PriceChangeListener, Position, Disposable, PropertyChangeListener
{
	/**
	 * Simple Subscription Digest to use when subscribing to live price data
	 */
	private static final Digest DIGEST;
	
	/**
	 * Built once when the class loads; every market price lookup in this class passes
	 * DigestKeys.keyOf(DIGEST) together with a numeric price key.
	 */
	static 
	{
		DIGEST = new RequestDigest();
	}
	
	/**
	 * Empty subclass that exists only to give the class a concrete Digest instance to pass to the
	 * key lookup.
	 */
	private static final class RequestDigest extends Digest
	{
	}
	
	protected static final Logger logger = Logger.getLogger(AbstractTraderPosition.class);
	
	/**
	 * Shared by every position to keep its adjustments sorted. The value passes walk this order
	 * from the last element back, so the ordering decides which trades count as still open.
	 */
	private static TradeComparator positionAdjustmentComparator = new TradeComparator();
	
	/**
	 * Starting value for several fields; it is also added to most getter results, which leaves
	 * those results unchanged.
	 */
	protected static final double DOUBLE_CONSTANT = 0.0;
	
	/**
	 * The current PositionAdjustment on this position 
	 */
	private StartOfDayTrade currentAdjustment;

	/**
	 * Tracks price positions by a specific Price that this position is linked to
	 */
	private ConcurrentHashMap<Price, OrderView> pricePositions;
	
	/**
	 * A List of listeners that are notified when specific updates are made to this position 
	 */
	private EventListenerList positionListeners;
	
	/**
	 * A List of PositionChangeListener that are notified when this position has a general update
	 */
	private EventListenerList changeListeners;
	
	/**
	 * Currently adjusted stock value. Includes all trades relevant to
	 * the net number of lots bought/sold.
	 */
	protected double adjustedValue = DOUBLE_CONSTANT;
	/**
	 * Value at trade prices of the open option lots, built like adjustedValue but only from
	 * StartOfDayTrade adjustments.
	 */
	protected double optionValue = DOUBLE_CONSTANT;
	/**
	 * Value at trade prices of the open future lots, built like adjustedValue but only from
	 * FuturePositionAdjustment adjustments.
	 */
	protected double futureValue = DOUBLE_CONSTANT;
	
	/**
	 * Adjustments applied to this position, including the current adjustment.
	 */
	protected SortedList adjustments;
	
	/**
	 * Tradable this position is for
	 */
	protected Tradable tradable;
	
	/**
	 * Trader Account this position is linked to
	 */
	protected TraderAccount traderAccount;
	
	/**
	 * Net value of all adjustments (bought value minus sold value).
	 */
	protected double totalValue;
	/**
	 * Net value (bought value minus sold value) over StartOfDayTrade adjustments; futureTotalValue
	 * below does the same over FuturePositionAdjustment ones.
	 */
	protected double optionTotalValue;
	protected double futureTotalValue;
	
	/**
	 *  Bought lots
	 */
	public int boughtLots;
	/**
	 * Counts only the lots of StartOfDayTrade adjustments, while boughtLots counts every
	 * adjustment.
	 */
	protected int optionBoughtLots;
	/**
	 * Counts only the lots of FuturePositionAdjustment adjustments.
	 */
	protected int futureBoughtLots;
	
	/**
	 *  Sold lots
	 */
	public int soldLots;
	protected int optionSoldLots;
	protected int futureSoldLots;
	
	/**
	 *  Bought/sold values of all adjustments
	 */
	protected double buyValue;
	protected double sellValue;
	/**
	 * Gross bought and sold values over future adjustments, rebuilt from zero on each
	 * recalcFutureValues pass.
	 */
	protected double futureBuyValue;
	protected double futureSellValue;
	/**
	 * Gross bought and sold values over option adjustments, rebuilt from zero on each
	 * recalcOptionValues pass.
	 */
	protected double optionBuyValue;
	protected double optionSellValue;
	
	/**
	 *  Lots of working buy/sell orders
	 */
	protected int buyLots;
	/**
	 * Like buyLots, kept as a running sum: updateOrderLots adds each order's change in outstanding
	 * lots rather than recounting every order.
	 */
	protected int sellLots;
	
	/**
	 *  Average price of net holdings
	 */
	public double averagePrice;	
	protected double optionAveragePrice;
	protected double futureAveragePrice;
	/**
	 * Gross value divided by lots on the matching side, or 0 when that value is 0; set on every
	 * P&L pass.
	 */
	protected double buyAveragePrice;
	protected double futureBuyAveragePrice;
	protected double futureSellAveragePrice;
	protected double optionBuyAveragePrice;
	protected double optionSellAveragePrice;
	protected double sellAveragePrice;
	
	/**
	 * Unrealized PnL is the value of open holdings based on the market price
	 */
	protected double stockUnrealizedPnl;
	/**
	 * Remain zero until the first option or future P&L pass runs.
	 */
	protected double optionUnrealizedPnl = DOUBLE_CONSTANT;
	protected double futureUnrealizedPnl = DOUBLE_CONSTANT;
	
	/**
	 *  realized PnL is the value of closed holdings based on the set prices
	 */
	protected double realizedPnl;
	protected double futureRealizedPnl;
	protected double optionRealizedPnl;
	
	/**
	 * Total PnL is the unrealized PnL plus the realized PnL
	 */
	protected double totalPnl, optionTotalPnl, futureTotalPnl, optionPremium;
	
	/**
	 * 	Bid P&L
	 */
	protected double bidPnl;
	
	/**
	 * Ask P&L
	 */
	protected double askPnl;
	
	/** 
	 * a HashMap containing the amount of lots counted for each order
	 */
	private HashMap<Order, Integer> orderLots;
	
	/**
	 * Last market price
	 */
	private Price lastPrice;
	
	/**
	 * Tag Positions for position of a tag.
	 */
	private static HashMap<Tradable, AbstractTraderPosition> tagPositions;
	
	/**
	 * Creates a position for the given tradable and trader account
	 * @param a_tradable
	 * @param a_traderAccount
	 */
	public AbstractTraderPosition(Tradable a_tradable, TraderAccount a_traderAccount)
	{
		// The position itself is created with no orders, adjustments, listeners or price
		// subscription; each is attached later through the methods below.
		super();
		
		// The tradable must be present; the account may be null, and a null account marks a
		// position that forwards nothing to the per-tradable position.
		Check.notNull(a_tradable, "Tradable is null");
		
		// The comparator fixes the iteration order that recalcStockValues and its option and
		// future twins rely on.
		adjustments = new SortedList(positionAdjustmentComparator);
		
		tradable = a_tradable;
		
		traderAccount = a_traderAccount;
		
		pricePositions = new ConcurrentHashMap<Price, OrderView>();
		orderLots = new HashMap<Order, Integer>();
		
		// The static map is created by the first position constructed and is then shared by every
		// position in the process.
		if(tagPositions == null)
		{
			tagPositions = new HashMap<Tradable, AbstractTraderPosition>();
		}
		
		// At most one per-tradable position is made per tradable, and only positions with an
		// account create it.
		if(!tagPositions.containsKey(a_tradable) && a_traderAccount != null)
		{
			tagPositions.put(a_tradable, new TagPosition(a_tradable));
		}
	}
	
	/**
	 * @see com.peltalor.api.Position#getTagPosition()
	 */
	@Override
	public Position getTagPosition()
	{
		Position returnTagPosition;
		
		// Positions without an account always get null; for the others the map entry made in the
		// constructor is returned.
		if(traderAccount != null)
		{
			returnTagPosition = tagPositions.get(tradable);
		}
		else
		{
			returnTagPosition = null;
		}
		
		return returnTagPosition;
	}
	
	/**
	 * Adds an order to this position for tracking
	 * @param a_order The order that has to be tracked
	 */
	public void addOrder(Order a_order)
	{
		
		// A null order is logged and ignored, leaving all state unchanged.
		if (a_order == null)
		{
			logger.error("Null Order received");
			return;
		}

		// Orders that are no longer live are not tracked at all, so they add no price level and no
		// outstanding lots.
		if (!a_order.isLive())
		{
			return;
		}
		
		OrderData strategy = a_order.getStrategy();
		Price price = strategy.getPrice();

		// A missing price is an error only when the order type needs at least one price.
		// Otherwise, or when the type is null, a zero price from the order tradable's price model
		// is used, so all such orders share one price level.
		if (price == null)
		{
			OrderType type = a_order.getType();
			if (type != null && type.getNumPricesReqd() > 0)
			{
				logger.error("Null Price received for order type "
						+ a_order.getType());
				return;
			}
			
			Tradable tradable = a_order.getTradable();
			
			price = PriceModelFactory.
			create(tradable.getPriceType(), tradable.getPriceFormat(), tradable).toPrice(0.0);
		}

		// Levels are keyed by Price, so orders at the same price share one OrderPositionModel,
		// which is created the first time that price is seen.
		OrderPositionModel positionModel = (OrderPositionModel) getPriceLevel(price);

		if (positionModel == null)
		{
			positionModel = new OrderPositionModel(this, price);

			pricePositions.put(price, positionModel);
		}

		// After the order joins its level its outstanding lots are counted, and this position
		// starts listening for the order's "traderAccount" and "orderInfo" changes, which reach
		// propertyChange.
		positionModel.addOrder(a_order);

		// register ourselves as a listener for order data changes
		updateOrderLots(a_order);
		subscribeToOrder(a_order);
		
		// Positions with an account repeat the addition on the per-tradable position, so that
		// position tracks the orders of every account on the tradable.
		if(traderAccount != null)
		{
			AbstractTraderPosition tagPosition = tagPositions.get(tradable);
			tagPosition.addOrder(a_order);
		}

	}
	
	/**
	 * 	Modifies the count of lots associated with 
	 * a specific order according to its size 
	 * @param a_order
	 */
	private synchronized void updateOrderLots(Order a_order)
	{
		// Synchronized because it is called both from addOrder and removeOrder and from order
		// property-change callbacks, and it reads and writes orderLots, buyLots and sellLots
		// together.
		OrderData strategy = a_order.getStrategy();
		
		int lots = 0;
											
		// Only orders still working count: lots ordered minus lots filled. Completed or inactive
		// orders count 0.
		if (!strategy.isCompleted() && !strategy.isInactive())
		{
			lots = strategy.getLots() - strategy.getFilledLots();
		}
										
		TraderAccount toTA = strategy.getTraderAccount();
											
		// An order that now belongs to a different account, or that has expired or been purged,
		// also counts 0, so its lots drop out on its next update.
		if ((traderAccount != null && traderAccount != toTA) || isExpired(a_order))
		{
			lots = 0;
		}
											
		// Only the difference from the last recorded count is applied. Example: an order recorded
		// at 10 lots that now has 4 filled gives lots 6 and change -4, so buyLots falls by 4 for a
		// buy.
		Integer remainder = orderLots.get(a_order);
		int change = lots;
											
		if (remainder != null)
		{
			change -= remainder.intValue();
		}
											
		// Every side other than BUY is counted as selling.
		if (a_order.getSide() == Side.BUY)
		{
			buyLots += change;
		}
		else
		{
			sellLots += change;
		}
										
		orderLots.put(a_order, lots);
										
		// The subclass hook runs only on a real change, but the account is told its positions
		// changed on every call.
		if (change != 0)
		{
			notifyValuesChanged();
		}
											
		if (toTA != null)
		{
			toTA.positionsChanged();
		}
		
	}
	
    private boolean isExpired(Order a_order)
    {
        // Both EXPIRED and PURGED count as expired for lot counting.
        ExpiryStatus expiryStatus = a_order.getExpiryStatus();

        return expiryStatus == ExpiryStatus.EXPIRED
                || expiryStatus == ExpiryStatus.PURGED;
    }
	
	/**
	 * @see com.peltalor.api.Position#getTradable2()
	 */
	@Override
	public Tradable getTradable2()
	{
		return tradable;
	}
	
	/**
	 * @see com.peltalor.api.Position#getTraderAccount()
	 */
	@Override
	public TraderAccount getTraderAccount()
	{
		return traderAccount;
	}
	
	/**
	 * @see com.peltalor.api.Position#getSoldLots()
	 */
	@Override
	public int getSoldLots()
	{
		return soldLots;
	}
	
	/**
	 * @see com.peltalor.api.Position#getFutureSoldLots()
	 */
	@Override
	public int getFutureSoldLots()
	{
		return futureSoldLots;
	}
	
	/**
	 * @see com.peltalor.api.Position#getOptionSoldLots()
	 */
	@Override
	public int getOptionSoldLots()
	{
		return optionSoldLots;
	}

	/**
	 * @see com.peltalor.api.Position#getBoughtLots()
	 */
	@Override
	public int getBoughtLots()
	{
		return boughtLots;
	}
	
	/**
	 * @see com.peltalor.api.Position#getFutureBoughtLots()
	 */
	@Override
	public int getFutureBoughtLots()
	{
		return futureBoughtLots;
	}
	
	/**
	 * @see com.peltalor.api.Position#getOptionBoughtLots()
	 */
	@Override
	public int getOptionBoughtLots()
	{
		return optionBoughtLots;
	}

	/**
	 * @see com.peltalor.api.Position#getBuyLots()
	 */
	@Override
	public int getBuyLots()
	{
		return buyLots;
	}
	
	/**
	 * @see com.peltalor.api.Position#getSellLots()
	 */
	@Override
	public int getSellLots()
	{
		return sellLots;
	}

	/**
	 * Net Holdings Average Price
	 * @see com.peltalor.api.Position#getAveragePrice()
	 */
	@Override
	public double getAveragePrice()
	{
		// This getter and the average-price and P&L getters below return the figures stored by the
		// last recalcStockPnl pass; they compute nothing themselves except where option pricing is
		// in use.
		double price = averagePrice + DOUBLE_CONSTANT ;
		
		return price;
	}
	
	/**
	 * Future Net Holdings Average Price 
	 * @see com.peltalor.api.Position#getFutureAveragePrice()
	 */
	@Override
	public double getFutureAveragePrice()
	{
		double price = futureAveragePrice + DOUBLE_CONSTANT ;
		
		return price;
	}
	
	/**
	 * Option Net Holdings Average Price 
	 * @see com.peltalor.api.Position#getOptionAveragePrice()
	 */
	@Override
	public double getOptionAveragePrice()
	{
		double price = optionAveragePrice + DOUBLE_CONSTANT ;
		return price;
	}
	
	/**
	 * 
	 * Buy Average Price
	 * @see com.peltalor.api.Position#getBuyAveragePrice()
	 */
	@Override
	public double getBuyAveragePrice()
	{
		double price = buyAveragePrice + DOUBLE_CONSTANT ;
		
		return price;
	}
	
	/**
	 * Future Buy Average Price
	 * @see com.peltalor.api.Position#getFutureBuyAveragePrice()
	 */
	@Override
	public double getFutureBuyAveragePrice() 
	{
		double price = futureBuyAveragePrice + DOUBLE_CONSTANT ;
		
		return price;
	}

	/**
	 * Option Buy Average Price
	 * @see com.peltalor.api.Position#getOptionBuyAveragePrice()
	 */
	@Override
	public double getOptionBuyAveragePrice() 
	{
		double price = optionBuyAveragePrice + DOUBLE_CONSTANT ;
		
		return price;
	}
	
	/**
	 * 
	 * Sell Average Price
	 * @see com.peltalor.api.Position#getSellAveragePrice()
	 */
	@Override
	public double getSellAveragePrice()
	{
		double price = sellAveragePrice  + DOUBLE_CONSTANT ;
		
		return price;
	}

	/**
	 * 
	 * Future Sell Average Price
	 * @see com.peltalor.api.Position#getFutureSellAveragePrice()
	 */
	@Override
	public double getFutureSellAveragePrice()
	{
		double price = futureSellAveragePrice  + DOUBLE_CONSTANT ;
		
		return price;
	}

	/**
	 * 
	 * Option Sell Average Price
	 * @see com.peltalor.api.Position#getOptionSellAveragePrice()
	 */
	@Override
	public double getOptionSellAveragePrice()
	{
		double price = optionSellAveragePrice  + DOUBLE_CONSTANT ;
		
		return price;
	}
	
	/**
	 * 
	 * 	Unrealized P&L
	 *	@see com.peltalor.api.Position#getUnrealizedPnl()
	 */
	@Override
	public double getUnrealizedPnl()
	{
		double pnl;
		
		// With option pricing the figure is worked out at call time by calcStockUnrealizedPnl;
		// otherwise the value stored by the last P&L pass is returned.
		if (usesOptionPricing()) {
			pnl = calcStockUnrealizedPnl() + DOUBLE_CONSTANT ;
		} else {
			pnl = stockUnrealizedPnl + DOUBLE_CONSTANT ;
		}
		
		return pnl;
	}
	
	/**
	 * 
	 * Option Unrealized P&L
	 * @see com.peltalor.api.Position#getOptionUnrealizedPnl()
	 */
	@Override
	public double getOptionUnrealizedPnl()
	{
		double pnl = optionUnrealizedPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * 
	 * Option Total P&L
	 * @see com.peltalor.api.Position#getOptionTotalPnl()
	 */
	@Override
	public double getOptionTotalPnl()
	{
		double pnl = optionTotalPnl + DOUBLE_CONSTANT ;

		return pnl;
	}

	/**
	 * 
	 * Future Unrealized P&L
	 * @see com.peltalor.api.Position#getFutureUnrealizedPnl()
	 */
	@Override
	public double getFutureUnrealizedPnl()
	{
		double pnl = futureUnrealizedPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * 
	 * Future Total P&L
	 * @see com.peltalor.api.Position#getFutureTotalPnl()
	 */
	@Override
	public double getFutureTotalPnl()
	{
		double pnl = futureTotalPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * Realized P&L 
	 * @see com.peltalor.api.Position#getRealizedPnl()
	 */
	@Override
	public double getRealizedPnl()
	{
		double pnl = realizedPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * Future Realized P&L 
	 * @see com.peltalor.api.Position#getFutureRealizedPnl()
	 */
	@Override
	public double getFutureRealizedPnl()
	{
		double pnl = futureRealizedPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * Option Realized P&L  
	 * @see com.peltalor.api.Position#getOptionRealizedPnl()
	 */
	@Override
	public double getOptionRealizedPnl()
	{
		double pnl = optionRealizedPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * Total P&L 
	 * @see com.peltalor.api.Position#getTotalPnl()
	 */
	@Override
	public double getTotalPnl()
	{
		double pnl;
		
		// With option pricing the total comes from the case analysis in calcAdjustedTotalPnl;
		// otherwise from the last P&L pass.
		if (usesOptionPricing()) {
			pnl = calcAdjustedTotalPnl() + DOUBLE_CONSTANT ;
		} else {
			pnl = totalPnl + DOUBLE_CONSTANT ;
		}
		
		return pnl;
	}
	
	/**
	 * Bid P&L
	 * @see com.peltalor.api.Position#getBidPnl()
	 */
	@Override
	public double getBidPnl()
	{
		double pnl = bidPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}

	/**
	 * Ask P&L
	 * @see com.peltalor.api.Position#getAskPnl()
	 */
	@Override
	public double getAskPnl()
	{
		double pnl = askPnl + DOUBLE_CONSTANT ;
		
		return pnl;
	}
	
	/**
	 * Returns an OrderView associated with a specific price
	 */
	@Override
	public OrderView getPriceLevel(Price a_price)
	{
		// dispose sets the map to null, so lookups recreate an empty map instead of failing.
		if (pricePositions == null)
		{
			pricePositions = new ConcurrentHashMap<Price, OrderView>();
		}
		
		return pricePositions.get(a_price);
	}
	
	/**
	 * Returns an Iterator containing all Price positions that are being tracked
	 */
	@Override
	public Iterator<OrderView> getPriceLevels()
	{
		// Iterates the live map values; levels added later may or may not appear, as for any
		// ConcurrentHashMap view.
		if (pricePositions == null)
		{
			pricePositions = new ConcurrentHashMap<Price, OrderView>();
		}
		
		return pricePositions.values().iterator();
	}
	
	/**
	 * Disposes the position and all of its related data
	 */
	@Override
	public void dispose()
	{
		// Each order on each level is unsubscribed, and on positions with an account it is also
		// removed from the per-tradable position, before the level drops its listeners.
		if (pricePositions != null)
		{
			//remove all orders from tag position
			AbstractTraderPosition tagPosition = tagPositions.get(tradable);
			
			Iterator iter = pricePositions.values().iterator();
			
			while (iter.hasNext())
			{
				OrderPositionModel op = (OrderPositionModel) iter.next();
				
				ListModel model = op.getLevelsModel();
				
				for (int i = 0; i < model.getSize(); i++)
				{
					Order o = (Order) model.getElementAt(i);
					unsubscribeFromOrder(o);
					if (traderAccount != null)
					{
						tagPosition.removeOrder(o);
					}
				}
				
				op.removeListeners();
			}
		
			pricePositions.clear();
			// A later getPriceLevel or getPriceLevels call makes a new empty map.
			pricePositions = null;
		}
		
		adjustments.clear();
	}
	
	/**
	 * Adds a PositionListener to this class for notification	
	 * @param a_listener PositionListener to be notified when this position is updated
	 */
	@Override
	public void addPositionListener(PositionListener a_listener)
	{
		// The list is created lazily on the first listener.
		if (positionListeners == null)
		{
			positionListeners = new EventListenerList();
		}
		
		// Removing before adding makes a second add of the same listener leave a single entry.
		positionListeners.remove(PositionListener.class, a_listener);
		positionListeners.add(PositionListener.class, a_listener);
		
		// A count of 1 means this listener is the first, so the price subscription is made sure
		// of.
		if (positionListeners.getListenerCount() == 1)
		{
			updateSubscription();
		}
	}

	/**
	 * Adds a PositionChangeListener to this class for notification
	 * @param a_listener PositionChangeListener to be notified when this position is updated
	 */
	public void addChangeListener(final PositionChangeListener a_listener)
	{
		if (changeListeners == null)
		{
			changeListeners = new EventListenerList();
		}
		
		changeListeners.remove(PositionChangeListener.class, a_listener);
		changeListeners.add(PositionChangeListener.class, a_listener);
		
		if (changeListeners.getListenerCount() == 1)
		{
			onFirstChangeListener(a_listener);
		}
	}
	
	/**
	 * Hook for subclasses; by default it only makes sure of the price subscription.
	 */
	protected void onFirstChangeListener(PositionChangeListener a_listener)
	{
		updateSubscription();
	}
	
	protected void onLastChangeListener(PositionChangeListener a_listener)
	{
		updateSubscription();
	}
	
	/**
	 * Whether this position is registered as a price change listener on its tradable; changed only
	 * by updateSubscription.
	 */
	boolean subscribed = false;

	private void updateSubscription()
	{
		// Unsubscribes only when both listener lists are empty and a subscription exists. In any
		// other case where no subscription exists it subscribes; with one in place and listeners
		// present, nothing happens.
		if ((changeListeners == null || changeListeners.getListenerCount() == 0)
				&& (positionListeners == null || positionListeners.getListenerCount() == 0)
				&& subscribed)
		{
			subscribed = false;
			
			tradable.removePriceChangeListener(this);
		}
		else if (!subscribed)
		{
			subscribed = true;
			
			tradable.addPriceChangeListener(this);
		}
	}
	
	/**
	 * Removes a specified PositionListner from this class
	 * @param a_listener PositionListener to be removed from this position
	 * @return boolean representing status of removal
	 */
	@Override
	public boolean removePositionListener(PositionListener a_listener)
	{
		// Returns false when there is no list or the listener is not in it. Returns true only when
		// this removal empties the list, after the subscription is updated; removing one of
		// several listeners returns false.
		if (positionListeners != null)
		{
			if (!containsListener(positionListeners.getListenerList(), a_listener))
			{
				return false;
			}
			positionListeners.remove(PositionListener.class, a_listener);

			if (positionListeners.getListenerCount() == 0)
			{
				updateSubscription();
				return true;
			}
		}
		
		return false;
	}

	/**
	 * getListenerList alternates class entries and listener entries; an identity scan over all
	 * entries finds the listener.
	 */
	private boolean containsListener(Object[] listenerList, PositionListener listener)
	{
		boolean found = false;
		
		for (Object element : listenerList)
		{
			if (element == listener)
			{
				found = true;
				break;
			}
		}
		
		return found;
	}

	/**
	 * Does no membership check: it returns true, after the last-listener hook, whenever the list
	 * is empty after the removal, even if the listener was never added.
	 */
	public boolean removeChangeListener(PositionChangeListener a_listener)
	{
		if (changeListeners != null)
		{
			changeListeners.remove(PositionChangeListener.class, a_listener);

			if (changeListeners.getListenerCount() == 0)
			{
				onLastChangeListener(a_listener);
				return true;
			}
		}
		return false;
	}

	/**
	 * Notifies all the PositionListeners associated with this 
	 * class that it has been updated. Each of the arguments should
	 * have been created from the updated position.
	 */
	protected void firePositionChanged(Price a_price, long a_time)
	{
		Object[] listeners;
		int nlisteners;
		
		PositionEvent pe;
						
		// The event is built on the first listener only, so one instance is shared by all
		// listeners and none is made when the list is empty.
		pe = null;
						
		if(positionListeners != null)
		{
			listeners = positionListeners.getListenerList();
			nlisteners = listeners.length;
			// The listener array holds (class, listener) pairs, so the loop steps by 2 and reads
			// the listener at i+1.
			for (int i = 0; i < nlisteners; i+=2 )
			{
				if(pe == null)
				{
					pe = new PositionEvent(this.tradable, a_price, traderAccount, a_time);
				}
							
				((PositionListener)listeners[i+1]).positionChanged(pe);
			}
		}
	}
	
	/**
	 * Notifies all the PositionChangeListeners that this position has changed.
	 */
	public void fireChangeListeners()
	{
		// Runs on the calling thread; applyAdjustment reaches it through runOnEdt, while
		// priceChange calls it directly.
		if (changeListeners != null)
		{
			Object[] listeners = changeListeners.getListenerList();
			int nlisteners = listeners.length;
			
			for (int i = 0; i < nlisteners; i+=2)
			{	
				((PositionChangeListener)listeners[i+1]).positionChanged();
			}
		}
	}
	
	/**
	 * @see com.peltalor.api.Position#getAdjustments()
	 */
	@Override
	public ListModel getAdjustments()
	{
		// Returns the sorted list field itself, so callers see later additions and removals.
		return adjustments;
	}
	
	/**
	 * @see com.peltalor.api.Position#hasAdjustments()
	 */
	@Override
	public boolean hasAdjustments()
	{
		return adjustments.size() > 0;
	}
	
	/**
	 * Checks whether the given fill has been applied to this position.
	 */
	public boolean containsFill(Fill a_fill)
	{
		// applyAdjustment runs the same membership check and skips adjustments already present.
		return adjustments.contains(a_fill);
	}
	
	/**
	 * Applies a fill to this position unless it is retained or purged.
	 */
    public void applyFill(Fill a_fill)
    {
        // Retained fills and purged fills are neither applied here nor passed on to the
        // per-tradable position.
        if ((a_fill.getFillType() == FillType.RETAINED)
                || (a_fill.getExpiryStatus() == ExpiryStatus.PURGED))
        {
            return;
        }

        applyAdjustment(a_fill);
        
        // The same fill is then applied to the per-tradable position, where its own duplicate
        // check applies.
        if(traderAccount != null)
        {
        	final AbstractTraderPosition tagPosition = tagPositions.get(tradable);
			tagPosition.applyFill(a_fill);
        }
    }

    /**
	 * Removes an adjustment from this position.
	 */
    public void removeAdjustment(PositionAdjustment a_adjustment)
    {
        // Logged at warn level on every call. The unapply below does nothing when the adjustment
        // is absent, but the call is still passed on to the per-tradable position.
        logger
                .warn(String
                        .format(
                                "Removing position adjustment.\nPosition: %s\nPosition Adjustment: %s",
                                this, a_adjustment));

        unapplyAdjustment(a_adjustment);
        
        if(traderAccount != null)
        {
        	AbstractTraderPosition tagPosition = tagPositions.get(tradable);
			tagPosition.removeAdjustment(a_adjustment);
        }
    }
    
    private void applyAdjustment(PositionAdjustment a_adjustment)
    {        
        // A duplicate or an adjustment without a price leaves every counter and the list unchanged
        // and fires no listeners.
        if (!canAddAdjustment(a_adjustment))
        {
            return;
        }

        adjustments.add(a_adjustment);
        
        // Counters and net values are updated before the passes, because the value passes read the
        // lot counters and recalcStockPnl reads the values those passes produce.
        addTotalValue(a_adjustment);
        addOptionValue(a_adjustment);
        addFutureValue(a_adjustment);

        boughtLots += a_adjustment.getBoughtLots();
        soldLots += a_adjustment.getSoldLots();

        recalcStockValues();
        recalcOptionValues();
        recalcFutureValues();
        recalcStockPnl();

        // Change listeners are run on the Swing event dispatch thread: directly when already on
        // it, otherwise queued with invokeLater.
        runOnEdt(new Runnable()
        {
            @Override
            public void run()
            {
                fireChangeListeners();
            }
        });
    }
    
    private void unapplyAdjustment(PositionAdjustment a_adjustment)
    {
    	// Exact reverse of applyAdjustment for an adjustment in the list; an adjustment not in the
    	// list is ignored. No listeners are fired here.
    	if (!adjustments.contains(a_adjustment))
        {
            return;
        }
    	
        // Clearing the reference keeps getNetLots and the today figures from subtracting an
        // adjustment that is no longer applied.
        if (currentAdjustment == a_adjustment)
        {
            currentAdjustment = null;
        }
        
        adjustments.remove(a_adjustment);
        
        removeTotalValue(a_adjustment);
        removeOptionValue(a_adjustment);
        removeFutureValue(a_adjustment);
        
        boughtLots -= a_adjustment.getBoughtLots();
        soldLots -= a_adjustment.getSoldLots();

        recalcStockValues();
        recalcOptionValues();
        recalcFutureValues();
        recalcStockPnl();
    }
    
    private boolean canAddAdjustment(PositionAdjustment a_adjustment)
    {
    	boolean canApply = false;
    	
    	Price price = a_adjustment.getPrice();
    	
        // The duplicate check comes first, so a duplicate that also lacks a price is logged only
        // as a duplicate.
        if (adjustments.contains(a_adjustment))
        {
            logger
                    .warn(String
                            .format(
                                    "Attempt to add duplicate PositionAdjustment to position\nAdjustment: %s\nPosition: %s",
                                    a_adjustment, this));
            canApply = false;
        }
        else if (price == null)
        {
            logger.error("PositionAdjustment with no price: "
                    + a_adjustment);
        	canApply = false;
        }
        else
        {
        	canApply = true;
        }
    	
    	return canApply;
    }
    
    private void addTotalValue(PositionAdjustment a_adjustment)
    {
    	Price price = a_adjustment.getPrice();
    	
    	// Example: bought 10 at 100, bought 5 at 110 and sold 8 at 120 give 1000 + 550 - 960 =
    	// 590.
    	totalValue += price.getValue() * a_adjustment.getBoughtLots();
        totalValue -= price.getValue() * a_adjustment.getSoldLots();
    }
    
    private void addOptionValue(PositionAdjustment a_adjustment)
    {
    	// Only StartOfDayTrade adjustments feed the option totals and option lot counts.
    	if(a_adjustment instanceof StartOfDayTrade)
    	{
    		Price price = a_adjustment.getPrice();
	    	
	    	optionTotalValue += price.getValue() * a_adjustment.getBoughtLots();
	        optionTotalValue -= price.getValue() * a_adjustment.getSoldLots();
	        
	        optionBoughtLots += a_adjustment.getBoughtLots();
	        optionSoldLots += a_adjustment.getSoldLots();
    	}
    }
    
    private void addFutureValue(PositionAdjustment a_adjustment)
    {
    	// Only FuturePositionAdjustment adjustments feed the future totals and future lot counts.
    	if(a_adjustment instanceof FuturePositionAdjustment)
    	{
    		Price price = a_adjustment.getPrice();
	    	
	    	futureTotalValue += price.getValue() * a_adjustment.getBoughtLots();
	        futureTotalValue -= price.getValue() * a_adjustment.getSoldLots();
	        
	        futureBoughtLots += a_adjustment.getBoughtLots();
	        futureSoldLots += a_adjustment.getSoldLots();
    	}
    }
    
    private void removeTotalValue(PositionAdjustment a_adjustment)
    {
    	// Exact inverse of addTotalValue; it needs the adjustment to report the same price and
    	// lots as when it was applied.
    	Price price = a_adjustment.getPrice();
    	
        totalValue -= price.getValue() * a_adjustment.getBoughtLots();
        totalValue += price.getValue() * a_adjustment.getSoldLots();
    }
    
    private void removeOptionValue(PositionAdjustment a_adjustment)
    {
    	// Inverse of addOptionValue, limited to StartOfDayTrade adjustments in the same way.
    	if(a_adjustment instanceof StartOfDayTrade)
    	{
    		Price price = a_adjustment.getPrice();
	    	
	        optionTotalValue -= price.getValue() * a_adjustment.getBoughtLots();
	        optionTotalValue += price.getValue() * a_adjustment.getSoldLots();
	        
	        optionBoughtLots -= a_adjustment.getBoughtLots();
	        optionSoldLots -= a_adjustment.getSoldLots();
    	}
    }
    
    private void removeFutureValue(PositionAdjustment a_adjustment)
    {
    	// Inverse of addFutureValue, limited to FuturePositionAdjustment adjustments in the same
    	// way.
    	if(a_adjustment instanceof FuturePositionAdjustment)
    	{
    		Price price = a_adjustment.getPrice();
	    	
	        futureTotalValue -= price.getValue() * a_adjustment.getBoughtLots();
	        futureTotalValue += price.getValue() * a_adjustment.getSoldLots();
	        
	        futureBoughtLots -= a_adjustment.getBoughtLots();
	        futureSoldLots -= a_adjustment.getSoldLots();
    	}
    }
    
    protected void recalcStockValues()
    {
        // Values the open lots at their own trade prices, taking lots from the last adjustment in
        // sort order back. Example: bought 10 at 100, bought 5 at 110, sold 8 at 120 leaves 7
        // long; the sale is skipped, 5 lots give 550, then 2 of the 10 give 200, so adjustedValue
        // is 750.
        int iterator = adjustments.getSize() - 1;
        boolean buy = true;
        int posLots = boughtLots - soldLots;
        int mult = 1;

        // For a net short position the sold lots are matched instead and the value is made
        // negative.
        if (posLots < 0)
        {
        	buy = false;
        	mult = -1;
        	posLots = -posLots;
        }

        adjustedValue = 0;

        // Stops once every net lot is matched or the list runs out.
        while (iterator >= 0 && posLots > 0)
        {
            PositionAdjustment adj = (PositionAdjustment) adjustments.
            	getElementAt(iterator);
            
            int buySellLots = buy ? adj.getBoughtLots() :
            	adj.getSoldLots();

            if (buySellLots > 0)
            {
                // Only part of an adjustment is used when it holds more lots than remain
                // unmatched.
                if (buySellLots > posLots)
                {
                    buySellLots = posLots;
                }

                this.adjustedValue += mult * buySellLots * adj.getPrice().getValue();

                posLots -= buySellLots;
            }

            --iterator;
        }

        // Second pass: gross values over all adjustments of every type. In the example buyValue is
        // 1550 and sellValue is 960.
        buyValue = 0;
        sellValue = 0;
        iterator = adjustments.getSize() - 1;

        while (iterator >= 0)
        {
            PositionAdjustment adj = (PositionAdjustment) adjustments.getElementAt(iterator);

            buyValue += adj.getBoughtLots() * adj.getPrice().getValue();
            sellValue += adj.getSoldLots() * adj.getPrice().getValue();

            --iterator;
        }
    }
    
    protected void recalcOptionValues()
    {
        // Same matching as recalcStockValues, but net lots come from the option counters and only
        // StartOfDayTrade adjustments are matched.
        int iterator = adjustments.getSize() - 1;
        boolean buy = true;
        int posLots = optionBoughtLots - optionSoldLots;
        int mult = 1;

        if (posLots < 0)
        {
        	buy = false;
        	mult = -1;
        	posLots = -posLots;
        }

        optionValue = 0;

        // Adjustments of other types are skipped, but the index still moves back past them.
        while (iterator >= 0 && posLots > 0)
        {
            PositionAdjustment adj = (PositionAdjustment) adjustments.getElementAt(iterator);
            if(adj instanceof StartOfDayTrade)
            {
	            int buySellLots = buy ? adj.getBoughtLots() : adj.getSoldLots();
	
	            if (buySellLots > 0)
	            {
	                if (buySellLots > posLots)
	                {
	                    buySellLots = posLots;
	                }
	
	                optionValue += mult * buySellLots * adj.getPrice().getValue();
	
	                posLots -= buySellLots;
	            }
            }

            --iterator;
        }

        optionBuyValue = 0;
        optionSellValue = 0;
        iterator = adjustments.getSize() - 1;

        while (iterator >= 0)
        {
            PositionAdjustment adj = (PositionAdjustment) adjustments.getElementAt(iterator);
            
            if(adj instanceof StartOfDayTrade)
            {
	            optionBuyValue += adj.getBoughtLots() * adj.getPrice().getValue();
	            optionSellValue += adj.getSoldLots() * adj.getPrice().getValue();
            }

            --iterator;
        }
    }
    
    protected void recalcFutureValues()
    {
        // Same matching as recalcStockValues, restricted to FuturePositionAdjustment adjustments
        // and the future lot counters.
        int iterator = adjustments.getSize() - 1;
        boolean buy = true;
        int posLots = futureBoughtLots - futureSoldLots;
        int mult = 1;

        if (posLots < 0)
        {
        	buy = false;
        	mult = -1;
        	posLots = -posLots;
        }

        futureValue = 0;

        while (iterator >= 0 && posLots > 0)
        {
            PositionAdjustment adj = (PositionAdjustment) adjustments.getElementAt(iterator);
            if(adj instanceof FuturePositionAdjustment)
            {
	            int buySellLots = buy ? adj.getBoughtLots() : adj.getSoldLots();
	
	            if (buySellLots > 0)
	            {
	                if (buySellLots > posLots)
	                {
	                    buySellLots = posLots;
	                }
	
	                this.futureValue += mult * buySellLots * adj.getPrice().getValue();
	
	                posLots -= buySellLots;
	            }
            }

            --iterator;
        }

        futureBuyValue = 0;
        futureSellValue = 0;
        iterator = adjustments.getSize() - 1;

        while (iterator >= 0)
        {
            PositionAdjustment adj = (PositionAdjustment) adjustments.getElementAt(iterator);
            
            if(adj instanceof FuturePositionAdjustment)
            {
	            futureBuyValue += adj.getBoughtLots() * adj.getPrice().getValue();
	            futureSellValue += adj.getSoldLots() * adj.getPrice().getValue();
            }

            --iterator;
        }
        
    }
    
	/**
	 * Subclass hook run after outstanding order lots change and after a price change;
	 * applyAdjustment does not call it.
	 */
	public abstract void onValuesChanged();

	public void notifyValuesChanged()
	{
		onValuesChanged();
	}
	
	/**
	 * @see com.peltalor.api.Position#getNetLots()
	 */
	@Override
	public int getNetLots()
	{
		// Net lots leave out the current adjustment. Example: bought 15, sold 8, current
		// adjustment bought 5 gives 7 - 5 = 2.
		int lots = getBoughtLots() - getSoldLots();

		if (currentAdjustment != null)
		{
			lots -= currentAdjustment.getBoughtLots()
					- currentAdjustment.getSoldLots();
		}
		
		return lots;
	}
	
    private void subscribeToOrder(Order a_order)
    {
    	// Unsubscribing first keeps repeated addOrder calls for the same order from registering
    	// this position twice for the same property.
    	unsubscribeFromOrder(a_order);
        a_order.addPropertyChangeListener("traderAccount", this);
        a_order.addPropertyChangeListener("orderInfo", this);
    }
    
    private void unsubscribeFromOrder(Order a_order)
    {
        a_order.removePropertyChangeListener("traderAccount", this);
        a_order.removePropertyChangeListener("orderInfo", this);
    }
    
	/**
	 * @see com.peltalor.api.PriceChangeListener#priceChange(com.peltalor.api.PriceChangeEvent)
	 */
	@Override
	public void priceChange(PriceChangeEvent a_event)
	{
		// The event's content is not used; the price under key 5 is read again and compared with
		// lastPrice, and only a change triggers the P&L pass, the subclass hook and the change
		// listeners, all on the calling thread.
		if(updateLastPrice(tradable.getPrice(DigestKeys.keyOf(DIGEST), 5)))
		{
			recalcStockPnl();
			notifyValuesChanged();
			fireChangeListeners();
		}
	}
	
    /**
     * Applied to every P&L figure and to the open exposure; subclasses define the conversion.
     */
    protected abstract double adjustValue(double a_value);

    /**
     * Subclasses returning true switch getUnrealizedPnl and getTotalPnl to their case-based
     * figures and enable the premium update, which then casts the tradable to Option.
     */
    protected boolean usesOptionPricing()
    {
        return false;
    }
    
    /**
     * Falls back to other price types when the market price is missing or not positive.
     */
    private Price getMarketPrice()
    {
        // The price under key 5 is kept only when its value and volume are both positive.
        // Otherwise key 76 is tried, and key 77 only when key 76 gives null; the key 76 price is
        // not checked for positive values.
        Price marketPrice = tradable.getPrice(DigestKeys.keyOf(DIGEST), 5);

        if (marketPrice == null
                || ((marketPrice.getValue() <= 0) || (marketPrice.getVolume() <= 0)))
        {
            marketPrice = tradable.getPrice(DigestKeys.keyOf(DIGEST), 76);

            if (marketPrice == null)
            {
                marketPrice = tradable.getPrice(DigestKeys.keyOf(DIGEST), 77);
            }
        }
        return marketPrice;
    }
    
    private double calcStockUnrealizedPnl()
    {
        Price marketPrice = getMarketPrice();
        double pnl = stockUnrealizedPnl;

        // Cases in order: no usable market price gives 0; a current adjustment with bought lots
        // covering all sold lots gives 0; net long gives 0; otherwise the stored
        // stockUnrealizedPnl is returned.
        if (marketPrice == null || marketPrice.getValue() == 0)
        {
            pnl = 0.00;
        }
        else if (currentAdjustment != null
                && currentAdjustment.getBoughtLots() > 0
                && currentAdjustment.getBoughtLots() >= soldLots)
        {
            pnl = 0;
        }
        else if (boughtLots > soldLots)
        {
            pnl = 0.00;
        }
        
        return pnl;
    }
    
    private double calcAdjustedTotalPnl()
    {
        // Cases in order: no market price or a zero one gives 0; a current adjustment whose bought
        // lots cover all sold lots gives 0; a current adjustment with bought lots gives
        // calcWeightedPnl. Example: adjustment bought 5 with 4 sold gives 0, with 8 sold gives the
        // weighted figure.
        double pnl = DOUBLE_CONSTANT;

        Price marketPrice = getMarketPrice();
        
        // if there is no market price available, so pnl is 0
        if (marketPrice == null || marketPrice.getValue() == DOUBLE_CONSTANT)
        {
        	pnl = DOUBLE_CONSTANT;
        }
        // Selling to close a long position (*including* the starting adjustment)
        else if ((currentAdjustment != null)
            	&& (currentAdjustment.getBoughtLots() > 0)
                 && (currentAdjustment.getBoughtLots() >= soldLots))
        {
            pnl = 0.00;
        }
        else if ((currentAdjustment != null)
        	   &&  currentAdjustment.getBoughtLots() > 0)
        {
            pnl = calcWeightedPnl();
        }
        else if ((getBoughtLots() < getSoldLots()))
        {
            // Net short with no qualifying current adjustment: the stored total.
            pnl = totalPnl;
        }
        else if ((getBoughtLots() > getSoldLots()))
        {            
        	// Net long: the stored total without the unrealized part.
        	pnl = totalPnl - stockUnrealizedPnl;
        }
        else
        {
        	// Flat: the stored total plus the unrealized part, which the last P&L pass leaves at 0
        	// when flat.
        	pnl = totalPnl + stockUnrealizedPnl;
        }

        return pnl;
    }
    
    /** Weighted P&L over all fills, where sold lots first close the
     *  bought lots of the current adjustment.
     */
    protected double calcWeightedPnl()
    {
        // Marks the running net position to each fill's price in list order. Example with a
        // current adjustment of 5 bought: buy 3 at 100 adds 0; sell 6 at 110 adds 3 * (110 - 100)
        // = 30, then 5 of its lots close the adjustment and 1 counts as sold, so the result is
        // adjustValue(30).
        double pnl = 0;
        double prevPrice = 0;
        int buyPos = 0;
        int sellPos = 0;
        int adjPos = 0;

        ListModel lm = getAdjustments();

        if (currentAdjustment != null
        		&& currentAdjustment.getBoughtLots() > 0)
        {
            adjPos = currentAdjustment.getBoughtLots();
        }

        for (int i = 0; i < lm.getSize(); i++)
        {
            Object o = lm.getElementAt(i);

            // Only Fill entries count; other adjustments in the list are passed over.
            if (o instanceof Fill)
            {
            	Fill f = (Fill) o;

            	pnl += (buyPos - sellPos)
                	* (f.getPrice().getValue() - prevPrice);
            	prevPrice = f.getPrice().getValue();

            	if (f.getBuySell() == Side.BUY)
            	{
            		buyPos += f.getLots();
            	}
            	else
            	{
            		// Sold lots first use up the current adjustment's bought lots; only the
            		// remainder is added to the sold position.
            		if(adjPos > 0)
            		{
            			// ... adjusting by closing existing position? ...
            			
	            		if(adjPos >= f.getLots())
	            		{
	            			adjPos = adjPos- f.getLots();
	            		}
	            		else
	            		{
	            			sellPos += (f.getLots() - adjPos);
	            			adjPos = 0;
	            		}
            		}
            		else
            		{
            			sellPos += f.getLots();
            		}
            		
            	}
            }
        }

        return adjustValue(pnl);
    }
    
    private void updateOptionPremium()
    {
    	// Premium is worked out on the buy average price and the absolute net lots, always as a
    	// buy.
    	if(usesOptionPricing())
    	{
    		Option option = (Option)getTradable2();
    		int lots = Math.abs((getBoughtLots() - getSoldLots()));
    		optionPremium = option.calculatePremium(getBuyAveragePrice(), lots, Side.BUY);
    	}
    }
    
    protected void recalcStockPnl()
    {
    	// Option and future figures are refreshed first; each pass reads the market price again on
    	// its own.
    	recalcOptionPnl();
    	recalcFuturePnl();
    	
        Price marketPrice = getMarketPrice();
        
        updateOptionPremium();

        // Without a market price nothing is unrealized, and realized equals total equals
        // -(totalValue - adjustedValue). In the example that is -(590 - 750) = 160 before
        // adjustValue, with an average price of 750 / 7, about 107.14.
        if (marketPrice == null)
        {
        	stockUnrealizedPnl = 0.00;
            buyAveragePrice = buyValue == 0 ? 0 : buyValue / getBoughtLots();
            sellAveragePrice = sellValue == 0 ? 0 : sellValue / getSoldLots();

            totalPnl = realizedPnl = adjustValue(-(totalValue - adjustedValue));
            double lots = getBoughtLots() - getSoldLots();
            
            if (lots == 0)
            {
                averagePrice = 0.00;
            }
            else
            {
            	averagePrice = adjustedValue / lots;
            }
        }
        else
        {
	        buyAveragePrice = buyValue == 0 ? 0 : buyValue / getBoughtLots();
	        sellAveragePrice = sellValue == 0 ? 0 : sellValue / getSoldLots();
	
	        // Net lots at the market price. Example at 130: 7 * 130 = 910, so unrealized is 910 -
	        // 750 = 160, total is 910 - 590 = 320 and realized is 320 - 160, all before
	        // adjustValue.
	        double adjValue = calcStockValueAt(marketPrice);
	
	        if (getBoughtLots() != getSoldLots())
	        {
	        	stockUnrealizedPnl = (adjustValue(adjValue - adjustedValue));
	            totalPnl = adjustValue(adjValue - totalValue);
	            realizedPnl = totalPnl - stockUnrealizedPnl;
	            averagePrice = adjustedValue / (getBoughtLots() - getSoldLots());
	        }
	        else
	        {
	        	// Flat position: the whole total is realized. Example: bought 10 at 100 and sold
	        	// 10 at 105 give totalValue -50, so the total is adjustValue(50).
	        	stockUnrealizedPnl = 0.00;
	            totalPnl = adjustValue(-totalValue);
	            realizedPnl = totalPnl;
	            averagePrice = 0.00;
	        }
        }
    }
    
    protected void recalcOptionPnl()
    {
        // Same formulas as recalcStockPnl, using the option counters, optionValue and
        // optionTotalValue.
        Price marketPrice = getMarketPrice();

        if (marketPrice == null)
        {
        	optionUnrealizedPnl = 0.00;
            optionBuyAveragePrice = optionBuyValue == 0 ? 0 : optionBuyValue / optionBoughtLots;
            optionSellAveragePrice = optionSellValue == 0 ? 0 : optionSellValue / optionSoldLots;

            optionTotalPnl = optionRealizedPnl = adjustValue(-(optionTotalValue - optionValue));
            double lots = optionBoughtLots - optionSoldLots;
            
            if (lots == 0)
            {
            	optionAveragePrice = 0.00;
            }
            else
            {
            	optionAveragePrice = optionValue / lots;
            }
        }
        else
        {
	        optionBuyAveragePrice = optionBuyValue == 0 ? 0 : optionBuyValue / optionBoughtLots;
	        optionSellAveragePrice = optionSellValue == 0 ? 0 : optionSellValue / optionSoldLots;
	
	        double adjValue = calcOptionValueAt(marketPrice);
	
	        if (optionBoughtLots != optionSoldLots)
	        {
	        	optionUnrealizedPnl = adjustValue(adjValue - optionValue);
	        	optionTotalPnl = adjustValue(adjValue - optionTotalValue);
	        	optionRealizedPnl = optionTotalPnl - optionUnrealizedPnl;
	        	optionAveragePrice = optionValue / (optionBoughtLots - optionSoldLots);
	        }
	        else
	        {
	        	optionUnrealizedPnl = 0.00;
	        	optionTotalPnl = adjustValue(- optionTotalValue);
	        	optionRealizedPnl = optionTotalPnl;
	        	optionAveragePrice = 0.00;
	        }
        }
    }
    
    protected void recalcFuturePnl()
    {
        // Same formulas as recalcStockPnl, using the future counters, futureValue and
        // futureTotalValue.
        Price marketPrice = getMarketPrice();

        if (marketPrice == null)
        {
        	futureUnrealizedPnl = 0.00;
            futureBuyAveragePrice = futureBuyValue == 0 ? 0 : futureBuyValue / futureBoughtLots;
            futureSellAveragePrice = futureSellValue == 0 ? 0 : futureSellValue / futureSoldLots;

            futureTotalPnl = futureRealizedPnl = adjustValue(-(futureTotalValue - futureValue));
            double lots = futureBoughtLots - futureSoldLots;
            
            if (lots == 0)
            {
            	futureAveragePrice = 0.00;
            }
            else
            {
            	futureAveragePrice = futureValue / lots;
            }
        }
        else
        {
	        futureBuyAveragePrice = futureBuyValue == 0 ? 0 : futureBuyValue / futureBoughtLots;
	        futureSellAveragePrice = futureSellValue == 0 ? 0 : futureSellValue / futureSoldLots;
	
	        double adjValue = calcFutureValueAt(marketPrice);
	
	        if (futureBoughtLots != futureSoldLots)
	        {
	        	futureUnrealizedPnl = adjustValue(adjValue - futureValue);
	        	futureTotalPnl = adjustValue(adjValue - futureTotalValue);
	        	futureRealizedPnl = futureTotalPnl - futureUnrealizedPnl;
	        	futureAveragePrice = futureValue / (futureBoughtLots - futureSoldLots);
	        }
	        else 
	        {
	        	futureUnrealizedPnl = 0.00;
	        	futureTotalPnl = adjustValue(- futureTotalValue);
	        	futureRealizedPnl = futureTotalPnl;
	        	futureAveragePrice = 0.00;
	        }
        }
    }
    
    private double calcStockValueAt(Price a_price)
    {
    	// Net lots times the price, 0 for a null price; for example 7 net lots at 130 give 910.
    	double value = 0.00;
    	
        if (a_price != null)
        {
        	value = (a_price.getValue() * (getBoughtLots() - getSoldLots()));
        }
        
        return value;
    }
    
    private double calcOptionValueAt(Price a_price)
    {
    	double value = 0.00;
    	
        if (a_price != null)
        {
        	value = (a_price.getValue() * (optionBoughtLots - optionSoldLots));
        }
        
        return value;
    }
    
    private double calcFutureValueAt(Price a_price)
    {
    	double value = 0.00;
    	
        if (a_price != null)
        {
        	value = (a_price.getValue() * (futureBoughtLots - futureSoldLots));
        }
        
        return value;
    }
    
	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent a_evt)
	{
		final Object source = a_evt.getSource();
		
		// Only events whose source is an Order are handled; others are ignored.
		if(source instanceof Order)
		{
			final Order order = (Order)source;
			
			final String propertyName = a_evt.getPropertyName();
			
			if ("traderAccount".equals(propertyName))
	        {
				// A transfer happens only on positions with an account, and only when the new
				// account is a different object; the lots are then recounted, which gives this
				// position 0 for the moved order.
				if(traderAccount != null && a_evt.getNewValue() != traderAccount)
				{
					transferOrder((TraderAccount)a_evt.getNewValue(), order);
					updateOrderLots(order);
				}
	        }
			
			// Any "orderInfo" change, such as a fill or status change, only recounts the order's
			// outstanding lots.
			if ("orderInfo".equals(propertyName))
	        {
				updateOrderLots(order);
	        }
		}
	}
	
	protected void transferOrder(TraderAccount a_traderAccount, Order a_order)
	{
		// A null target or the same account is only logged; nothing moves.
		if(a_traderAccount == null)
		{
			logger.error( "Attempt to transfer position to a null trader account.");
		}
		else if(a_traderAccount == traderAccount)
		{
			logger.error("Attempt to transfer position to the same trader account.");
		}
		else
		{
			Tradable tradable = a_order.getTradable();
			
			// Strategy orders are moved leg by leg; a basket with exactly one leg is moved through
			// that leg.
			if(tradable instanceof Strategy)
			{
				transferOrderToStrategy(a_traderAccount, a_order, ((Strategy)tradable).getSubObjects());
			}
			else if(tradable instanceof Basket && tradable.getLegCount() == 1)
			{	
				transferOrderToTradable(a_traderAccount ,a_order, ((Basket)tradable).getFirstLeg());
			}
			else
			{
				// Any other order leaves this position with all its fills, and is then added with
				// its fills to the target account's position for the order's tradable. If that
				// position is null, the order and fills only leave.
				removeOrder(a_order);

				// Unapply the adjustments from the given tradable.
				ListModel listModel = a_order.getPriceModel();

				for (int i = 0, n = listModel.getSize(); i < n; i++)
				{
					Fill fill = (Fill) listModel.getElementAt(i);

					removeAdjustment((PositionAdjustment) fill);
				}

				AbstractTraderPosition position = (AbstractTraderPosition)a_order.getTradable().getPosition(a_traderAccount);
				
				if (position != null)
				{
					position.addOrder(a_order);

					for (int i = 0, n = listModel.getSize(); i < n; i++)
					{
						Fill fill = (Fill) listModel.getElementAt(i);

						position.applyFill(fill);
					}
				}
			}
		}
	}
	
	private void transferOrderToStrategy(TraderAccount a_traderAccount, Order a_order, AbstractList<Tradable> a_strategy)
	{
		// The fill list is read once and used for both the removal and the application, so both
		// cover the same fills.
		ListModel listModel = a_order.getPriceModel();
		
		removeOrder(a_order);
		
		//remove the order and its leg fills from the old trader account
		for(Tradable t : a_strategy)
		{
			// Each leg's position under the current account loses the order and the fills whose
			// tradable is that leg, matched by identity.
			AbstractTraderPosition oldTPos = (AbstractTraderPosition)t.getPosition(traderAccount);
			
			if(oldTPos != null)
			{
				oldTPos.removeOrder(a_order);
				
				for (int i = 0, n = listModel.getSize(); i < n; i++)
				{
					if(((Fill) listModel.getElementAt(i)).getTradable() == t)
					{
						oldTPos.removeAdjustment((PositionAdjustment) listModel.getElementAt(i));
					}
				}
			}
		}
		
		// The target account's position for the strategy itself gets the order but no fills; fills
		// go only to the leg positions.
		AbstractTraderPosition position = (AbstractTraderPosition)a_order.getTradable().getPosition(a_traderAccount);
		
		if (position != null)
		{
			position.addOrder(a_order);
		}
		
		//add the order and its leg fills to the new trader account
		for(Tradable t : a_strategy)
		{
			// Each leg's position under the new account gets the order and the fills of that leg.
			AbstractTraderPosition newTPos = (AbstractTraderPosition)t.getPosition(a_traderAccount);
			
			if(newTPos != null)
			{
				newTPos.addOrder(a_order);
				
				for(int i = 0, n = listModel.getSize(); i < n; i++)
				{
					Fill fill = (Fill) listModel.getElementAt(i);
					
					if(fill.getTradable() == t)
					{
						newTPos.applyFill(fill);
					}
				}
			}
		}
	
	}
	
	private void transferOrderToTradable(TraderAccount a_traderAccount, Order a_order, Tradable a_tradable)
	{
		//remove the order from the old trader account
		//unapply all the fills of the order
		//add the order to the new trader account
		//apply all the fills of the order
		
		ListModel listModel = a_order.getPriceModel();
		
		// Only fills whose tradable is this leg, matched by identity, are moved; a missing
		// position on either side is skipped.
		AbstractTraderPosition oldTradPos = (AbstractTraderPosition)a_tradable.getPosition(traderAccount);

		if (oldTradPos != null)
		{
			oldTradPos.removeOrder(a_order);

			for (int i = 0, n = listModel.getSize(); i < n; i++)
			{
				Fill fill = (Fill) listModel.getElementAt(i);

				// unapply only adjustments which were created for this
				// leg-tradable.
				if (fill.getTradable() == a_tradable)
				{
					oldTradPos.removeAdjustment((PositionAdjustment) fill);
				}
			}
		}
		
		//now add to the new trader account
		AbstractTraderPosition newTradPos = (AbstractTraderPosition)a_tradable.getPosition(a_traderAccount);
		
		if (newTradPos != null)
		{
			newTradPos.addOrder(a_order);
			//apply all the fills
			for(int i = 0, n = listModel.getSize(); i < n; i++)
			{
				Fill fill = (Fill) listModel.getElementAt(i);
				
				if(fill.getTradable() == a_tradable)
				{					
					newTradPos.applyFill(fill);
				}
			}

		}
		
	}
	
	/**
	 * Removes an order from this position.
	 */
	public void removeOrder(final Order a_order)
	{
	    if (a_order == null)
	    {
	        logger.error("Attempt to remove a null Order");
	        return;
	    }

	    // Unsubscribing first stops later order changes from reaching this position.
	    unsubscribeFromOrder(a_order);

	    // The price is resolved as in addOrder, so the same level is found for orders that were
	    // added without a price.
	    Price price = a_order.getStrategy().getPrice();

	    if (price == null)
	    {
	        Tradable orderTradable = a_order.getTradable();
	        price = PriceModelFactory.
	        create(orderTradable.getPriceType(), orderTradable.getPriceFormat(), orderTradable).toPrice(0.0);
	    }

	    if (price != null)
	    {
	        // Let the OrderPositionModel remove the order.
	        OrderPositionModel positionModel = (OrderPositionModel) getPriceLevel(price);

	        // The level is changed only when it actually holds the order.
	        if (positionModel != null
	                && positionModel.containsOrder(a_order) == true)
	        {
	            positionModel.removeOrder(a_order);
	        }
	    }
	    
	    // The lots are recounted from the order's current state and the change is applied to
	    // buyLots or sellLots.
	    updateOrderLots(a_order);
	    
	    // Removal is repeated on the per-tradable position for positions with an account.
	    if(traderAccount != null)
	    {
	    	AbstractTraderPosition tagPosition = tagPositions.get(tradable);
			tagPosition.removeOrder(a_order);
	    }
	    
	}
	
	private boolean updateLastPrice(Price a_price)
	{
		boolean changed;
		
		// A null price always counts as a change, so every price event with no price reruns the
		// P&L pass.
		if (a_price == null)
		{
			changed = true;
			lastPrice = null;
		}
		else if (lastPrice == null || lastPrice.compareValue(a_price) != 0)
		{
			lastPrice = a_price.copy();
			changed = true;
		}
		else
		{
			changed = false;
		}
		
		return changed;
	}    
	
	/**
	 * Returns the current adjustment of this position.
	 */
	public StartOfDayTrade getCurrentAdjustment()
	{
		return currentAdjustment;
	}

	/**
	 * @see com.peltalor.api.Position#getFees()
	 */
	@Override
	public double getFees()
	{
		// No op for general positions
		return 0.0;
	}
	
	/**
	 * Replaces the current adjustment of this position.
	 */
	public void setCurrentAdjustment(StartOfDayTrade a_currentAdjustment)  
	{
		// The old adjustment is removed before the field is set, because unapplyAdjustment clears
		// the field when it matches the adjustment being removed.
		StartOfDayTrade oldCurrentAdjustment = currentAdjustment;
	    
		if (oldCurrentAdjustment != null)
		{
			// Unwind
			unapplyAdjustment(oldCurrentAdjustment);
		}
		
		currentAdjustment = a_currentAdjustment;
	    
		if (currentAdjustment != null)
		{
			applyAdjustment(currentAdjustment);
		}
	    
	    
	    // The same adjustment object is also set on the per-tradable position.
	    if(traderAccount != null)
	    {
	    	AbstractTraderPosition tagPosition = tagPositions.get(tradable);
			tagPosition.setCurrentAdjustment(a_currentAdjustment);
	    }
	}
	
	private static void runOnEdt(final Runnable a_runnable)
	{
		// Runs the task at once on the event dispatch thread; from any other thread it is queued
		// and runs later.
		if (SwingUtilities.isEventDispatchThread())
		{
			a_runnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(a_runnable);
		}
	}    

	// ------------------ figures of the Position view: plain and cumulative figures cover the
	// whole position (the start-of-day position included), today's leave the start-of-day
	// position (the current adjustment) out

	@Override
	public Tradable getTradable()
	{
		return tradable;
	}

	/**
	 * The contract is the position's own tradable, the same object getTradable returns.
	 */
	@Override
	public Tradable getContract()
	{
		return tradable;
	}

	/**
	 * A position in one tradable has no counter position.
	 */
	@Override
	public Position getCounterPosition()
	{
		return null;
	}

	@Override
	public int getBuys()
	{
		return getBoughtLots();
	}

	@Override
	public int getSells()
	{
		return getSoldLots();
	}

	/**
	 * Today's lots leave out the current adjustment. Example: bought 15 with a current adjustment
	 * of 5 bought gives 10.
	 */
	@Override
	public int getTodayBuys()
	{
		return getBoughtLots() - (currentAdjustment == null ? 0 : currentAdjustment.getBoughtLots());
	}

	@Override
	public int getTodaySells()
	{
		return getSoldLots() - (currentAdjustment == null ? 0 : currentAdjustment.getSoldLots());
	}

	@Override
	public int getCumulativeBuys()
	{
		return getBoughtLots();
	}

	@Override
	public int getCumulativeSells()
	{
		return getSoldLots();
	}

	/**
	 * Today's buys minus today's sells, so the current adjustment is left out here as well.
	 */
	@Override
	public int getNetOnDay()
	{
		return getTodayBuys() - getTodaySells();
	}

	@Override
	public double getBuysAveragePrice()
	{
		return getBuyAveragePrice();
	}

	@Override
	public double getSellsAveragePrice()
	{
		return getSellAveragePrice();
	}

	/**
	 * Bought (side 0) or sold (side 1) lots and their value over today's adjustments.
	 */
	private double[] todayTotals(int side)
	{
		// Returns {lots, value} for one side; the current adjustment and adjustments without a
		// price are skipped.
		double lots = 0;
		double value = 0;
		for (int i = 0; i < adjustments.getSize(); i++)
		{
			PositionAdjustment adj = (PositionAdjustment) adjustments.getElementAt(i);
			if (adj == currentAdjustment || adj.getPrice() == null)
			{
				continue;
			}
			int l = side == 0 ? adj.getBoughtLots() : adj.getSoldLots();
			lots += l;
			value += l * adj.getPrice().getValue();
		}
		return new double[] { lots, value };
	}

	/**
	 * The average price of today's net holdings (0 when today's trades are flat).
	 */
	@Override
	public double getTodayAveragePrice()
	{
		// Example: today bought 5 at 110 and sold 8 at 120 give net -3 and value 550 - 960 = -410,
		// so the average is about 136.67.
		double[] b = todayTotals(0);
		double[] s = todayTotals(1);
		double net = b[0] - s[0];
		return net == 0 ? 0 : (b[1] - s[1]) / net;
	}

	@Override
	public double getTodayBuysAveragePrice()
	{
		// Average over today's buys only; 0 when nothing was bought today.
		double[] b = todayTotals(0);
		return b[0] == 0 ? 0 : b[1] / b[0];
	}

	@Override
	public double getTodaySellsAveragePrice()
	{
		// Average over today's sells only; 0 when nothing was sold today.
		double[] s = todayTotals(1);
		return s[0] == 0 ? 0 : s[1] / s[0];
	}

	@Override
	public double getCumulativeAveragePrice()
	{
		return getAveragePrice();
	}

	@Override
	public double getCumulativeBuysAveragePrice()
	{
		return getBuyAveragePrice();
	}

	@Override
	public double getCumulativeSellsAveragePrice()
	{
		return getSellAveragePrice();
	}

	@Override
	public double getOpenPL()
	{
		return getUnrealizedPnl();
	}

	@Override
	public double getCumPL()
	{
		return getRealizedPnl();
	}

	@Override
	public double getTotalPL()
	{
		return getTotalPnl();
	}

	/**
	 * Profit and loss are worked out over the whole position; today's figures are the same.
	 */
	@Override
	public double getTodayOpenPL()
	{
		// The today and cumulative P&L getters below all return the whole-position figures.
		return getOpenPL();
	}

	@Override
	public double getTodayCumPL()
	{
		return getCumPL();
	}

	@Override
	public double getTodayTotalPL()
	{
		return getTotalPL();
	}

	@Override
	public double getCumulativeOpenPL()
	{
		return getOpenPL();
	}

	@Override
	public double getCumulativeCumPL()
	{
		return getCumPL();
	}

	@Override
	public double getCumulativeTotalPL()
	{
		return getTotalPL();
	}

	/**
	 * The money value of the net holdings at the market price (0 without a market price).
	 */
	@Override
	public double getOpenExposure()
	{
		// Example: 2 net lots, which leave out the current adjustment, at a market price of 130
		// give adjustValue(260).
		Price market = getMarketPrice();
		return market == null ? 0 : adjustValue(getNetLots() * market.getValue());
	}

	/**
	 * The total profit or loss per lot traded today (0 before the first trade).
	 */
	@Override
	public double getPLBurnRate()
	{
		// Example: a total of 320 with 5 bought and 8 sold today gives 320 / 13, about 24.62.
		int traded = getTodayBuys() + getTodaySells();
		return traded == 0 ? 0 : getTotalPnl() / traded;
	}

	/**
	 * The account's margin per lot on the net holdings; null when the account has no margin for
	 * the tradable.
	 */
	@Override
	public Double getMarginPaid()
	{
		// Null when there is no account or the account gives no margin; otherwise per-lot margin
		// times the absolute net lots, for example 2.5 * 3 = 7.5.
		Double perLot = traderAccount == null ? null : traderAccount.getMarginPerLot(tradable);
		return perLot == null ? null : Double.valueOf(perLot.doubleValue() * Math.abs(getNetLots()));
	}

	/**
	 * This method and the ones below are aliases that delegate to getPriceLevel, getPriceLevels
	 * and addPositionListener.
	 */
	@Override
	public OrderView getLevel(Price a_price)
	{
		return getPriceLevel(a_price);
	}

	@Override
	public Iterator<OrderView> getOrderViews()
	{
		return getPriceLevels();
	}

	@Override
	public Iterator<OrderView> orderIterator()
	{
		return getPriceLevels();
	}

	@Override
	public void addListener(PositionListener a_listener)
	{
		addPositionListener(a_listener);
	}
}
