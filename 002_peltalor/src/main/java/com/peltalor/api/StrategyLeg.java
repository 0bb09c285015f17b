/*
 * One strategy leg: its tradable, side, volume ratio and delta.
 */
package com.peltalor.api;

public interface StrategyLeg {

	Tradable getTradable();

	Side getBuySell();

	int getVolumeRatio();

	/**
	 * The delta of the leg in percent (used by volatility strategies).
	 */
	double getDelta();
}
