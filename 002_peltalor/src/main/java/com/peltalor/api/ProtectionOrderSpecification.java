/*
 * Adds a stop type and distance, fixed at construction, to the order specification, plus a trail
 * frequency and three profit targets set later through setters; targets left unset stay null and
 * the frequency stays 0.
 */
package com.peltalor.api;

/**
 * An order protected by a stop (fixed or trailing) and up to three profit targets. Distances are
 * in ticks; a profit target is {ticks, lots}.
 */
public class ProtectionOrderSpecification extends OrderSpecification {

	public enum StopType {
		STOP, TRAILING_STOP
	}

	private final StopType stopType;
	private final int stopDistance;
	private int frequency;
	private int[] profitTarget1;
	private int[] profitTarget2;
	private int[] profitTarget3;

	public ProtectionOrderSpecification(Side side, Tradable tradable, TraderAccount traderAccount,
			OrderType orderType, Price price, int lots, boolean inactive, int openClose, String userReference,
			StopType stopType, int stopDistance) {
		// Passes null where TriggerOrderSpecification passes its second price and gtd date.
		super(side, tradable, traderAccount, orderType, price, null, lots, inactive, openClose, null, userReference);
		this.stopType = stopType;
		this.stopDistance = stopDistance;
	}

	public StopType getStopType() {
		return stopType;
	}

	/**
	 * Ticks from the fill price to the stop.
	 */
	public int getStopDistance() {
		return stopDistance;
	}

	/**
	 * Ticks the market must move before a trailing stop follows it.
	 */
	public int getTrailDistance() {
		// Reads the value set by setFrequency; no separate trail distance field exists, so both
		// names mean the same int.
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	/**
	 * Returns the stored array itself, so changes to it show through; null until setProfitTarget1
	 * is called.
	 */
	public int[] getFirstLeg() {
		return profitTarget1;
	}

	public int[] getSecondLeg() {
		return profitTarget2;
	}

	public int[] getThirdLeg() {
		return profitTarget3;
	}

	public void setProfitTarget1(int[] target) {
		this.profitTarget1 = target;
	}

	public void setProfitTarget2(int[] target) {
		this.profitTarget2 = target;
	}

	public void setProfitTarget3(int[] target) {
		this.profitTarget3 = target;
	}
}
