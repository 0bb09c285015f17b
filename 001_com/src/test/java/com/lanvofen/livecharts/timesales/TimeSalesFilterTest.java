/*
 * Tests TimeSalesCommonFilter against trades built as dynamic proxies, and tests the static
 * helpers of LCTimeSalesPad. Those helpers turn a number into filter-field text and turn date and
 * time field texts into a TimeSalesUtil.DateTimeInfo range, or null when the fields are invalid.
 * Each test builds its own filter or range, so no state is shared between tests.
 */
package com.lanvofen.livecharts.timesales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanvofen.jmaf.timesales.TimeSalesCommonFilter;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.util.DateTime;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The filter fields of the time and sales pad: the texts it puts into the price, size, value and
 * broker fields as the tape filter reads them, and the date and time ranges it requests.
 */
public class TimeSalesFilterTest {

    /**
     * One hour in milliseconds, used to build the expected range ends.
     */
    private static final long HOUR = 3600000L;

    /**
     * Only price, size, buyer, seller and type id are answered; every other getter returns null.
     */
    private static TimeSalesInfo trade(double price, int size, String buyer, String seller) {
        return (TimeSalesInfo) Proxy.newProxyInstance(TimeSalesInfo.class.getClassLoader(),
            new Class[] {TimeSalesInfo.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getPrice": return price;
                    case "getSize": return size;
                    case "getBuyerID": return buyer;
                    case "getSellerID": return seller;
                    // The result is boxed as a Byte because a proxy's result must match the
                    // wrapper of a primitive return type.
                    case "getTypeId": return (byte) 2;
                    default: return null;
                }
            });
    }

    @Test
    public void priceSizeValueAndBrokerFieldsFilterTheTape() {
        TimeSalesCommonFilter filter = new TimeSalesCommonFilter();
        // The range 10-20 accepts 15 and rejects 25. The size filter >=100 accepts 100 and rejects
        // 99.
        filter.setPriceFilterValue("10-20");
        filter.setSizeFilterValue(">=100");
        assertTrue(filter.accepts(trade(15, 100, "001", "002"), null));
        assertFalse(filter.accepts(trade(25, 100, "001", "002"), null));
        assertFalse(filter.accepts(trade(15, 99, "001", "002"), null));

        // "Add to filter: value = ..." on a trade of 200 at 12.5 puts the plain value in the field.
        String value = LCTimeSalesPad.formatFilterValue(200 * 12.5);
        // 200 × 12.5 = 2500.0, written with no decimal point or grouping.
        assertEquals("2500", value);
        filter.setValueFilterValue(value);
        assertTrue(filter.accepts(trade(12.5, 200, "001", "002"), null));
        // 201 × 12.5 = 2512.5, which does not match the value 2500.
        assertFalse(filter.accepts(trade(12.5, 201, "001", "002"), null));

        // The broker id matches either side of the trade.
        filter.setBrokerIdFilterValue("007");
        // 007 is the seller here, and the filter accepts it as it would the buyer.
        assertTrue(filter.accepts(trade(12.5, 200, "003", "007"), null));
        assertFalse(filter.accepts(trade(12.5, 200, "003", "004"), null));
    }

    @Test
    public void filterValuesHaveNoGroupingAndAtMostSixDecimals() {
        // No grouping separators: 1234567 stays as is.
        assertEquals("1234567", LCTimeSalesPad.formatFilterValue(1234567));
        assertEquals("0.1235", LCTimeSalesPad.formatFilterValue(0.1235));
        // 7 / 3 = 2.3333…, cut to six decimals. 0.1235 above keeps its four decimals unchanged.
        assertEquals("2.333333", LCTimeSalesPad.formatFilterValue(7.0 / 3));
    }

    @Test
    public void timeRangeOfOneDay() {
        // The day text is in MM/dd/yy form and parses to that day's midnight.
        long day = LCTimeSalesPad.parseDay("03/15/24");
        assertEquals(new DateTime(2024, 3, 15).getTotalMilliseconds(), day);

        TimeSalesUtil.DateTimeInfo range = LCTimeSalesPad.toDateTimeInfo("03/15/24", "03/15/24",
            LCTimeSalesPad.beforeDash("09:30-16:00"), LCTimeSalesPad.afterDash("09:30-16:00"));
        // 09:30 gives 9 hours plus half an hour after the day's start.
        assertEquals(day + 9 * HOUR + HOUR / 2, range.getTimeFrom());
        assertEquals(day + 16 * HOUR, range.getTimeTo());
        assertFalse(range.isUnlimitedHistory());

        // "10:00-" runs to the last second of the day, "-10:00" from midnight.
        range = LCTimeSalesPad.toDateTimeInfo("03/15/24", "03/15/24",
            LCTimeSalesPad.beforeDash("10:00-"), LCTimeSalesPad.afterDash("10:00-"));
        assertEquals(day + 10 * HOUR, range.getTimeFrom());
        // An open end runs to 24 hours minus 1000 ms, the last whole second of the day.
        assertEquals(day + 24 * HOUR - 1000, range.getTimeTo());
        range = LCTimeSalesPad.toDateTimeInfo("03/15/24", "03/15/24", "", "10:00");
        // An empty start time means the day's start.
        assertEquals(day, range.getTimeFrom());
    }

    @Test
    public void blockTradeRangeOverSeveralDays() {
        // Each time applies to its own day, and a time may carry seconds: 09:30:30 is 9 h + 30 min
        // + 30 s.
        TimeSalesUtil.DateTimeInfo range = LCTimeSalesPad.toDateTimeInfo("03/14/24", "03/15/24", "15:00", "09:30:30");
        assertEquals(LCTimeSalesPad.parseDay("03/14/24") + 15 * HOUR, range.getTimeFrom());
        assertEquals(LCTimeSalesPad.parseDay("03/15/24") + 9 * HOUR + 30 * 60000 + 30000, range.getTimeTo());
    }

    @Test
    public void emptyFieldsMeanTodayWithFullHistory() {
        TimeSalesUtil.DateTimeInfo range = LCTimeSalesPad.toDateTimeInfo("", "", "", "");
        // All fields empty gives today with unlimited history, and the range covers the whole day.
        assertTrue(range.isUnlimitedHistory());
        assertEquals(range.getTimeFrom() + 24 * HOUR - 1000, range.getTimeTo());
        // The start is a whole multiple of a day in milliseconds.
        assertEquals(0, range.getTimeFrom() % (24 * HOUR));
    }

    @Test
    public void badOrEmptyRangesAreRejected() {
        // Each case returns null rather than a range: hour 25, 30 February, dashes instead of
        // slashes, an end day before the start day, and an end time before the start time on the
        // same day.
        assertNull(LCTimeSalesPad.toDateTimeInfo("03/15/24", "03/15/24", "25:00", ""));
        assertNull(LCTimeSalesPad.toDateTimeInfo("02/30/24", "02/30/24", "", ""));
        assertNull(LCTimeSalesPad.toDateTimeInfo("3-15-24", "3-15-24", "", ""));
        assertNull(LCTimeSalesPad.toDateTimeInfo("03/15/24", "03/14/24", "", ""));
        assertNull(LCTimeSalesPad.toDateTimeInfo("03/15/24", "03/15/24", "16:00", "09:30"));
    }
}
