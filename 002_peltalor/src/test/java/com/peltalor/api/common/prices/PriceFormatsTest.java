package com.peltalor.api.common.prices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.Price;

import org.junit.Test;

/**
 * Price arithmetic and the price formats on known values, each format made by name and tick size as
 * the reference data names it.
 */
public class PriceFormatsTest {

    @Test
    public void decimalPricesStepOffsetAndCountTicks() {
        BasePriceFormat quarters = PriceModelFactory.forName("DecimalPriceFormat", 0.25, null);
        Price p = quarters.parse("4000.25");
        // 2 ticks up is 4000.75, 3 down is 3999.50; 4000.25 - 3999.00 = 1.25 = 5 ticks
        assertEquals(4000.75, p.step(2).getValue(), 1e-9);
        assertEquals(3999.50, p.offset(-3).getValue(), 1e-9);
        assertEquals(5, p.ticksFrom(quarters.parse("3999.00")));
        assertEquals(-5, quarters.parse("3999.00").ticksFrom(p));
        assertEquals("4000.00", p.step(-1).asText());
        // 4000.10 lies between the ticks 4000.00 and 4000.25
        assertTrue(p.isTickAligned());
        assertFalse(quarters.parse("4000.10").isTickAligned());
    }

    @Test
    public void fractionalFormatWrites32ndsAnd128ths() {
        BasePriceFormat f = PriceModelFactory.forName("FractionalPriceFormat", 0.0078125, null);
        // 101 17/32 + 1/128 = 101.5390625: 17 32nds, then 1 128th written as the digit 2
        Price p = f.parse("101.172");
        assertEquals(101.5390625, p.getValue(), 1e-12);
        assertEquals("101.172", f.format(p));
        // "+" is 2/128 and "6" is 3/128
        assertEquals(101.546875, f.parse("101.17+").getValue(), 1e-12);
        assertEquals(101.5546875, f.parse("101.176").getValue(), 1e-12);
        // one 128th tick either way, and 32nds with one digit are padded
        assertEquals("101.17+", f.format(p.step(1)));
        assertEquals("101.17", f.format(p.step(-1)));
        assertEquals("3.05", f.format(f.parse("3.05")));
        assertEquals(2, f.parse("101.17+").ticksFrom(p.step(-1)));
        // -0.16 is -16/32 = -0.5, the sign kept with no whole part
        assertEquals(-0.5, f.parse("-0.16").getValue(), 1e-12);
        assertEquals("-0.16", f.format(f.parse("-0.16")));
        // canonical text counts 1/3200ths: 17.25/32 = 1725/3200
        assertEquals("101.1725", f.toCanonicalString(p));
        assertEquals(101.5390625, f.fromCanonicalString("101.1725").getValue(), 1e-12);
    }

    @Test
    public void fractionalFormatOn64thsMovesAnOdd128thUp() {
        BasePriceFormat f = PriceModelFactory.forName("FractionalPriceFormat", 0.015625, null);
        // 101 17/32 + 1/128 is written as the 64th above it, 101 17/32 + 2/128
        assertEquals("101.17+", f.format(f.toPrice(101.5390625)));
        assertFalse(f.toPrice(101.5390625).isTickAligned());
        assertEquals("101.17", f.format(f.toPrice(101.53125)));
        // 101 31/32 + 3/128 = 101.9921875 moves up to 102 exactly, whole part included
        assertEquals("102.00", f.format(f.toPrice(101.9921875)));
    }

    @Test
    public void theModelOfAFormatterIsTheFormatItWritesWith() {
        BasePriceFormat f = PriceModelFactory.forName("FractionalPriceFormat", 0.0078125, null);
        BasePriceFormat model = PriceModelFactory.create(0, new PriceFormatter(f), null);
        assertEquals("101.17+", model.format(model.toPrice(101.546875)));
    }

    @Test
    public void levelSuffixFormatWritesTheSignAsBOrC() {
        BasePriceFormat f = PriceModelFactory.forName("LevelSuffixPriceFormat", 0.5, null);
        assertEquals("1.5b", f.format(f.toPrice(1.5)));
        assertEquals("1.5c", f.format(f.toPrice(-1.5)));
        assertEquals("Level", f.format(f.toPrice(0)));
        assertEquals(-1.5, f.parse("1.5c").getValue(), 1e-12);
        assertEquals(2.0, f.parse("2b").getValue(), 1e-12);
        assertEquals(0.0, f.parse("LEVEL").getValue(), 1e-12);
    }

    @Test
    public void scaledFormatWritesUnitsOfTheScaleAsDigits() {
        BasePriceFormat eighths = PriceModelFactory.forName("ScaledPriceFormat", 0.125, null);
        // "2.3" is 2 3/8 = 2.375; one tick up is 2 4/8, reduced "2 1/2"
        Price p = eighths.parse("2.3");
        assertEquals(2.375, p.getValue(), 1e-12);
        assertEquals("2.3", eighths.format(p));
        assertEquals("2 3/8", eighths.formatFraction(p, true, true));
        assertEquals("2 1/2", eighths.formatFraction(p.step(1), true, true));
        assertEquals("2.4", eighths.format(p.step(1)));
        assertEquals(-2.375, eighths.parse("-2 3/8").getValue(), 1e-12);
        assertEquals("-0.5", eighths.format(eighths.parse("-0.5")));
        assertEquals(-0.625, eighths.parse("-0.5").getValue(), 1e-12);
    }

    @Test
    public void scaledFormatStepsByTheTickGiven() {
        // 32nds: 1 32nd a tick; "101.17" is 101 17/32, one tick up 101 18/32
        BasePriceFormat thirtySeconds = PriceModelFactory.forName("ScaledPriceFormat", 0.03125, null);
        Price p = thirtySeconds.parse("101.17");
        assertEquals(101.53125, p.getValue(), 1e-12);
        assertEquals("101.18", thirtySeconds.format(p.step(1)));
        assertEquals(17, p.ticksFrom(thirtySeconds.parse("101")));
        assertTrue(p.isTickAligned());
        // quarters: "2.1" is 2 1/4, one tick up is 2 2/4 = 2.5
        BasePriceFormat quarters = PriceModelFactory.forName("ScaledPriceFormat", 0.25, null);
        assertEquals(2.5, quarters.parse("2.1").step(1).getValue(), 1e-12);
        assertTrue(quarters.parse("2.1").isTickAligned());
        // with 320 units (32nds in tenths), unreduced: 17/320 shows as 1.7/32 and reads back
        BasePriceFormat tenths = PriceModelFactory.forName("ScaledPriceFormat", 1 / 320.0, null);
        Price q = tenths.parse("101.017");
        assertEquals(101 + 17 / 320.0, q.getValue(), 1e-12);
        assertEquals("101 1.7/32", tenths.formatFraction(q, true, false));
        assertEquals(q.getValue(), tenths.parse("101 1.7/32").getValue(), 1e-12);
    }

    @Test
    public void scaledFractionKeepsTheLeadingZeroOfItsDecimals() {
        // with 3200 units (32nds in hundredths), 105/3200 shows as 1.05/32, not 1.5/32
        BasePriceFormat hundredths = PriceModelFactory.forName("ScaledPriceFormat", 1 / 3200.0, null);
        Price q = hundredths.toPrice(101 + 105 / 3200.0);
        assertEquals("101 1.05/32", hundredths.formatFraction(q, true, false));
    }
}
