/*
 * Represents an option tradable and computes its premium and delta. register builds options from
 * single-leg contract dates of type "C" or "P", links each to its underlying future by an
 * exchange/commodity/date key, and adds it to reference data. calculateDelta uses the helpers in
 * order: forward() gives the forward price, impliedVolatility bisects blackPrice to find the
 * volatility the given price implies, and normal turns d1 into the delta.
 */
package com.peltalor.api.japi;

import com.peltalor.api.Commodity;
import com.peltalor.api.Option;
import com.peltalor.api.Price;
import com.peltalor.api.PriceFormat;
import com.peltalor.api.Side;
import com.peltalor.api.Tradable;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;

import java.util.Date;
import java.util.List;

/**
 * An option (call or put) on a future of the session. Its delta is worked out with the Black
 * model for options on futures: the volatility is the one the given option price implies, the
 * forward is the underlying's last price (else the middle of its best bid and ask), and the time
 * is what is left to the option's expiry.
 */
public class JOption extends JTradable implements Option {

	/**
	 * This is a 365-day year in milliseconds, used to turn the time to expiry into years.
	 */
	private static final double YEAR_MILLIS = 365.0 * 24 * 3600 * 1000;

	private final Tradable underlying;
	private final double strike;
	private final boolean call;

	public JOption(String id, String name, Commodity commodity, String contractDate, PriceFormat format,
			double tickValue, Tradable underlying, double strike, boolean call) {
		super(id, name, commodity, contractDate, Type.OPTION, format, tickValue);
		this.underlying = underlying;
		this.strike = strike;
		this.call = call;
	}

	/**
	 * A contract date of one leg whose contract type is "C" (call) or "P" (put) is an option.
	 */
	static boolean isOption(STASContractDate d) {
		List<Externals> legs = d.getExternals();
		// A null leg list, or any count other than one leg, means the contract is not an option.
		if (legs == null || legs.size() != 1) {
			return false;
		}
		String type = legs.get(0).getContractType();
		return "C".equals(type) || "P".equals(type);
	}

	/**
	 * Adds the options the host sends on the session's connection to the session's tradables; an
	 * option whose commodity is unknown is discarded.
	 */
	public static void register(final JSession session) {
		STASContractDate.MESSAGE_HANDLER.addListener(new StasMessageListener<STASContractDate>() {
			@Override
			public void newObject(STASContractDate d, StasConnection connection) {
				if (connection != session.getStasConnection() || !isOption(d)) {
					return;
				}
				JExchange exchange = session.getRefDataManager().getExchange(d.getExchangeName());
				// An unknown exchange or commodity both lead to the discard below.
				Commodity commodity = exchange == null ? null : exchange.getCommodity(d.getCommodityName());
				if (commodity == null) {
					session.onTradableDiscarded();
					return;
				}
				Externals leg = d.getExternals().get(0);
				// The underlying may not be loaded yet, in which case it is null and
				// calculateDelta returns 0.
				Tradable underlying = session.getRefDataManager()
						.getTradable(leg.getExchangeName() + "/" + leg.getCommodityCode() + "/" + leg.getDateCode());
				// The host's tick value is used if sent; otherwise the commodity's option tick
				// value is.
				double value = d.getTickValue() != null ? d.getTickValue() : commodity.getTickValue(Type.OPTION);
				// Without a host id, an id is built from the exchange, commodity, date, contract
				// type and strike.
				String id = d.getTradableId() != null ? d.getTradableId()
						: d.getExchangeName() + "/" + d.getCommodityName() + "/" + d.getContractDate() + "/"
								+ leg.getContractType() + leg.getStrike();
				JOption option = new JOption(id, d.getCommodityName(), commodity, d.getContractDate(),
						commodity.getPriceFormat(), value, underlying, leg.getStrike(), "C".equals(leg.getContractType()));
				option.setExpiryDate(d.getExpiryDate());
				option.setLastTradeDate(d.getLastTradeDate());
				session.getRefDataManager().addTradable(option);
			}
		});
	}

	@Override
	public Tradable getUnderlying() {
		return underlying;
	}

