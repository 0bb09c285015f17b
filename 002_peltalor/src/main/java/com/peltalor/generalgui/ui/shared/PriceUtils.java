/*
 * Static helpers that format, round and tick-align prices for a tradable. They use its tick table,
 * its exchange's minimum number of decimals and any price saved in the GUI contract settings.
 * Order side sets the rounding direction: buy rounds up and sell rounds down. With no side,
 * roundPrice rounds to nearest and formatPrice keeps the formatter's default. roundPrice works on
 * a finer tick table found through the session, one decimal beyond the tradable's own.
 * adjustToTick instead looks up a table by the saved or last price and may switch to its
 * alternate.
 */
package com.peltalor.generalgui.ui.shared;

import com.peltalor.api.Exchange;
import com.peltalor.api.Session;
import com.peltalor.api.Tradable;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Price;
import com.peltalor.api.TickTable;
import com.peltalor.api.Side;
import com.peltalor.generalgui.ui.context.SessionContext;
import com.peltalor.generalgui.ui.settings.GUISettings;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class PriceUtils
{
    private static Logger logger = Logger.getLogger(PriceUtils.class);

    /**
     * Upper bound on the decimals of the finer tick table chosen in getTickTable.
     */
    public static final int MAX_NO_OF_DECIMALS = 9;


    /**
     * Get the price previously saved for the tradable (if its tick table accepts it)
     * and if none is found then the tradable's last price.
     */
    public static double getSavedPrice(Tradable tradable)
    {
        double lastPrice = 0;
        if(tradable != null)
            lastPrice = tradable.getLastPrice();
        String str = GUISettings.getContractSettings().get(tradable);

        // The saved string is used only when a tick table exists and parses it to a non-null
        // price; otherwise the last price read above is returned.
        if(str != null && tradable.getTickTable() != null && tradable.getTickTable().parse(str) != null)
        {
            try
            {
                lastPrice = Double.parseDouble(str);
            }
            catch(NumberFormatException nfe)
            {
                // A string the tick table accepts but Double cannot parse is logged, and the last
                // price is kept.
                logger.error("Could not parse " + str);
            }
        }
        return lastPrice;
    }

    /**
     * Return a string price value, formatted for display with properly visible decimals
     * taken from market data.
     */
    public static String formatPrice(double price, Tradable tradable, Side side)
    {
        TickTable ticks = tradable == null ? null: tradable.getTickTable();

        // Uses one decimal beyond the tick table's, or 4 with no table, then raises it to the
        // exchange minimum. With 2 tick decimals, a minimum of 3 gives 3 and a minimum of 5 gives
        // 5.
        int decimals = ticks == null ? 4 : ticks.getDecimals() + 1;

        int minimum = 0;
        if(tradable != null)
        {
            Exchange exchange = tradable.getExchange();
            if(exchange != null)
            {
                minimum = exchange.getMinimumNumberOfDecimalsForAveragePrice();
            }
        }
        if(decimals < minimum)
        {
            decimals = minimum;
        }

        DecimalFormat format = new DecimalFormat();
        if (side != null)
        {
            if (side == Side.BUY)
            {
                // At 4 decimals, 1.23456 shows as 1.2346 for BUY and 1.2345 for SELL; with no
                // side, DecimalFormat's default half-even rounding applies.
                format.setRoundingMode(RoundingMode.CEILING);
            }
            else if (side == Side.SELL)
            {
                format.setRoundingMode(RoundingMode.FLOOR);
            }
        }
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);

        return format.format(price);
    }

    /**
     * Return a string price value, formatted for display with properly visible decimals
     * taken from market data.
     */
    public static String formatPrice(double price, Tradable tradable){
        return formatPrice(price, tradable, null);
    }

    public static Price roundPrice(double price, Tradable tradable, Side side)
    {
        RoundingMode2 roundingMode = RoundingMode2.ROUND_NEAREST;

        if (side != null)
        {
            if (side == Side.BUY)
            {
                roundingMode = RoundingMode2.ROUND_UP;
            }
            else if (side == Side.SELL)
            {
                roundingMode = RoundingMode2.ROUND_DOWN;
            }
        }

        // Rounds onto the finer table from getTickTable, not the tradable's own table; the result
        // is null when the tradable has no tick table.
        TickTable ticks = getTickTable(tradable);

        if (ticks != null)
        {
            return ticks.toPrice(price, roundingMode);
        }
        return null;
    }

    public static Price roundPrice(double price, Tradable tradable)
    {
        return roundPrice(price, tradable, null);
    }


    private static TickTable getTickTable(Tradable tradable)
    {
        if(tradable.getTickTable() == null)
            return null;

        int minimum = tradable.getExchange().getMinimumNumberOfDecimalsForAveragePrice();
        int desired;
        int decimals = tradable.getTickTable().getDecimals();
        // Example: 2 tick decimals with an exchange minimum of 4 gives 4, and with a minimum of 1
        // gives 3; 9 decimals give 10, which is capped to 9 below.
        desired = decimals < minimum
            ? minimum
            : decimals + 1;

        if (desired > MAX_NO_OF_DECIMALS)
        {
            desired = MAX_NO_OF_DECIMALS;
        }

        return findTickTable(tradable, desired);
    }

    private static TickTable findTickTable(Tradable tradable, int desired)
    {
        if(tradable.getTickTable() == null)
            return null;

        int decimals = tradable.getTickTable().getDecimals();
        // The tick base is scaled by one power of ten per decimal of difference, and the table is
        // looked up by that tick and the unit 10^-desired. Tick base 5 with 2 decimals and 3
        // desired looks up tick 50 and value 0.001.
        int tick = tradable.getTickBase() * (int) Math.pow(10, Math.abs(desired - decimals));
        double value = Math.pow(10, -desired);

        return SessionContext.getInstance().getSession().getTickTables().lookup(tick, value);
    }

    public static Price shiftPrice(int ticks, Price price, Tradable tradable)
    {
        if(price == null)
        {
            return null;
        }
        // A null price passes through; the step itself is done by Price.shift.
        return price.shift(ticks);
    }

    /**
     * Return the price aligned to the tick table of the tradable, keeping the ticks
     * of the source price.
     */
    public static Price adjustToTick(Price price, Tradable tradable, RoundingMode2 rounding, boolean useAlternate)
    {
        if(price == null)
            return null;
        // An already aligned price comes back as the same instance, while the no-tradable branch
        // returns a copy.
        if(price.isTickAligned())
            return price;
        if(tradable == null)
        { // can't determine ticksize
            logger.error("cannot adjust ticksize");
            return price.copy();
        }
        // The table is chosen by the saved price when one parses, else by the last price, so it
        // need not be the table the incoming price came from.
        TickTable currentTable = findAdjustedTickTable(tradable,getSavedPrice(tradable),useAlternate);
        if (currentTable == null) // still can be null
            return price;
        Price adj = currentTable.toPrice(price.getValue(),price.getTicks(),rounding);
        return adj;
    }

    public static boolean hasSavedPrice(Tradable tradable)
    {
        // Any stored string counts here, even one that getSavedPrice would reject.
        return GUISettings.getContractSettings().get(tradable) != null;
    }

    /**
     * finds the tick table, uses the alternate table if a saved price is available and
     * alternate is required
     */
    public static TickTable findAdjustedTickTable(Tradable tradable, double fromPrice, boolean useAlternate)
    {
        Session session = SessionContext.getInstance().getSession();
        int tickBase = tradable.getTickBase();
        TickTable currentTable = session.getTickTables().lookup(tickBase, fromPrice);
        // The alternate replaces the found table only when all three conditions hold, and it is
        // returned as is.
        if (useAlternate && currentTable != null && hasSavedPrice(tradable))
        {
            currentTable = currentTable.getAlternate();
        }
        return currentTable;
    }
}
