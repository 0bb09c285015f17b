/*
 * Caches fixed-step tick tables by format class, scale, tick size and decimals, so each
 * combination yields one shared instance. A table hands parsing and rounding to its
 * BasePriceFormat and keeps its tick size as whole units of its last decimal. lookup scans every
 * cached table for the coarsest one with the wanted tick base and enough decimals, and creates a
 * decimal table when none fits.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.TickTable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A tick table of one fixed tick size, as the tradables here tick. The tick base is the tick size
 * counted in units of the table's last decimal: 0.25 with 2 decimals is tick base 25. Every table
 * made belongs to one family, which {@link #lookup(int, double)} searches.
 */
public class BasicTickTable implements TickTable {

	private static final int MAX_DECIMALS = 9;

	/**
	 * Static and never cleared, so every table made stays reachable and is seen by lookup.
	 */
	private static final Map<String, BasicTickTable> known = new ConcurrentHashMap<String, BasicTickTable>();

	private final BasePriceFormat format;
	private final int decimals;
	private final int tickBase;

	private BasicTickTable(BasePriceFormat format, int decimals) {
		this.format = format;
		this.decimals = decimals;
		// Example: 0.25 at 2 decimals is 0.25 * 100 = 25. Rounding absorbs float error such as
		// 24.999999.
		this.tickBase = (int) Math.round(format.getTickSize() * Math.pow(10, decimals));
	}

	/**
	 * The table of a format's tick size, with the decimals the tick size needs; its prices are of
	 * the format.
	 */
	public static BasicTickTable forFormat(BasePriceFormat format) {
		// The decimals are the digit count of scaleOf's result less one, so a result of 100 gives
		// 2.
		return table(format, String.valueOf(PriceModelFactory.scaleOf(format.getTickSize())).length() - 1);
	}

	/**
	 * The table of tick base units of the given decimals, with decimal prices.
	 */
	public static BasicTickTable of(int tickBase, int decimals) {
		// Example: decimals 2 gives scale 100, and tick base 25 then gives a tick size of 25 / 100
		// = 0.25.
		int scale = (int) Math.pow(10, decimals);
		return table(DecimalPriceFormat.create(scale, tickBase / (double) scale), decimals);
	}

	private static BasicTickTable table(BasePriceFormat format, int decimals) {
		// The key joins the class name, scale, tick size and decimals; computeIfAbsent keeps the
		// first table made for a key.
		return known.computeIfAbsent(format.getClass().getName() + format.scale + "/" + format.getTickSize() + "/" + decimals,
				k -> new BasicTickTable(format, decimals));
	}

	public int getTickBase() {
		return tickBase;
	}

	@Override
	public int getDecimals() {
		return decimals;
	}

	/**
	 * The finer table: the same tick base one decimal further, a tenth of the tick.
	 */
	@Override
	public TickTable getAlternate() {
		// At MAX_DECIMALS the table is its own alternate. Otherwise tick base 25 at 2 decimals
		// becomes 25 at 3 decimals, a tick of 0.025.
		return decimals < MAX_DECIMALS ? of(tickBase, decimals + 1) : this;
	}

	/**
	 * Reads the canonical text (as prices are saved); a value off the ticks is no price of the
	 * table.
	 */
	@Override
	public Price parse(String text) {
		Price p = format.fromCanonicalString(text);
		// Text that parses but lies off the tick grid gives null, as does text that does not
		// parse.
		return p != null && p.isTickAligned() ? p : null;
	}

	@Override
	public Price toPrice(double value, RoundingMode2 rounding) {
		return format.createPrice(value, rounding);
	}

	/**
	 * As {@link #toPrice(double, RoundingMode2)}, the price carrying the volume.
	 */
	@Override
	public Price toPrice(double value, int volume, RoundingMode2 rounding) {
		// step(0, volume) keeps the same price and copies it with the volume set.
		return toPrice(value, rounding).step(0, volume);
	}

	@Override
	public Price shift(double ticks) {
		// The price lies the given number of ticks above zero: 4 ticks of 0.25 give 1.00.
		return toPrice(ticks * format.getTickSize(), RoundingMode2.ROUND_NEAREST);
	}

	/**
	 * The table of the tick base that can write the value's decimals, the coarsest of the known
	 * ones; with none known, the table of the tick base at the value's decimals (a unit such as
	 * 0.001 asks for 3 decimals). Null for no tick base.
	 */
	@Override
	public TickTable lookup(int tickBase, double value) {
		if (tickBase <= 0) {
			return null;
		}
		// The decimals the value needs, capped at MAX_DECIMALS.
		int wanted = Math.min(MAX_DECIMALS, String.valueOf(PriceModelFactory.scaleOf(Math.abs(value))).length() - 1);
		BasicTickTable best = null;
		for (BasicTickTable t : known.values()) {
			// The table with the fewest decimals wins; among tables with equal decimals, the first
			// one met in the map is kept.
			if (t.tickBase == tickBase && t.decimals >= wanted && (best == null || t.decimals < best.decimals)) {
				best = t;
			}
		}
		// The decimal table made here is cached too, so later lookups can find it.
		return best != null ? best : of(tickBase, wanted);
	}
}