	@Override
	public double getStrike() {
		return strike;
	}

	public boolean isCall() {
		return call;
	}

	/**
	 * The money paid (bought, positive) or received (sold, negative) for lots at a price.
	 */
	@Override
	public double calculatePremium(double price, int lots, Side side) {
		double tick = getTickSize();
		// The price is turned into ticks and then money; for example, price 2.5 with tick 0.05,
		// tick value 10 and 3 lots gives 50 × 10 × 3 = 1500, or -1500 when sold. A tick of 0 gives
		// 0.
		double value = tick > 0 ? price / tick * getTickValue() * lots : 0;
		return side == Side.SELL ? -value : value;
	}

	/**
	 * The delta of lots at the option price, negative for sold lots; 0 when the underlying has
	 * no price or the option has no time left.
	 */
	@Override
	public double calculateDelta(double price, int lots, Side side) {
		double forward = forward();
		Date expiry = getExpiryDate();
		if (Double.isNaN(forward) || forward <= 0 || expiry == null) {
			return 0;
		}
		// The time left is in years; an expiry already passed makes it zero or negative.
		double t = (expiry.getTime() - System.currentTimeMillis()) / YEAR_MILLIS;
		if (t <= 0) {
			return 0;
		}
		double sigma = impliedVolatility(price, forward, t);
		// This is the Black d1 with no interest term, using the implied volatility.
		double d1 = (Math.log(forward / strike) + sigma * sigma * t / 2) / (sigma * Math.sqrt(t));
		// Call delta is N(d1) and put delta is N(d1) − 1, so a put's delta lies between −1 and 0.
		double delta = call ? normal(d1) : normal(d1) - 1;
		// The per-lot delta is multiplied by the lot count; for example, a call delta of 0.6 sold
		// for 5 lots gives −3.
		return (side == Side.SELL ? -delta : delta) * lots;
	}

	private double forward() {
		if (underlying == null) {
			return Double.NaN;
		}
		double last = underlying.getLastPrice();
		// The last price is used first; the bid/ask midpoint is used only when there is no last
		// price, and both sides must exist.
		if (!Double.isNaN(last)) {
			return last;
		}
		Price bid = underlying.getPrice(0);
		Price ask = underlying.getPrice(1);
		return bid != null && ask != null ? (bid.getValue() + ask.getValue()) / 2 : Double.NaN;
	}

	/**
	 * The Black price of the option.
	 */
	double blackPrice(double forward, double sigma, double t) {
		double sd = sigma * Math.sqrt(t);
		double d1 = (Math.log(forward / strike) + sd * sd / 2) / sd;
		double d2 = d1 - sd;
		// A put is priced directly from N(−d2) and N(−d1).
		return call ? forward * normal(d1) - strike * normal(d2) : strike * normal(-d2) - forward * normal(-d1);
	}

	/**
	 * The volatility at which the Black price is the given price, by bisection (prices outside
	 * what any volatility gives take the nearest bound).
	 */
	double impliedVolatility(double price, double forward, double t) {
		double lo = 1e-4;
		// The search stays within volatilities of 1e-4 to 5.
		double hi = 5;
		for (int i = 0; i < 100; i++) {
			double mid = (lo + hi) / 2;
			// The Black price rises with volatility, so a price above the target moves the upper
			// bound down. After 100 halvings the interval is far below double precision.
			if (blackPrice(forward, mid, t) < price) {
				lo = mid;
			} else {
				hi = mid;
			}
		}
		return (lo + hi) / 2;
	}

	/**
	 * The standard normal distribution function (Abramowitz and Stegun 26.2.17).
	 */
	static double normal(double x) {
		double k = 1 / (1 + 0.2316419 * Math.abs(x));
		double poly = k * (0.319381530 + k * (-0.356563782 + k * (1.781477937 + k * (-1.821255978 + k * 1.330274429))));
		double n = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI) * poly;
		// The formula is built for x ≥ 0 and mirrored for negative x. At x = 0, k = 1 and the
		// polynomial sums to about 1.2533, which gives n = 0.5.
		return x >= 0 ? n : 1 - n;
	}
}
