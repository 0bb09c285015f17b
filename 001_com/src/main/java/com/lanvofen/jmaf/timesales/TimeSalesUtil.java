/*
 * Static helpers for time-and-sales data. Some convert between DateTime values counted in
 * milliseconds from 1 January 0001 and Unix epoch milliseconds, using the default time zone, or
 * parse MM/dd/yy text into that form. getBlockTradeMinimum reads per-exchange block-trade minimums
 * once from the timesales pad's session properties and then serves them from a cache.
 * classifyTrade marks each bid, ask or trade against the last prices held in a shared
 * AskBidTradePrices, so calls must follow stream order with one holder per stream. DateTimeInfo
 * carries a time window plus a history flag.
 */
package com.lanvofen.jmaf.timesales;

import com.lanvofen.jmaf.util.ConstDateTime;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmafkit.marketcenter.TimeSalesData;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class TimeSalesUtil {

    /**
     * Shared parser for two-digit-year month/day/year text, used only by parseDate.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    /**
     * Fallback returned for exchanges without their own entry; replaced by the first configured
     * rule's minimum, or by any rule whose exchange list comes out empty.
     */
    private static Number defaultMinimum = 5000;
    /**
     * Exchange-to-minimum cache. Null means not loaded yet; once created it is never rebuilt, even
     * if it stayed empty.
     */
    private static Map minimumsByExchange = null;

    /**
     * Standard offset of the default zone from UTC in milliseconds, without daylight saving.
     */
    public static long getRawUTCOffset() {
        TimeZone tz = TimeZone.getDefault();
        return (long)tz.getRawOffset();
    }

    /**
     * @param dateTime
     * @return zone offset in millis
     */
    public static long getZoneOffset(DateTime dateTime) {
        TimeZone tz = TimeZone.getDefault();
        long offset = dateTime.getTotalMilliseconds();
        // convert to Unix epoch millis
        offset -= 62135596800000L; // millis between 1 January 0001 and 1 January 1970
        // TimeZone.getOffset includes any daylight saving in force at that instant, so the result
        // can differ from getRawUTCOffset.
        return (long)tz.getOffset(offset);
    }

    /**
     * Turns a local wall-clock count from 1 January 0001 into the same count in UTC by subtracting
     * the zone offset, which is looked up at the epoch form of the input plus the raw offset; e.g.
     * in a zone at +2 h without daylight saving, input T returns T - 7200000.
     */
    public static long toUtcMillis(long timeInMillis) {
        TimeZone tz = TimeZone.getDefault();
        long offset = timeInMillis;
        // convert to Unix epoch millis
        offset -= 62135596800000L; // millis between 1 January 0001 and 1 January 1970
        offset += getRawUTCOffset();

        offset = timeInMillis - (long)tz.getOffset(offset);
        return offset;
    }

    /**
     * Any exception from parsing is logged and turns into a null result, so callers must check for
     * null.
     */
    public static DateTime parseDate(String date) {
        try {
            long timeMillis = dateFormat.parse(date).getTime();
            TimeZone tz = TimeZone.getDefault();
            long offset = tz.getOffset(timeMillis + getRawUTCOffset());
            // shift from the Unix epoch to 1 January 0001
            timeMillis += 62135596800000L; // millis between 1 January 0001 and 1 January 1970
            // Adding the offset turns the UTC instant of local midnight back into local midnight
            // as wall time; e.g. in a +1 h zone, local midnight parses to 23:00 UTC of the
            // previous day and becomes 00:00 again after adding 3600000.
            timeMillis += offset;

            return new DateTime(timeMillis);
        } catch (Exception e) {
            Debug.logInfo("Date parse exception for " + date);
            return null;
        }
    }

    /**
     * Null or unknown exchanges get defaultMinimum, which is 5000 unless configuration replaced
     * it.
     */
    public static Number getBlockTradeMinimum(String exchange) {
        // Loading happens only on the first call. If the chart state, pad container or timesales
        // pad is absent then, the map stays empty and later calls never retry.
        if (minimumsByExchange == null) {
            minimumsByExchange = new HashMap();
            LiveChartState lc = LiveChartState.getInstance();
            if (lc != null) {
                LCPadContainer padContainer = lc.getLcPadContainer();
                if (padContainer != null) {
                    LCPadInfo padInfo = padContainer.getPadInfo(LCPadType.timesales.getType());
                    if (padInfo != null) {
                        LCSessionProperties props = padInfo.getProperties();
                        // Rules are read as blocktrade0 up to blocktrade{count-1}, each with a
                        // type, a min and a comma-separated exchange list.
                        int count = props.getInt("blocktrade.count", 0);
                        for (int i = 0; i < count; i++) {
                            Number min;
                            // Type v reads the minimum as a double. Any other type, including a
                            // missing one, reads it as an int. The -1 fallback makes a rule
                            // without a positive min fail the check below and be skipped.
                            if ("v".equalsIgnoreCase(props.getProperty("blocktrade" + i + ".type"))) {
                                min = props.getDouble("blocktrade" + i + ".min", -1.0);
                            } else {
                                min = props.getInt("blocktrade" + i + ".min", -1);
                            }
                            if (min.doubleValue() > 0) {
                                // Rule 0 sets the default even when it also names exchanges, so
                                // the first valid rule doubles as the fallback.
                                if (i == 0) {
                                    // get default minimum for exchanges without explicit minimum
                                    defaultMinimum = min;
                                }
                                String exchanges = props.getProperty("blocktrade" + i + ".exch");
                                String[] exchangeList = CommonUtils.split(exchanges, ",");
                                // When the split yields no exchanges the rule becomes the default
                                // instead, and a later such rule overwrites it. An exchange named
                                // by several rules keeps the last rule's minimum.
                                if (exchangeList.length > 0) {
                                    for (String exchangeItem : exchangeList) {
                                        minimumsByExchange.put(exchangeItem, min);
                                    }
                                } else {
                                    // use as a default minimum
                                    defaultMinimum = min;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (exchange != null) {
            Number min = (Number)minimumsByExchange.get(exchange);
            if (min != null) {
                return min;
            }
        }
        return defaultMinimum;
    }

    /**
     * Sets the tick trend against the previous price of the same kind and stores the new price in
     * prices for the next call. For trades it also sets where the price sits between bid and ask.
     * Type ids other than 0, 1 and 2 change neither the entry nor prices.
     */
    @SuppressWarnings({"MagicNumber"})
    public static void classifyTrade(TimeSalesData md, AskBidTradePrices prices) {
        switch (md.getTypeId()) {
            case 0: {
                double price = md.getPrice();
                // A stored price of 0 counts as unset. Trend is 0 with no previous price or an
                // unchanged one, -1 when lower and 1 when higher; e.g. bid 10.00 followed by 9.95
                // gives -1.
                md.setTrend((byte) ((prices.bid == 0) || price == prices.bid ? 0 : price < prices.bid ? -1 : 1));
                // Quotes get -9, outside the -2 to 2 scale used for trades.
                md.setRangeType((byte) -9);
                prices.bid = price;
                break;
            }
            case 1: {
                double price = md.getPrice();
                md.setTrend((byte) ((prices.ask == 0) || price == prices.ask ? 0 : price < prices.ask ? -1 : 1));
                md.setRangeType((byte) -9);
                prices.ask = price;
                break;
            }
            case 2: {
                double price = md.getPrice();
                md.setTrend((byte) ((prices.trade == 0) || price == prices.trade ? 0 : price < prices.trade ? -1 : 1));
                prices.trade = price;
                // A side still at 0 is skipped. The ask test runs first, so if bid and ask are
                // crossed a price at or above the ask is classed against the ask. E.g. with bid
                // 10.00 and ask 10.05: 10.10 gives 2, 10.05 gives 1, 10.02 gives 0, 10.00 gives
                // -1, 9.98 gives -2.
                if ((prices.ask != 0) && (price >= prices.ask)) {
                    if (price > prices.ask) {
                        md.setRangeType((byte) 2); //indicate a offask
                    } else {
                        md.setRangeType((byte) 1); //indicate a ask
                    }
                } else if ((prices.bid != 0) && (price <= prices.bid)) {
                    if (price == prices.bid) {
                        md.setRangeType((byte) -1); //indicate a bid
                    } else {
                        md.setRangeType((byte) -2); //indicate a offbid
                    }
                } else {
                    md.setRangeType((byte) 0); //indicate an inside
                }
                break;
            }
        }
    }

    /**
     * A class used to contain Date Time information.
     */
    public static final class DateTimeInfo {
        /**
         * Window bounds in DateTime milliseconds; equals compares these two and unlimitedHistory.
         */
        private long timeFrom;
        private long timeTo;
        private boolean unlimitedHistory;

        /**
         * Defaults to the current day, from local midnight through 23:59:59, with unlimited
         * history.
         */
        public DateTimeInfo() {
            final DateTime date = DateTime.getCurrentTime();
            // constDate refers to the same object, so reading totalMillis after truncateToDay sees
            // the truncated value.
            final ConstDateTime constDate = date;
            date.truncateToDay();
            timeFrom = constDate.totalMillis;
            // Subtracting 1000 ends the window one second before the next midnight, i.e. midnight
            // + 86399000 ms.
            timeTo = timeFrom + 86400000L - 1000L;
            unlimitedHistory = true;
        }

        public DateTimeInfo(long timeFrom, long timeTo, boolean unlimitedHistory) {
            this.timeFrom = timeFrom;
            this.timeTo = timeTo;
            this.unlimitedHistory = unlimitedHistory;
        }

        @Override
        public final boolean equals(Object o) {
            // Null or any other type is unequal.
            if (o instanceof DateTimeInfo) {
                DateTimeInfo other = (DateTimeInfo)o;
                if (timeFrom != other.timeFrom)
                    return false;
                if (timeTo != other.timeTo)
                    return false;
                if (unlimitedHistory != other.unlimitedHistory)
                    return false;
                return true;
            }
            return false;
        }

        public final long getTimeFrom() {
            return timeFrom;
        }

        public final long getTimeTo() {
            return timeTo;
        }

        public final boolean isUnlimitedHistory() {
            return unlimitedHistory;
        }
    }

}
