package com.peltalor.api;

/**
 * Constants of the prism strategies.
 */
public final class PrismConstants {

	/**
	 * How a leg's lots are rounded when the volume ratio gives a fraction.
	 */
	public enum VolumeRounding {
		ROUND_UP, ROUND_DOWN, ROUND_NEAREST
	}

	/** Put between a prism order's id and the leg number in the ids of its leg orders. */
	private static final String LEG_PREFIX = "Leg";

	private PrismConstants() {
	}

	public static String getLegPrefix() {
		return LEG_PREFIX;
	}
}
