/*
 * Holds a prism template's name, group and its two leg lists; the lists are stored as passed, not
 * copied, so callers and getters share them.
 */
package com.peltalor.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The template of a prism (synthetic spread) strategy: its name, group and legs. The principal
 * legs are traded as the strategy, the shadow legs follow them.
 */
public class PrismSpecification {

	private final String name;
	private final String group;
	private final List<PrismStrategyLeg> principalLegs;
	private final List<PrismStrategyLeg> shadowLegs;

	public PrismSpecification(String name, String group, List<PrismStrategyLeg> principalLegs,
			List<PrismStrategyLeg> shadowLegs) {
		this.name = name;
		this.group = group;
		this.principalLegs = principalLegs;
		// A null shadow list becomes an empty one, so getShadowLegs never returns null; principal
		// legs get no such default.
		this.shadowLegs = shadowLegs != null ? shadowLegs : new ArrayList<PrismStrategyLeg>();
	}

	public String getName() {
		return name;
	}

	/**
	 * The group the strategy is listed under, or null.
	 */
	public String getGroup() {
		return group;
	}

	public List<PrismStrategyLeg> getPrincipalLegs() {
		return principalLegs;
	}

	public List<PrismStrategyLeg> getShadowLegs() {
		return shadowLegs;
	}

	/**
	 * Principal and shadow legs together.
	 */
	public int getNumberOfLegs() {
		// A null principal list counts as zero; for example 2 principal and 1 shadow leg give 3.
		return (principalLegs == null ? 0 : principalLegs.size()) + shadowLegs.size();
	}
}
