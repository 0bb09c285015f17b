/*
 * Builds a prism tradable on the client from a specification. The constructor looks up the first
 * principal leg's tradable and takes its commodity, price format and tick value from it. All legs
 * go into one unmodifiable list, principal legs first, and the number of principal legs is
 * remembered. The leg accessors split that list at that count. The StrategyLeg and sub-object
 * views wrap the legs anew on each call rather than storing wrappers.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Exchange;
import com.peltalor.api.PrismSpecification;
import com.peltalor.api.PrismStrategy;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy2;
import com.peltalor.api.StrategyLeg;
import com.peltalor.api.Tradable;
import com.peltalor.api.exchange.SyntheticExchange;
import com.peltalor.api.japi.JTradable;

import java.awt.Color;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A prism strategy built on the client from a specification: its legs are the principal legs
 * followed by the shadow legs, and it is priced and ticks like its first principal leg. Its code
 * is "exchange/group/name" when it has a group, else its name.
 */
public class ClientPrismStrategy extends JTradable implements PrismStrategy, Strategy2 {

	private final String group;
	private final String code;
	private final List<PrismStrategyLeg> legs;
	private final int principalCount;

	public ClientPrismStrategy(PrismSpecification spec, Session session) {
		// lead is called three times because the super call must come first. Each call repeats the
		// lookup, and an unknown first leg throws IllegalArgumentException before any field is
		// set.
		super(spec.getName(), spec.getName(), lead(spec, session).getCommodity(), null, Type.STRATEGY,
				lead(spec, session).getPriceFormat(), lead(spec, session).getTickValue());
		this.group = spec.getGroup();
		// Example: group "G" and name "N" give SyntheticExchange.NAME followed by "/G/N". A null
		// group gives just "N".
		this.code = group != null ? String.format("%s/%s/%s", SyntheticExchange.NAME, group, spec.getName())
				: spec.getName();
		List<PrismStrategyLeg> all = new ArrayList<PrismStrategyLeg>(spec.getPrincipalLegs());
		// Counted before the shadow legs are appended, so indexes below this value are principal
		// legs.
		this.principalCount = all.size();
		all.addAll(spec.getShadowLegs());
		this.legs = Collections.unmodifiableList(all);
	}

	/**
	 * The tradable of the first principal leg, which the strategy is priced like.
	 */
	private static Tradable lead(PrismSpecification spec, Session session) {
		// An empty principal leg list fails here with IndexOutOfBoundsException.
		PrismStrategyLeg leg = spec.getPrincipalLegs().get(0);
		Tradable t = leg.getTradable();
		if (t == null) {
			// Falls back to the session's tradables, looked up by code, when the leg has no
			// tradable object yet.
			t = session.getTradables().getTradable(leg.getTradableCode());
		}
		if (t == null) {
			throw new IllegalArgumentException("Unknown leg tradable " + leg.getTradableCode());
		}
		return t;
	}

	/**
	 * The principal legs, one of which leads an order.
	 */
	public List<PrismStrategyLeg> getLegs() {
		// subList views of an unmodifiable list, so callers cannot change the legs through them.
		return legs.subList(0, principalCount);
	}

	/**
	 * The shadow legs, which follow the principal legs.
	 */
	public List<PrismStrategyLeg> getAdditionalLegs() {
		return legs.subList(principalCount, legs.size());
	}

	/**
	 * Active when the tradable of every leg is known, so that the prices of all legs can be
	 * followed.
	 */
	public boolean isActive() {
		for (PrismStrategyLeg leg : legs) {
			if (leg.getTradable() == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The leg trading the tradable (known to the leg, or named by the leg's tradable code), or
	 * null when no leg does.
	 */
	@Override
	public StrategyLeg getLeg(Tradable tradable) {
		for (int i = 0; i < legs.size(); i++) {
			// Matches either by tradable equality or by the tradable's id against the leg's code,
			// so a leg that still lacks a tradable object can be found. The first match wins, and
			// the index counts over principal and shadow legs alike. A null argument throws
			// NullPointerException.
			if (tradable.equals(legs.get(i).getTradable()) || tradable.getId().equals(legs.get(i).getTradableCode())) {
				return getLeg(i);
			}
		}
		return null;
	}

	@Override
	public String getGroup() {
		return group;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getExchangeName() {
		return SyntheticExchange.NAME;
	}

	@Override
	public int getLegCount() {
		return legs.size();
	}

	@Override
	public StrategyLeg getLeg(int index) {
		final PrismStrategyLeg leg = legs.get(index);
		// A new wrapper on each call that reads through to the leg, so it reflects a tradable the
		// leg gets later. getDelta reports the leg's price ratio.
		return new StrategyLeg() {
			@Override
			public Tradable getTradable() {
				return leg.getTradable();
			}

			@Override
			public Side getBuySell() {
				return leg.getBuySell();
			}

			@Override
			public int getVolumeRatio() {
				return leg.getVolumeRatio();
			}

			@Override
			public double getDelta() {
				return leg.getPriceRatio();
			}
		};
	}

	@Override
	public int getSubObjectCount() {
		return legs.size();
	}

	@Override
	public AbstractList<Tradable> getSubObjects() {
		// A read-only live view. Its elements are null for legs whose tradable is not yet
		// resolved.
		return new AbstractList<Tradable>() {
			@Override
			public Tradable get(int index) {
				return legs.get(index).getTradable();
			}

			@Override
			public int size() {
				return legs.size();
			}
		};
	}

	@Override
	public boolean isCategory(StrategyCategory category) {
		return false;
	}

	@Override
	public Color getColor() {
		return null;
	}
}
