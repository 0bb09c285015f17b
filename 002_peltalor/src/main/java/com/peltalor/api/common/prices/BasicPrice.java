/*
 * A price value tied to a BasePriceFormat, which writes its text and supplies the tick size; with
 * no format, it falls back to Double.toString and a tick size of 0. Stepping, copying and changing
 * the price type all go through copyWith, which asks the format for a new price and carries over
 * the volume and price type. Comparison uses a tolerance of a thousandth of a tick (at least
 * 1e-12). When the other price is a market price, the comparison is handed to it and the result is
 * reversed.
 */
package com.peltalor.api.common.prices;

import com.peltalor.api.Price;

/**
 * A price value written and stepped by its format. Prices are values: stepping gives a new price.
 * Side is 0 (bid) or 1 (ask) for the market levels, -1 for a plain price.
 */
public class BasicPrice implements Price {

	protected BasePriceFormat format;
	/**
	 * NaN means no value: hasValue is then false.
	 */
	protected double value;
	/**
	 * Set from the format's scale when built through a format; kept from the original only when
	 * there is no format.
	 */
	protected int precision;
	protected int side;
	/**
	 * Set only through step(ticks, volume); every copy keeps it.
	 */
	protected int volume;
	protected int priceType;

	public BasicPrice(BasePriceFormat format, double value, int precision, int side) {
		this.format = format;
		this.value = value;
		this.precision = precision;
		this.side = side;
	}

	public BasePriceFormat getFormat() {
		return format;
	}

	@Override
	public double getValue() {
		return value;
	}

	@Override
	public boolean hasValue() {
		return !Double.isNaN(value);
	}

	@Override
	public int getVolume() {
		return volume;
	}

	/**
	 * The quantity the price carries, as the ticker and the tick tables read it: its volume.
	 */
	@Override
	public int getTicks() {
		return volume;
	}

	@Override
	public int getPriceType() {
		return priceType;
	}

	@Override
	public int getOrigin() {
		return 0;
	}

	@Override
	public boolean isImplied() {
		return false;
	}

	@Override
	public boolean isMarket() {
		return false;
	}

	@Override
	public boolean isTickAligned() {
		// Without a tick size, every value counts as aligned.
		double tick = tickSize();
		if (tick <= 0) {
			return true;
		}
		double ticks = value / tick;
		// The value must lie within 1e-6 of a whole tick count: 10.25 at tick 0.25 is exactly 41
		// ticks, while 10.3 is 41.2 ticks and so is not aligned.
		return Math.abs(ticks - Math.rint(ticks)) < 1e-6;
	}

	@Override
	public String getPrice() {
		return asText();
	}

	@Override
	public String getPriceString() {
		return toDisplayString();
	}

	/**
	 * The canonical text, as the host and the feeds write it.
	 */
	@Override
	public String asText() {
		return format != null ? format.toCanonicalString(this) : Double.toString(value);
	}

	@Override
	public String getKey() {
		return asText();
	}

	@Override
	public String toDisplayString() {
		return format != null ? format.format(this) : Double.toString(value);
	}

	public String toDisplayString(boolean full, boolean brief) {
		// Fractions are used only when full is false and the format supports them; BasePriceFormat
		// does not, so its prices use the plain text.
		if (format != null && !full && format.supportsFractionDisplay()) {
			return format.formatFraction(this, true, brief);
		}
		return toDisplayString();
	}

	@Override
	public String getDisplayString() {
		return toDisplayString();
	}

	@Override
	public String getDisplayValue() {
		return toDisplayString();
	}

	@Override
	public String format(boolean full, boolean brief) {
		return toDisplayString(full, brief);
	}

	@Override
	public Price copy() {
		return copyWith(value);
	}

	@Override
	public Price withPriceType(int aPriceType) {
		BasicPrice p = copyWith(value);
		p.priceType = aPriceType;
		return p;
	}

	@Override
	public Price step(int ticks) {
		// The result snaps to the nearest tick: 10.30 stepped one tick of 0.25 is 10.55, or 42.2
		// ticks, which snaps to 10.50.
		return copyWith(onTick(value + ticks * tickSize()));
	}

	@Override
	public Price step(int ticks, double aVolume) {
		BasicPrice p = copyWith(onTick(value + ticks * tickSize()));
		// The volume is truncated to an int: 3.9 becomes 3.
		p.volume = (int) aVolume;
		return p;
	}

	@Override
	public Price offset(int ticks) {
		return step(ticks);
	}

	@Override
	public Price shift(int ticks) {
		return step(ticks);
	}

	@Override
	public int ticksFrom(Price other) {
		double tick = tickSize();
		// The difference is rounded to whole ticks: 10.50 from 10.00 at tick 0.25 is 2. With no
		// tick size the result is 0.
		return tick > 0 ? (int) Math.round((value - other.getValue()) / tick) : 0;
	}

	@Override
	public int compareValue(Price other) {
		return comparePrice(other);
	}

	/**
	 * Market levels rank above every limit price on the bid side and below it on the ask side.
	 */
	public int comparePrice(Price other) {
		if (other.isMarket()) {
			// The market price orders itself against this one, and the result is negated so both
			// directions agree.
			return -other.compareTo(this);
		}
		return compareValues(value, other.getValue());
	}

	/**
	 * Compares with the given value in place of the other price's own.
	 */
	public int comparePrice(Price other, double otherValue) {
		if (other.isMarket()) {
			return -other.compareTo(this);
		}
		return compareValues(value, otherValue);
	}

	@Override
	public int compareTo(Price other) {
		return comparePrice(other);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Price)) {
			return false;
		}
		Price p = (Price) o;
		// A market price and a limit price are never equal, even when the comparison gives 0.
		return isMarket() == p.isMarket() && compareTo(p) == 0;
	}

	@Override
	public int hashCode() {
		// All market prices share hash 1; other prices hash their value counted in units of 1e-9.
		return isMarket() ? 1 : Long.hashCode(Math.round(value / 1e-9));
	}

	@Override
	public String toString() {
		return asText();
	}

	private int compareValues(double a, double b) {
		// Example: tick 0.25 gives a tolerance of 0.00025, so 10.0001 compares equal to 10.0. With
		// no tick size the tolerance is 1e-12.
		double eps = Math.max(tickSize(), 1e-9) / 1000;
		if (Math.abs(a - b) < eps) {
			return 0;
		}
		return a < b ? -1 : 1;
	}

	private double tickSize() {
		return format != null ? format.getTickSize() : 0;
	}

	private double onTick(double v) {
		double tick = tickSize();
		// Rounds to the nearest whole tick count times the tick; without a tick size, the value is
		// left as it is.
		return tick > 0 ? Math.round(v / tick) * tick : v;
	}

	private BasicPrice copyWith(double v) {
		// A copy made through the format gets the format's scale as its precision and side -1.
		// Without a format, the precision and side carry over.
		BasicPrice p = format != null ? format.createPrice(-1, priceType, v) : new BasicPrice(null, v, precision, side);
		// createPrice does not take the volume, so it is copied here.
		p.volume = volume;
		p.priceType = priceType;
		return p;
	}
}
