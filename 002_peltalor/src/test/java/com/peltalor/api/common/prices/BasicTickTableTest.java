/*
 * Checks the tick table of a future priced in quarters at 2 decimals: rounding to ticks, parsing,
 * shifting, lookup of tables by tick base, and the alternate table.
 */
package com.peltalor.api.common.prices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.peltalor.api.RoundingMode2;
import com.peltalor.api.TickTable;
import com.peltalor.api.Tradable;
import com.peltalor.api.japi.JTradable;

import org.junit.Test;

public class BasicTickTableTest {

    private final JTradable tradable = new JTradable("X/IDX/DEC26", "IDX", null, "DEC26", Tradable.Type.FUTURE,
            DecimalPriceFormat.create(100, 0.25), 12.5);

    @Test
    public void tradableTableRoundsParsesAndShiftsOnItsTick() {
        TickTable table = tradable.getTickTable();
        // 0.25 at 2 decimals is 25 hundredths.
        assertEquals(25, tradable.getTickBase());
        assertEquals(2, table.getDecimals());
        // 4500.1 lies between 4500.00 and 4500.25, so rounding up and rounding down each pick one
        // neighbour.
        assertEquals(4500.25, table.toPrice(4500.1, RoundingMode2.ROUND_UP).getValue(), 1e-9);
        assertEquals(4500.00, table.toPrice(4500.1, RoundingMode2.ROUND_DOWN).getValue(), 1e-9);
        // The volume given with the price is kept on the result.
        assertEquals(7, table.toPrice(4500.1, 7, RoundingMode2.ROUND_NEAREST).getVolume());
        assertEquals(4500.75, table.parse("4500.75").getValue(), 1e-9);
        // Off-tick text parses to null rather than being rounded.
        assertNull(table.parse("4500.10"));
        // -1.0 gives one tick below zero, -0.25.
        assertEquals(-0.25, table.shift(-1.0).getValue(), 1e-9);
    }

    @Test
    public void lookupFindsTheTradableTableByTickBaseOrMakesOneAtTheUnitsDecimals() {
        TickTable table = tradable.getTickTable();
        // A lookup with the table's own tick base returns the same table.
        assertSame(table, table.lookup(tradable.getTickBase(), 4500.5));
        // tick base 25 at 2 decimals is 250 at 3: the same tick written with 3 decimals
        TickTable finer = table.lookup(250, 0.001);
        assertEquals(3, finer.getDecimals());
        assertEquals(4500.25, finer.toPrice(4500.2, RoundingMode2.ROUND_UP).getValue(), 1e-9);
        // the alternate ticks by a tenth
        assertEquals(4500.125, table.getAlternate().toPrice(4500.11, RoundingMode2.ROUND_UP).getValue(), 1e-9);
    }
}
