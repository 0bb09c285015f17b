/*
 * Read-only description of one prism leg: tradable and account, side, volume and price ratios,
 * order type, tick offset, hot and cold zone recalc values and lot rounding.
 */
package com.peltalor.api;

/**
 * One leg of a prism strategy.
 */
public interface PrismStrategyLeg {

	int getLegNumber();

	String getTradableCode();

	Tradable getTradable();

	TraderAccount getTraderAccount();

	Side getBuySell();

	boolean isPrincipal();

	int getVolumeRatio();

	double getPriceRatio();

	/**
	 * The id of the order type the leg's orders are placed with.
	 */
	int getOrderType();

	int getOffsetTicks();

	int getHotZoneRecalc();

	int getColdZoneRecalc();

	PrismConstants.VolumeRounding getRoundingPreference();
}
