/*
 * Listens to every price change of one commodity and to strategy creation under it, and turns both
 * into TickerDisplayObject rows added to a TickerModel. Each price event takes one of two paths
 * depending on the model's bulk mode. Each path keeps a per-tradable counter in the model, count
 * or limit, so output depends on change since the last event. Listeners are added in the
 * constructor and removed by dispose or removeFrom.
 */
package com.peltalor.generalgui.ui.ticker;

import com.peltalor.api.Commodity;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.Session;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.ticker.model.TickerModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

public class CommodityMassSubscription implements PriceChangeListener, SubscriptionItem
{
    private Commodity commodity;
    private TickerModel model;
    private static Logger logger = Logger.getLogger(CommodityMassSubscription.class);
    public static final String COPYRIGHT = "Copyright (c) Acme Trading Software 2000-2005";
    /**
     * Kept as a field so dispose can remove the same listener instance that registerListeners
     * added.
     */
    private StrategyCreationListener strategyListener = new StrategyCreationListener();
    private Session session = SessionContext.getInstance().getSession();

    private static final DateFormat rfqTimeFormat = new SimpleDateFormat("h:mm:ss a");

    public CommodityMassSubscription(Commodity commodity, TickerModel model)
    {
        this.commodity = commodity;
        this.model = model;
        registerListeners();
    }

    private void registerListeners()
    {
        commodity.addListener(this);
        commodity.getStrategies(Tradable.Type.STRATEGY).addListDataListener(strategyListener);
    }

    public Commodity getCommodity()
    {
        return commodity;
    }

    @Override
    public void dispose()
    {
        commodity.removeListener(this);
        commodity.getStrategies(Tradable.Type.STRATEGY).removeListDataListener(strategyListener);
    }

    @Override
    public void priceChange(PriceChangeEvent evt)
    {
        // Bulk mode takes the implied path. Any exception from either path is logged and dropped,
        // so it never propagates to the caller raising the event.
        try
        {
            if (model.isBulkMode())
            {
                emitImpliedChanges(evt);
            }
            else
            {
                emitDirectChanges(evt);
            }

        }
        catch (Exception e)
        {
            logger.error("Ignoring invalid price change: " + e.getMessage());
        }
    }

    public void emitDirectChanges(PriceChangeEvent evt)
    {
        Tradable tradable = evt.getTradable();

        Price autoqerQuote = tradable.getQuote(25);
        // The stored count is compared with the ticks of getQuote(25), and only a rise adds a row.
        // A stored 100 against 120 now adds one row and stores 120; a value of 100 or less adds
        // nothing.
        int max = model.getCount(tradable);

        if (autoqerQuote == null)
        {
            return;
        }
        int size = autoqerQuote.getTicks();
        if (size > max)
        {
            Price lastPrice = tradable.getQuote(5);

            // When getQuote(5) is null the count is not updated, so the next event compares
            // against the old count again.
            if (lastPrice != null)
            {
                model.setPrice(tradable, lastPrice);

                TickerDisplayObject displayObject = createDisplayObject(evt, lastPrice, lastPrice.getTicks());

                model.addDisplayObject(displayObject);
                model.setCount(tradable, size);
            }
        }
    }

    private void emitImpliedChanges(PriceChangeEvent evt)
    {
        // Read before resolveQuote, which overwrites the limit with the new quantity.
        int volume = model.getLimit(evt.getTradable());

        Price price = resolveQuote(evt, volume);
        if (price != null)
        {
            // Example: a previous limit of 100, a new quantity of 130 and a price of 20 ticks
            // leave 10. A priceless row of volume 10 is added before the priced row of volume 20;
            // a remainder of zero or less adds only the priced row.
            volume = model.getLimit(evt.getTradable()) - volume - price.getTicks();
            if (volume > 0)
            {
                TickerDisplayObject displayObject = createDisplayObject(evt, null, volume);

                model.addDisplayObject(displayObject);
            }

            TickerDisplayObject displayObject = createDisplayObject(evt, price.copy(), price.getTicks());

            model.addDisplayObject(displayObject);
        }
    }

    private TickerDisplayObject createDisplayObject(PriceChangeEvent evt, Price price, int volume)
    {
        Tradable tradable = evt.getTradable();

        if (price != null)
        {
            price = price.copy();
        }

        // Each row is stamped with the current time, which together with the tradable decides
        // equality in TickerDisplayObject.
        TickerDisplayObject displayObject = new TickerDisplayObject(tradable, price, volume, Calendar.getInstance().getTime(), this);

        // A price at or below level 0 marks a probable sell, and one at or above level 1 a
        // probable buy. The buy test runs second and wins if both hold; a null price keeps
        // NO_CLUE.
        Price bidPrice = tradable.getPriceLevel(0, false);
        Price askPrice = tradable.getPriceLevel(1, false);

        if ((price != null) && (bidPrice != null) && (bidPrice.compareTo(price) >= 0))
        {
            displayObject.clue = TickerDisplayObject.PROBABLY_A_SELL;
        }

        if ((price != null) && (askPrice != null) && (askPrice.compareTo(price) <= 0))
        {
            displayObject.clue = TickerDisplayObject.PROBABLY_A_BUY;
        }
        return displayObject;
    }

    private Price resolveQuote(PriceChangeEvent evt, int prevQuantity)
    {
        Price price = evt.getPrice();

        int newQuantity;

        Tradable tradable = evt.getTradable();

        // An event that carries a price supplies the quantity itself. Otherwise the quantity is
        // the ticks of getQuote(25), or 0, and the price is read from level 5.
        if (price != null)
        {
            newQuantity = evt.getQuantity();
        }
        else
        {
            Price qty = tradable.getQuote(25);
            if (qty != null)
            {
                newQuantity = qty.getTicks();
            }
            else
            {
                newQuantity = 0;
            }

            price = tradable.getPriceLevel(5, false);

            // An unchanged or zero quantity drops the price, so emitImpliedChanges adds nothing
            // for this event.
            if (newQuantity == prevQuantity || newQuantity == 0)
            {
                if (price != null)
                {
                    System.out.println("ignore " + price.toDisplayString() + " " + price.getTicks());
                }

                price = null;
            }
        }

        // The limit is stored even when the price was dropped.
        model.setLimit(tradable, newQuantity);

        return price;
    }

    @Override
    public String toString()
    {
        return commodity.getFullDisplayName();
    }

    @Override
    public void removeFrom(TickerModel model)
    {
        // Uses the model passed in rather than the field, then detaches the listeners.
        model.removeCommodity(commodity);

        dispose();
    }


    private class StrategyCreationListener implements ListDataListener
    {
        @Override
        public void intervalAdded(ListDataEvent e)
        {
            // The range from index0 to index1 is inclusive, so each inserted strategy adds one row
            // with no price or volume; removals and content changes add nothing.
            for (int i = e.getIndex0(); i <= e.getIndex1(); ++i)
            {
                Strategy strategy = (Strategy) ((ListModel) e.getSource()).getElementAt(i);
                TickerDisplayObject displayObject = new TickerDisplayObject(strategy, null, null, new Date(), TickerDisplayObject.STRATEGY_CREATED_TYPE, CommodityMassSubscription.this);

                model.addDisplayObject(displayObject);
            }
        }

        @Override
        public void intervalRemoved(ListDataEvent e)
        {
        }

        @Override
        public void contentsChanged(ListDataEvent e)
        {
        }
    }
}
